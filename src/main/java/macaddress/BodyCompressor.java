package macaddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deflate compression of message bodies: JmsMessage compresses large bodies before writing them
 * and decompresses them when the body is first read.
 */
public class BodyCompressor
{
	public static byte[] compress(byte[] data) throws IOException
	{
		// These sizes are only hints; the buffers grow as needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length / 2 + 16);
		DeflaterOutputStream dout = new DeflaterOutputStream(bout);
		dout.write(data);
		// close() finishes the deflate stream; without it the output lacks its last block.
		dout.close();
		return bout.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws IOException
	{
		// Input that is not a whole deflate stream fails with an IOException.
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length * 2);
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			bout.write(buf, 0, n);
		}
		in.close();
		return bout.toByteArray();
	}
}
