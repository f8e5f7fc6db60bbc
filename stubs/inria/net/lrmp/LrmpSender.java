/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * A member seen sending data.
 */
public class LrmpSender extends LrmpEntity
{
	int lastSequence = -1;

	LrmpSender(int id)
	{
		super(id);
	}
}
