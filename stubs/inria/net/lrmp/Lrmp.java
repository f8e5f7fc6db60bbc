/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Random;

/**
 * A session on a multicast group. Each datagram carries the sender id, a sequence number and a
 * flag (0 data, 1 end of sequence). Received data of other members and of this member itself is
 * handed to the profile's handler; a gap in a sender's sequence is reported as
 * UNRECOVERABLE_SEQUENCE_ERROR. A time to live of 0 keeps the session on this host: the socket
 * then sends and joins through the loopback interface.
 */
public class Lrmp
{
	InetAddress group;
	int port;
	int ttl;
	LrmpProfile profile;
	MulticastSocket socket;
	LrmpEntity local;
	int sequence = 0;
	HashMap senders = new HashMap();
	NetworkInterface hostInterface = null;
	Thread receiver;
	volatile boolean running = false;

	public Lrmp(InetAddress group, int port, int ttl, LrmpProfile profile) throws IOException
	{
		this.group = group;
		this.port = port;
		this.ttl = ttl;
		this.profile = profile;
		this.local = new LrmpEntity(new Random().nextInt());
		socket = new MulticastSocket(port);
		socket.setTimeToLive(ttl);
		socket.setLoopbackMode(false);
		if (ttl == 0)
		{
			hostInterface = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
			socket.setNetworkInterface(hostInterface);
		}
	}

	public LrmpEntity whoami()
	{
		return local;
	}

	public void setProfile(LrmpProfile profile)
	{
		this.profile = profile;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
		try
		{
			socket.setTimeToLive(ttl);
		}
		catch (IOException e)
		{}
	}

	public synchronized void start() throws IOException
	{
		if (running)
			return;
		if (hostInterface != null)
			socket.joinGroup(new InetSocketAddress(group, port), hostInterface);
		else
			socket.joinGroup(group);
		running = true;
		receiver = new Thread("lrmp " + group.getHostAddress() + ":" + port)
		{
			public void run()
			{
				receiveLoop();
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public synchronized void stop()
	{
		if (!running)
			return;
		running = false;
		try
		{
			send(new LrmpPacket(), (byte)1);
		}
		catch (Exception e)
		{}
		try
		{
			if (hostInterface != null)
				socket.leaveGroup(new InetSocketAddress(group, port), hostInterface);
			else
				socket.leaveGroup(group);
		}
		catch (IOException e)
		{}
		socket.close();
	}

	public void send(LrmpPacket packet) throws Exception
	{
		send(packet, (byte)0);
	}

	private synchronized void send(LrmpPacket packet, byte flag) throws IOException
	{
		byte[] b = packet.getDataBuffer();
		int id = local.getID();
		int seq = sequence++;
		b[0] = (byte)(id >>> 24);
		b[1] = (byte)(id >>> 16);
		b[2] = (byte)(id >>> 8);
		b[3] = (byte)id;
		b[4] = (byte)(seq >>> 24);
		b[5] = (byte)(seq >>> 16);
		b[6] = (byte)(seq >>> 8);
		b[7] = (byte)seq;
		b[8] = flag;
		socket.send(new DatagramPacket(b, LrmpPacket.HEADER + packet.getDataLength(), group, port));
	}

	private static int readInt(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	void receiveLoop()
	{
		while (running)
		{
			byte[] b = new byte[LrmpPacket.SIZE];
			DatagramPacket dp = new DatagramPacket(b, b.length);
			try
			{
				socket.receive(dp);
			}
			catch (IOException e)
			{
				if (!running)
					break;
				continue;
			}
			if (dp.getLength() < LrmpPacket.HEADER)
				continue;
			int id = readInt(b, 0);
			int seq = readInt(b, 4);
			byte flag = b[8];
			LrmpSender sender = (LrmpSender)senders.get(new Integer(id));
			if (sender == null)
			{
				sender = new LrmpSender(id);
				senders.put(new Integer(id), sender);
			}
			LrmpEventHandler handler = profile.getEventHandler();
			if (handler == null)
				continue;
			if (sender.lastSequence >= 0 && seq != sender.lastSequence + 1)
				handler.processEvent(LrmpEventHandler.UNRECOVERABLE_SEQUENCE_ERROR,
					new LrmpErrorEvent(sender, sender.lastSequence + 1, seq - 1));
			sender.lastSequence = seq;
			if (flag == 1)
			{
				senders.remove(new Integer(id));
				handler.processEvent(LrmpEventHandler.END_OF_SEQUENCE, sender);
				continue;
			}
			handler.processData(new LrmpPacket(b, dp.getLength() - LrmpPacket.HEADER, sender));
		}
	}
}
