/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * Session settings and the handler the session reports to.
 */
public class LrmpProfile
{
	public int reliability;
	public int throughput;
	public int rcvReportSelection;
	public int minRate;
	public int maxRate;
	public int sendWindowSize;
	public int rcvWindowSize;
	public boolean sendRepair;
	public boolean ordered;

	LrmpEventHandler handler;

	public void setEventHandler(LrmpEventHandler handler)
	{
		this.handler = handler;
	}

	LrmpEventHandler getEventHandler()
	{
		return handler;
	}
}
