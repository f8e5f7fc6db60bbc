package subscription;

import app.threadpool.ManagedPool;
import app.threadpool.Task;

import config.Config;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;

import event.TimeoutEvent;
import event.TimeoutListener;

import I18N.I18NTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Runs timer entries on the kernel thread pool; keyed entries are shared per delay, unkeyed ones
 * are one per subscription.
 */
public class TimerSubscriber extends AbstractSubscriber
{
  // LOGGER
  static Logger logger = Logger.getLogger ("time.Sub");

  // Timer state
  ManagedPool threadPool = null;
  /**
   * Keyed entries, indexed by String.valueOf(delay), so a delay of 500 uses key "500".
   */
  HashMap entriesById = new HashMap();
  ArrayList unkeyedEntries = new ArrayList();

  /**
   * Subscribe a receiver for a particular time-event.  The timer entry
   * runs as a task on the thread pool.
   *
   * @param delay A long containing the delay in ms.
   * @param who A TimeoutListener to be notified.
   * @param keyed A boolean telling whether to use keyed or unkeyed subscription.
   * Keyed subscription find any pre-existing timer entities for the delay
   * and register the listener with that instance.  Unkeyed subscription
   * create a new timer for the listener always.
   */
  public synchronized void subscribe (long delay, TimeoutListener who, boolean keyed)
  {
    // Keyed subscribers share one entry per delay, so a second subscriber with the same delay is
    // only added to the existing entry's list.
    if (keyed)
    {
      // Get the entry with the time delay from the timer entities
      TimerEntry entry = (TimerEntry) entriesById.get (String.valueOf(delay));

      // Make sure the entry exists
      if (entry == null)
      {
        // Create the entry
        entry = new TimerEntry(delay, who);

        // Add it to collection
        entriesById.put (String.valueOf(delay), entry);

        //
        // Get the thread pool and start the entry immediately
        //
        try
        {
          // A failed submit is swallowed: the entry stays registered but never fires.
          this.threadPool.submit (entry);
        }
        catch (Exception ie)
        {
          ;
        }
      }
      else
      {
        // Add the listener to the entry
        entry.add (who);
      }
    }
    else
    {
      // Create the entry
      TimerEntry entry = new TimerEntry(delay, who);

      // Add it to the collection
      this.unkeyedEntries.add(entry);

      //
      // Get the thread pool and start the entry immediately
      //
      try
      {
        this.threadPool.submit (entry);
      }
      catch (Exception ie)
      {
        ;
      }
    }
  }

  /**
   * Unsubscribe a receiver from a particular time event.
   *
   * @param delay A long containing the delay in ms.
   * @param who A TimeoutListener to remove.
   */
  public synchronized void unsubscribe (long delay, TimeoutListener who)
  {
    // Loop on all unkeyed listeners/entries first
    for (int i = 0; i < this.unkeyedEntries.size(); i++)
    {
      // Get the timer entry
      TimerEntry entry = (TimerEntry) this.unkeyedEntries.get(i);

      // Only entries for the requested delay are considered
      if (entry.delay != delay)
        continue;

      // Remove the called listener
      entry.remove (who);

      // If the timer entry is empty, remove it also and stop scanning
      if (entry.isEmpty())
      {
        // Cancel the timer thread
        entry.cancel2();

        // Take the entry out of the collection
        this.unkeyedEntries.remove (i);

        // Stop after the first emptied entry
        break;
      }
    }

    // If the entries are gone leave
    if (this.entriesById == null)
      return;

	// Create the key
    String delayStr = String.valueOf(delay);

    // Find the entry
    TimerEntry entry = (TimerEntry) entriesById.get (delayStr);

    // If the entry is empty remove it
    if (entry != null)
    {
      // Remove the called listener
      entry.remove (who);

      // If the entry is empty remove it also
      if (entry.isEmpty())
      {
        // Cancel the entry
        entry.cancel2();

        // Remove the entry from the collection
        this.entriesById.remove (delayStr);
      }
    }
  }

  /**
   * Initialize the subscriber.
   */
  protected void init (Config arg) throws ServiceException
  {
    if (logger.isDebugEnabled())
      logger.debug (I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.92"));

    // Get the thread pool
    this.threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
  }

  /**
   * Cancels every entry so each pool task's run loop wakes, finds an empty list and returns.
   */
  protected synchronized void shutdown() throws ServiceException
  {
    if (logger.isDebugEnabled())
      logger.debug (I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.93"));

    // Take care of the unkeyed entries first
    for (int i = 0; i < this.unkeyedEntries.size(); i++)
    {
      // Get the timer entry and cancel it
      TimerEntry entry = (TimerEntry) this.unkeyedEntries.get(i);
      entry.cancel2();
    }

    // Clear the unkeyed entries
    this.unkeyedEntries.clear();

    // Loop through the keyed entries next
    Set entries = entriesById.entrySet();
    for (Iterator i = entries.iterator(); i.hasNext();)
    {
      // Get the entry map
      Map.Entry logEntry = (Map.Entry) i.next();
      ((TimerEntry) logEntry.getValue()).cancel2();
    }

    // Clear the keyed entries
    this.entriesById.clear();
  }

  /**
   * A private class that manages the listener-interested period.
   */
  private class TimerEntry implements Task
  {
    // Instance members
    long delay;
    /**
     * PendingCall records; guarded by locking this list itself, not the outer subscriber.
     */
    ArrayList pending = new ArrayList();
    /**
     * Zero means the entry has not fired yet, so every listener is called on the first round.
     */
    long lastRun = 0;
    /**
     * Zero means not yet computed; a computed hash of zero would just be recomputed each call.
     */
    private volatile int cachedHash = 0;

    // Private PendingCall class
    private class PendingCall
    {
      long timestamp = 0;
      TimeoutListener listener = null;
    }

    TimerEntry (long delay, TimeoutListener who)
    {
      // Store the delay value
      this.delay = delay;

      // Add the listener for the first time
      this.add (who);
    }

    /**
     * Add a timeout listener to this entry.
     */
    void add (TimeoutListener who)
    {
      // Lock the pending list
      synchronized (this.pending)
      {
        // Create the new call representation
        PendingCall pc = new PendingCall();
        // Used in run so a listener added mid-interval is skipped until the next full round after
        // it joined.
        pc.timestamp = System.currentTimeMillis();
        pc.listener = who;

        // Add it
        this.pending.add(pc);
      }
    }

    /**
     * Remove a timeout listener from this entry.
     */
    void remove (TimeoutListener who)
    {
      // Lock the pending list
      synchronized (this.pending)
      {
        // Find him and take him out
        for (Iterator i = this.pending.iterator(); i.hasNext();)
        {
          // Get the entry
          PendingCall pc = (PendingCall) i.next();

          // If it's equal remove it
          if (pc.listener == who)
          {
            // Take the element and leave now
            i.remove();
            // Only the first matching record is removed; a listener added twice must be removed
            // twice.
            break;
          }
        }
      }
    }

    /**
     * See if this entry is empty.
     */
    boolean isEmpty()
    {
      return this.pending.size() == 0;
    }

    /**
     * Cancel this task.
     */
    void cancel2()
    {
      // Clean out the pending list
      synchronized (this.pending)
      {
        // Emptying the list is what stops run: it returns as soon as it sees no pending calls.
        this.pending.clear();
      }

      // Wake up the task
      synchronized (this)
      {
        // Wakes run out of its wait early so cancellation takes effect without waiting out the
        // full delay.
        this.notify();
      }
    }

    public boolean equals (Object other)
    {
      if (other == null)
        return false;

      // See if it's a string or TimerEntry
      if (other instanceof String)
      {
        // A String is compared as a parsed delay, so the entry equals its map key such as "500"; a
        // non-numeric string throws NumberFormatException.
        return Long.valueOf((String) other).longValue() == delay;
      }
      else
      {
        TimerEntry te = (TimerEntry) other;
        return te.delay == this.delay;
      }
    }

    public int hashCode()
    {
      if (cachedHash == 0)
      {
        int result = 17;
        // For example a delay of 500 gives 37*17+500 = 1129.
        result = (37*result) + (int) this.delay;
        this.cachedHash = result;
      }

      // Return the result
      return this.cachedHash;
    }

    // Stuff from Task
    public boolean canRun()
    {
      return true;
    }

    /**
     * Reported as long because run loops until the entry is emptied.
     */
    public boolean isLongTask()
    {
      return true;
    }

    public String getPoolName()
    {
      return "SystemPOOL";
    }

    public String getCategory()
    {
      return "Timer, delay=" + this.delay;
    }

    public void cancel()
    {
      this.cancel2();
    }

    /**
     * run method for this timer entry.
     */
    public void run()
    {
      // Forever loop
      while (true)
      {
        // Let's wait our interval between notifications
        try
        {
          synchronized (this)
          {
            // Either the delay elapses or cancel2 wakes it; an interrupt is swallowed and treated
            // the same way.
            this.wait (this.delay);
          }
        }
        catch (Exception e)
        {
          ;
        }

        // Lock the pending list and see if anyone is there
        ArrayList toCall = null;
        // Listeners are called on a copy taken under the lock so they can subscribe or unsubscribe
        // without deadlock or concurrent modification.
        synchronized (this.pending)
        {
          if (this.pending.size() == 0)
            return;

          // Make a clone
          toCall = (ArrayList)this.pending.clone();
        }

        // See if the array is nulled
        if (toCall == null)
          return;

        // Loop on the list of entries and fire the listeners
		// for those that are in this round
        for (int i = 0; i < toCall.size(); i++)
        {
          // Get the pending call entry
          PendingCall pce = (PendingCall) toCall.get (i);

          // Fire this call
          if (this.lastRun == 0 || this.lastRun > pce.timestamp)
          {
            // Listeners run on the pool thread outside any lock; an exception here ends the loop
            // for this entry.
            pce.listener.handle(new TimeoutEvent (TimerSubscriber.this, this.delay));
          }
        }

        // Now store the last run
        this.lastRun = System.currentTimeMillis();
      }
    }
  }
}
