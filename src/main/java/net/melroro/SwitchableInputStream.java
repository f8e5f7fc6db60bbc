/*
 * Reads from whichever stream was set last while keeping one byte count across switches, so
 * MulticastConnection can give each reassembled message to the same reader and counter. Reading
 * before any stream is set throws an IOException.
 */
package net.melroro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream, which is a wrapper around another InputStream,
 * which can be replaced anytime.
 * 
 */
public class SwitchableInputStream extends InputStream implements ByteCounter {
	volatile long bytes;
	InputStream stream;

	public SwitchableInputStream() {
		bytes = 0;
		stream = null;
	}
	
	protected void setStream(InputStream newStream) {
		stream = newStream;
	}
	
	private void checkStream() throws IOException {
		if (stream == null)
			throw new IOException("input stream not set");
	}

	public int read() throws IOException {
		checkStream();
		bytes += 1;
		return stream.read();
	}

	public int read(byte b[], int off, int len) throws IOException {
		checkStream();
		int read = stream.read(b, off, len);
		// End of stream (-1) leaves the count unchanged.
		if (read != -1)
			bytes += read;
		return read;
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
