/*
 * Extends ByteBufferOutputStream, built from a target stream and optionally a size, and adds a
 * tally of the bytes handed to write for the connection statistics.
 */
package net.melroro;

import java.io.IOException;
import java.io.OutputStream;

import macaddress.ByteBufferOutputStream;

public class CountingOutputStream extends ByteBufferOutputStream implements ByteCounter {
	long bytes = 0;
	
	public CountingOutputStream(OutputStream out) {
		super(out);
	}
	
	public CountingOutputStream(OutputStream out, int size) {
		super(out, size);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// len is counted before delegating, so it is tallied even if the parent write then throws.
		bytes += len;	
		super.write(b, off, len);
	}


	public void write(int b) throws IOException {
		bytes += 1;
		super.write(b);
	}

	public void addBytes(long count) {
		bytes += count;
	}

	public long getBytes() {
		return bytes;
	}

	public void resetBytes() {
		bytes = 0;
	}
}
