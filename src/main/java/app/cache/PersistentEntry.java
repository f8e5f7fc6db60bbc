/*
 * Holds a named entry with three flags, persistent, expiring and shared, each read and set through
 * accessors that lock the entry, while the fields stay package-private in app.cache.
 */
package app.cache;

public class PersistentEntry extends NamedEntity
{
	boolean persistent;
	boolean expiring;
	boolean shared;
	
	/**
	 * The flags are stored as given; no combination of them is checked.
	 */
	public PersistentEntry(String key, boolean persistent, boolean expiring, boolean shared)
	{
		super(key);
		this.persistent = persistent;
		this.expiring = expiring;
		this.shared = shared;
	}
	
	public synchronized void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public synchronized boolean isPersistent()
	{
		return this.persistent;
	}
	
	public synchronized void setExpiring(boolean expiring)
	{
		this.expiring = expiring;
	}
	
	public synchronized boolean isExpiring()
	{
		return this.expiring;
	}
	
	public synchronized void setShared(boolean shared)
	{
		this.shared = shared;
	}
	
	public synchronized boolean isShared()
	{
		return this.shared;
	}
};
