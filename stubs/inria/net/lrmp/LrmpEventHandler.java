/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * Receives the data packets and the events of an Lrmp session.
 */
public interface LrmpEventHandler
{
	/** Event type: a sequence gap that cannot be repaired; the data is an LrmpErrorEvent. */
	public static final int UNRECOVERABLE_SEQUENCE_ERROR = 1;
	/** Event type: a sender has ended its sequence; the data is the LrmpEntity. */
	public static final int END_OF_SEQUENCE = 2;

	public void processData(LrmpPacket packet);

	public void processEvent(int type, Object data);
}
