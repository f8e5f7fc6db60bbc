package routing;

/**
 * Told by a RoutingConnection what its handshake found: the name of the server at the other end,
 * then the connection itself once it may carry messages.
 */
public interface RoutingListener
{
	/**
	 * The peer named itself; an exception refuses the name and ends the handshake.
	 */
	public void setServerName(String serverName) throws Exception;

	/**
	 * The connection passed the handshake and is ready to route.
	 */
	public void setRoutingConnection(RoutingConnection connection);
}
