/*
 * Event that a TimerSubscriber fires, carrying the delay in milliseconds of the timer that
 * elapsed.
 */
package event;

import java.util.EventObject;

import subscription.TimerSubscriber;

public class TimeoutEvent extends EventObject
{
  long timeout;

  public TimeoutEvent (TimerSubscriber source, long timeout)
  {
    super (source);
    this.timeout = timeout;
  }

  /**
   * Get the timeout value which fired.
   */
  public long getTimeout ()
  {
    return this.timeout;
  }
}
