package macaddress;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The keys (flow.store.SwapKey) of a queue's messages in two sorted sets: pending, waiting to
 * be received, and dispatched, received in an open transaction. A key moves to dispatched when
 * it is received and back to pending when the receive is rolled back.
 */
public class SwapList
{
	/**
	 * pending sorts by natural order, or by the comparator of the set given to the constructor;
	 * dispatched always by natural order.
	 */
	private ConcurrentSkipListSet pending;
	private ConcurrentSkipListSet dispatched = new ConcurrentSkipListSet();

	public SwapList()
	{
		pending = new ConcurrentSkipListSet();
	}

	/**
	 * @param keys keys reloaded from swap, all pending
	 */
	public SwapList(SortedSet keys)
	{
		pending = new ConcurrentSkipListSet(keys);
	}

	public synchronized void add(Object key)
	{
		// Does not take the key out of dispatched; a key in both sets counts twice in size().
		pending.add(key);
	}

	public synchronized void remove(Object key)
	{
		pending.remove(key);
		dispatched.remove(key);
	}

	public synchronized void markDispatched(Object key)
	{
		pending.remove(key);
		dispatched.add(key);
	}

	public synchronized void requeue(Object key)
	{
		dispatched.remove(key);
		pending.add(key);
	}

	/**
	 * The live set, not a copy; changes made through it bypass this object's lock.
	 */
	public SortedSet getPending()
	{
		return pending;
	}

	public SortedSet getDispatched()
	{
		return dispatched;
	}

	/**
	 * Takes the first pending key out of the list, or returns null if there is none.
	 */
	public synchronized Object pollPending()
	{
		// The key leaves pending without entering dispatched.
		return pending.pollFirst();
	}

	/**
	 * Iterates over the pending keys in order.
	 */
	public Iterator iterator()
	{
		// Weakly consistent: it never throws ConcurrentModificationException while keys are added
		// or removed.
		return pending.iterator();
	}

	/**
	 * @return the number of keys, pending and dispatched
	 */
	public synchronized int size()
	{
		return pending.size() + dispatched.size();
	}

	public synchronized void clearAll()
	{
		pending.clear();
		dispatched.clear();
	}
}
