/*
 * An abstract OutputStream that collects written bytes in an in-memory buffer and counts them,
 * leaving flush to subclasses, which decide where the buffered bytes go. The count is kept apart
 * from the buffer: resetBytes clears only the count, and emptying the buffer is up to the
 * subclass's flush.
 */
package net.melroro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BufferingOutputStream extends OutputStream implements ByteCounter {
	volatile long bytes;
	protected ByteArrayOutputStream buffer;

	public BufferingOutputStream() {
		bytes = 0;
		buffer = new ByteArrayOutputStream();
	}

	public BufferingOutputStream(int size) {
		bytes = 0;
		buffer = new ByteArrayOutputStream(size);
	}

	public void write(byte b[], int off, int len) throws IOException {
		bytes += len;
		buffer.write(b, off, len);
	}

	public void write(int b) throws IOException {
		bytes += 1;
		buffer.write(b);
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

	public abstract void flush() throws IOException;
}
