/*
 * A filter stream that tallies the bytes read from the wrapped stream, for the connection
 * statistics to read and reset.
 */
package net.melroro;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream implements ByteCounter {
  long bytes = 0;
  
  public CountingInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    bytes += 1;
    return super.read();
  }
  
  public int read(byte b[], int off, int len) throws IOException {
    int read = super.read(b, off, len);
    // A result of -1 marks end of stream and adds nothing to the tally.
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
