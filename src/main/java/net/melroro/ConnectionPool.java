package net.melroro;

/**
 * Registry of live connections that also owns scheduling their disconnects.
 */
public interface ConnectionPool {
	public int getConnectionCount();
	public void addConnection(Connection2 con);
	/** Close the connection */
	public void scheduleDisconnect(Connection2 connection);
	/** Close all connections*/
	public void disconnectAll();
}
