/*
 * Callback that TimerThread invokes with a TimerEvent whenever its interval elapses.
 */
package timer;

public interface TimerListener
{
  public void onTimer (TimerEvent timerEvent);
}
