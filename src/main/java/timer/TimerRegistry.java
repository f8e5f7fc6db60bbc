/*
 * Singleton registry that keeps one TimerThread per interval and one ByteTimer per byte type, so
 * listeners asking for the same value share one timer. Every add, remove and cancel method is
 * synchronized on the registry. Removing a timer's last listener, or cancelling it, drops its map
 * entry, so the next add for that value builds a new timer.
 */
package timer;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimerRegistry
{
  /**
   * Keys are String.valueOf(interval), so an interval of 500 is stored under "500".
   */
  Hashtable timersByInterval = new Hashtable();
  /**
   * Keys are String.valueOf(type), so type 3 is stored under "3".
   */
  Hashtable byteTimers = new Hashtable();
  private static TimerRegistry instance = null;

  private TimerRegistry()
  {
  }

  /**
   * Creates the registry on the first call and returns that same instance afterwards.
   */
  public static TimerRegistry getInstance()
  {
    if (instance == null)
    {
      instance = new TimerRegistry();
    }
    return instance;
  }

  public synchronized void addTimerListener (long interval, TimerListener timerListener)
  {
    String keyStr = String.valueOf(interval);
    TimerThread tt = (TimerThread) timersByInterval.get (keyStr);
    // With no thread for this interval a new one is created; its addListener call below starts it
    // once it holds one listener.
    if (tt == null)
    {
      tt = new TimerThread(interval);
      timersByInterval.put(keyStr, tt);
    }

    tt.addListener(timerListener);
  }

  public synchronized void addByteTimerListener (byte type, TimerListener timerListener)
  {
    String keyStr = String.valueOf(type);
    ByteTimer btt = (ByteTimer) byteTimers.get (keyStr);
    if (btt == null)
    {
      btt = new ByteTimer(type);
      byteTimers.put(keyStr, btt);
    }

    btt.addListener (timerListener);
  }

  public synchronized void removeTimerListener (long interval, TimerListener timerListener)
  {
    String keyStr = String.valueOf(interval);
    TimerThread timer = (TimerThread) timersByInterval.get (keyStr);
    if (timer != null)
    {
      timer.removeListener(timerListener);
      // Having no listeners means removeListener has already told the thread to stop, so the entry
      // is dropped; a finished Thread cannot be started again.
      if (timer.listenerCount() == 0)
        timersByInterval.remove(keyStr);
    }
  }

  public synchronized void removeByteTimerListener (byte type, TimerListener timerListener)
  {
    String keyStr = String.valueOf(type);
    ByteTimer bt = (ByteTimer) byteTimers.get(keyStr);
    if (bt != null)
    {
      bt.removeListener(timerListener);
      if (bt.listenerCount() == 0)
        byteTimers.remove(keyStr);
    }
  }

  public synchronized void cancelTimer (long interval)
  {
    String keyStr = String.valueOf(interval);
    TimerThread timer = (TimerThread) timersByInterval.get (keyStr);
    if (timer != null)
    {
      // Clears the thread's listeners and wakes it so its run loop exits.
      timer.cancel();
      timersByInterval.remove (keyStr);
    }
  }

  public synchronized void cancelByteTimer (byte type)
  {
    String keyStr = String.valueOf(type);
    ByteTimer bt = (ByteTimer) byteTimers.get (keyStr);
    if (bt != null)
    {
      bt.cancel();
      byteTimers.remove(keyStr);
    }
  }

  /**
   * Cancels every interval timer and every byte timer, then empties both maps.
   */
  public synchronized void cancelAll()
  {
    // Get an iterator over the enumeration values
    Enumeration e = timersByInterval.elements();
    while (e.hasMoreElements())
    {
      ((TimerThread) e.nextElement()).cancel();
    }

    // Clear all timers
    timersByInterval.clear();

    // Now do the byte timers
    Enumeration b = byteTimers.elements();
    while (b.hasMoreElements())
    {
      ((ByteTimer) b.nextElement()).cancel();
    }

    // Clear all the byte timers as well
    byteTimers.clear();
  }
}
