/*
 * Thread that waits its interval in milliseconds and then calls each listener with a TimerEvent
 * holding that interval, repeating until cancelled. The first addListener starts it. Removing the
 * last listener, or calling cancel, sets the flag and notifies so a pending wait ends early.
 */
package timer;

import java.util.Vector;

public class TimerThread extends Thread
{
  Vector listeners;
  long interval;
  boolean cancelled = false;

  public TimerThread (long iInterval)
  {
    this.interval = iInterval;
    listeners = new Vector();
  }

  public long getInterval()
  {
    return this.interval;
  }

  public void addListener (TimerListener timerListener)
  {
    synchronized (listeners)
    {
      listeners.addElement (timerListener);
    }

    // Starts the thread when the first listener arrives.
    if (listeners.size() == 1)
    {
      cancelled = false;
      this.start();
    }
  }

  public void removeListener (TimerListener timerListener)
  {
    synchronized (listeners)
    {
      listeners.removeElement (timerListener);
    }

    if (listeners.size() == 0)
    {
      synchronized (this)
      {
        this.cancelled = true;
        this.notify();
      }
    }
  }

  public void cancel()
  {
    synchronized (listeners)
    {
      listeners.removeAllElements();
    }

    synchronized (this)
    {
      this.cancelled = true;
      this.notify();
    }
  }

  public int listenerCount()
  {
    return listeners.size();
  }

  void notifyListeners (TimerEvent timerEvent)
  {
    synchronized (listeners)
    {
      for (int i = 0; i < listeners.size(); i++)
      {
        ((TimerListener)listeners.elementAt(i)).onTimer(timerEvent);
      }
    }
  }

  public void halt()
  {
    // Sets the flag without notify, so the thread stops only after its current wait ends.
    cancelled = true;
  }

  public void run()
  {
    while (!cancelled)
    {
      try
      {
        synchronized (this)
        {
          // Checking inside the lock means a cancel that ran before the wait does not cost a full
          // interval.
          if (cancelled)
            return;
          this.wait(interval);
        }
      }
      catch (Exception e)
      {
      }

      // A notify from cancel also ends the wait, so this check stops the loop without firing
      // listeners.
      if (cancelled)
        return;

      notifyListeners (new TimerEvent (this, this.interval));
    }
  }
}
