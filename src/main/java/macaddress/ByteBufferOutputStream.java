package macaddress;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered output stream that message and packet writers put in front of their targets; bytes
 * reach the wrapped stream on flush or close, or when the buffer fills.
 */
public class ByteBufferOutputStream extends BufferedOutputStream
{
	public ByteBufferOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * size is the buffer length in bytes; zero or less throws IllegalArgumentException.
	 */
	public ByteBufferOutputStream(OutputStream out, int size)
	{
		super(out, size);
	}
}
