/*
 * Stand-in for the LRMP library (inria.net.lrmp, Light-weight Reliable Multicast Protocol),
 * which no package registry serves. It holds only the members net.melroro.MulticastConnection
 * calls and sends and receives real datagrams on a java.net.MulticastSocket; it does no repair
 * or rate control (the profile values are kept but not acted on).
 */
package inria.net.lrmp;

/**
 * A member of a session, known by its id.
 */
public class LrmpEntity
{
	int id;

	LrmpEntity(int id)
	{
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public boolean equals(Object o)
	{
		return (o instanceof LrmpEntity) && ((LrmpEntity)o).id == id;
	}

	public int hashCode()
	{
		return id;
	}

	public String toString()
	{
		return "LrmpEntity#" + Integer.toHexString(id);
	}
}
