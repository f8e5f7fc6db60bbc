/*
 * Callback that receives a TimeoutEvent each time its subscribed timer fires.
 */
package event;

import java.util.EventListener;

public interface TimeoutListener extends EventListener
{
  public void handle (TimeoutEvent e);
}
