/*
 * Holds a named entry with three flags, readable, writable and visible, each read and set alone
 * through accessors that lock the entry itself.
 */
package app.cache;

public class AccessEntry extends NamedEntity
{
	/**
	 * Package-private, so code in app.cache that uses these fields directly skips the entry's
	 * lock.
	 */
	boolean readable, writable, visible;
	
	public AccessEntry(String key, boolean readable, boolean writable, boolean visible)
	{
		super(key);
		this.readable = readable;
		this.writable = writable;
		this.visible = visible;
	}
	
	public synchronized void setReadable(boolean readable)
	{
		this.readable = readable;
	}

	public synchronized boolean isReadable()
	{
		return this.readable;
	}
	
	public synchronized void setWritable(boolean writable)
	{
		this.writable = writable;
	}
	
	public synchronized boolean isWritable()
	{
		return this.writable;
	}
	
	public synchronized void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public synchronized boolean isVisible()
	{
		return this.visible;
	}
};
