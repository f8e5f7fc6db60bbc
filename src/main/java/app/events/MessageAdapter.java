/*
 * Empty bodies for all four listener callbacks, so subclasses override only the ones they need.
 */
package app.events;

public class MessageAdapter implements MessageListener2
{
	public void onMessage(MessageEvent e)
	{
	}

	public void onConnect(MessageEvent e)
	{
	}

	public void onDisconnect(MessageEvent e)
	{
	}

	public void onError(MessageEvent e)
	{
	}
}
