package macaddress;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Entries addressed by an int id (DefaultQueue's open transactions and waiting handlers).
 * add puts an entry in the first free slot and returns its id; remove frees the slot. The slot
 * array grows by the capacity increment, or doubles when the increment is zero.
 */
public class TransactionMap
{
	private Object[] slots;
	private int capacityIncrement;
	private int count = 0;

	public TransactionMap(int initialCapacity)
	{
		this(initialCapacity, 0);
	}

	public TransactionMap(int initialCapacity, int capacityIncrement)
	{
		// A capacity below 1 becomes 1, so growth by doubling always makes room.
		this.slots = new Object[Math.max(initialCapacity, 1)];
		this.capacityIncrement = capacityIncrement;
	}

	public synchronized int add(Object o)
	{
		// The lowest free id is reused; the ids of other entries never change.
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i] == null)
			{
				slots[i] = o;
				count++;
				return i;
			}
		}
		int index = slots.length;
		// E.g. four full slots: increment 0 gives 8 slots, increment 3 gives 7; the new id is 4
		// either way. A negative increment also doubles.
		int grow = capacityIncrement > 0 ? capacityIncrement : slots.length;
		Object[] larger = new Object[slots.length + grow];
		System.arraycopy(slots, 0, larger, 0, slots.length);
		slots = larger;
		slots[index] = o;
		count++;
		return index;
	}

	/**
	 * @return the entry with this id, or null if there is none
	 */
	public synchronized Object get(int id)
	{
		if (id < 0 || id >= slots.length)
			return null;
		return slots[id];
	}

	public synchronized Object remove(int id)
	{
		if (id < 0 || id >= slots.length)
			return null;
		Object o = slots[id];
		if (o != null)
		{
			// The array never shrinks; count tracks the held entries for values().size().
			slots[id] = null;
			count--;
		}
		return o;
	}

	/**
	 * @return the id of the entry, or -1 if it is not held
	 */
	public synchronized int indexOf(Object o)
	{
		for (int i = 0; i < slots.length; i++)
		{
			// Null slots are skipped, so indexOf(null) is -1.
			if (slots[i] != null && slots[i].equals(o))
				return i;
		}
		return -1;
	}

	/**
	 * The entries held, as a view: its iterator's remove frees the entry's slot.
	 */
	public Collection values()
	{
		return new AbstractCollection()
		{
			public int size()
			{
				synchronized (TransactionMap.this)
				{
					return count;
				}
			}

			public Iterator iterator()
			{
				return new Iterator()
				{
					// The view holds no lock between calls, so entries added or removed meanwhile
					// may or may not be seen.
					int next = find(0);
					int last = -1;

					private int find(int from)
					{
						synchronized (TransactionMap.this)
						{
							while (from < slots.length && slots[from] == null)
								from++;
							return from;
						}
					}

					public boolean hasNext()
					{
						synchronized (TransactionMap.this)
						{
							// Skips free slots, including entries removed since the last call.
							next = find(next);
							return next < slots.length;
						}
					}

					public Object next()
					{
						synchronized (TransactionMap.this)
						{
							if (!hasNext())
								throw new NoSuchElementException();
							last = next;
							next++;
							return slots[last];
						}
					}

					public void remove()
					{
						if (last < 0)
							throw new IllegalStateException();
						// Goes through the map's remove so count stays right.
						TransactionMap.this.remove(last);
						last = -1;
					}
				};
			}
		};
	}
}
