package macaddress;

import java.util.ArrayList;

/**
 * A list of slots addressed by index. allocate/add hand out the first free slot (a slot holding
 * null) or a new one at the end, so an index stays valid while its slot is in use; set(i, null)
 * or remove(i) frees a slot for reuse.
 */
public class ConsumerList
{
	private ArrayList slots = new ArrayList();

	/**
	 * Puts the object in the first free slot and returns that slot's index.
	 */
	public synchronized int allocate(Object o)
	{
		// The lowest free slot is reused first, e.g. [a, null, c] gives index 1.
		int size = slots.size();
		for (int i = 0; i < size; i++)
		{
			if (slots.get(i) == null)
			{
				slots.set(i, o);
				return i;
			}
		}
		slots.add(o);
		return size;
	}

	public int allocateIndex(Object o)
	{
		return allocate(o);
	}

	public int add(Object o)
	{
		return allocate(o);
	}

	/**
	 * @return the object in the slot, or null for a free or unknown slot
	 */
	public synchronized Object get(int index)
	{
		if (index < 0 || index >= slots.size())
			return null;
		return slots.get(index);
	}

	/**
	 * Pads with free slots up to index; unlike remove, a null set here never shrinks the list.
	 */
	public synchronized void set(int index, Object o)
	{
		while (slots.size() <= index)
			slots.add(null);
		slots.set(index, o);
	}

	public synchronized int size()
	{
		return slots.size();
	}

	public synchronized void clear()
	{
		slots.clear();
	}

	/**
	 * Compares with equals; indexOf(null) finds the first free slot.
	 */
	public synchronized int indexOf(Object o)
	{
		return slots.indexOf(o);
	}

	/**
	 * Frees the slot; the indexes of the other slots do not change. Free slots at the end are
	 * dropped, so the list shrinks when its last slot is removed.
	 */
	public synchronized void remove(int index)
	{
		if (index < 0 || index >= slots.size())
			return;
		slots.set(index, null);
		// E.g. [a, null, c] after remove(2) becomes [a], size 1.
		for (int i = slots.size() - 1; i >= 0 && slots.get(i) == null; i--)
			slots.remove(i);
	}
}
