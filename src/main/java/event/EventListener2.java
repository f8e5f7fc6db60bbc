package event;

import java.util.EventListener;

/**
 * Receiver of queue lifecycle events. Both stop notifications hand the event to onEvent, which
 * subclasses override to let go of the queue; the start notifications do nothing.
 */
public abstract class EventListener2 implements EventListener
{
  public void onStartInitiated (Event e)
  {
  }

  public void onStarted (Event e)
  {
  }

  public void onStopInitiated (Event e)
  {
    onEvent (e);
  }

  public void onStopped (Event e)
  {
    onEvent (e);
  }

  /**
   * Runs twice for one stop: once when it is initiated and once when it completes.
   */
  public abstract void onEvent (Event e);
}
