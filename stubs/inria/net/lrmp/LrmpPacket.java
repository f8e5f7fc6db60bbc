/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * One datagram. The user data starts at getOffset() in getDataBuffer(); the bytes before it hold
 * the header (sender id, sequence number, flags).
 */
public class LrmpPacket
{
	static final int HEADER = 9;
	static final int SIZE = 1400;

	byte[] buffer;
	int dataLength;
	LrmpSender source;

	public LrmpPacket()
	{
		buffer = new byte[SIZE];
	}

	LrmpPacket(byte[] buffer, int dataLength, LrmpSender source)
	{
		this.buffer = buffer;
		this.dataLength = dataLength;
		this.source = source;
	}

	public int getOffset()
	{
		return HEADER;
	}

	public byte[] getDataBuffer()
	{
		return buffer;
	}

	public void setDataLength(int length)
	{
		dataLength = length;
	}

	public int getDataLength()
	{
		return dataLength;
	}

	public LrmpSender getSource()
	{
		return source;
	}
}
