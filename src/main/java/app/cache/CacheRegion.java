/*
 * Named container with two maps keyed by each entry's name, one for PersistentEntry and one for
 * AccessEntry objects; every map operation locks the region, and putting an entry whose name
 * already exists replaces the old one.
 */
package app.cache;

import java.util.HashMap;

public class CacheRegion
{
	String name; 
	HashMap entries = new HashMap();
	HashMap accesses = new HashMap();

	protected CacheRegion(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	synchronized void putEntry(PersistentEntry e)
	{
		this.entries.put(e.getName(), e);
	}

	synchronized PersistentEntry getEntry(String key)
	{
		return (PersistentEntry)this.entries.get(key);
	}

	synchronized void removeEntry(String key)
	{
		this.entries.remove(key);
	}

	synchronized void putAccess(AccessEntry e)
	{
		this.accesses.put(e.getName(), e);
	}

	synchronized AccessEntry getAccess(String key)
	{
		return (AccessEntry)this.accesses.get(key);
	}

	synchronized void removeAccess(String key)
	{
		this.accesses.remove(key);
	}
};
