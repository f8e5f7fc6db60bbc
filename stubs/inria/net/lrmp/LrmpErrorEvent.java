/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * Data of an UNRECOVERABLE_SEQUENCE_ERROR event.
 */
public class LrmpErrorEvent
{
	public LrmpSender source;
	public int lostFrom;
	public int lostTo;

	LrmpErrorEvent(LrmpSender source, int lostFrom, int lostTo)
	{
		this.source = source;
		this.lostFrom = lostFrom;
		this.lostTo = lostTo;
	}
}
