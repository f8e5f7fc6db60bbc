/*
 * A plain long tally, fed by hand through addBytes, as SocketChannelConnection does.
 */
package net.melroro;

public class SimpleByteCounter implements ByteCounter {
	long count = 0;
	
	SimpleByteCounter() {}

	public void addBytes(long bytes) {
		count += bytes;
	}

	public long getBytes() {
		return count;
	}

	public void resetBytes() {
		count = 0;
	}
}
