/*
 * Event whose source is an AbstractSubscriber, carrying a count and a limit as plain ints; no
 * relation between them is checked.
 */
package app.events;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import java.util.EventObject;

public class SizeEvent extends EventObject
{
	int count, limit;

	public SizeEvent(AbstractSubscriber source, int count, int limit)
	{
		super(source);
		this.count = count;
		this.limit = limit;
	}

	public int getCount()
	{
		return count;
	}

	public int getLimit()
	{
		return limit;
	}
}
