/*
 * Checked exception that carries only the message passed to its constructor.
 */
package app.queue;

public class QueueException extends Exception
{
	public QueueException(String msg)
	{
		super(msg);
	}
}
