/*
 * Listener contract with four MessageEvent callbacks: message, connect, disconnect and error.
 */
package app.events;

import java.util.EventListener;

public interface MessageListener2 extends EventListener
{
	public void onMessage(MessageEvent e);
	public void onConnect(MessageEvent e);
	public void onDisconnect(MessageEvent e);
	public void onError(MessageEvent e);
}
