/*
 * Callbacks for message, start, stop and error notifications, each receiving a MessageEvent.
 */
package listener;

import java.util.EventListener;

public interface MessageListener2 extends EventListener
{
  public void onMessage (MessageEvent event);
  public void onStart (MessageEvent event);
  public void onStop (MessageEvent event);
  public void onError (MessageEvent event);
}
