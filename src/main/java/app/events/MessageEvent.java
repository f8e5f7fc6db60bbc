/*
 * Event whose source is a SubsystemManager and which carries one string key, returned by getKey.
 */
package app.events;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import java.util.EventObject;

public class MessageEvent extends EventObject
{
	String key;

	public MessageEvent(SubsystemManager source, String key)
	{
		super(source);
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
