/*
 * Contract for a resettable byte tally, which ConnectionManager reads and then clears in
 * updateStatistics.
 */
package net.melroro;

public interface ByteCounter {
	public void addBytes(long bytes);
	public long getBytes();
	public void resetBytes();	
}
