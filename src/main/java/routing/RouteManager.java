package routing;

import listener.ResultEvent;
import listener.ResultListener;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Keeps the routing connections that passed their handshake, one a server name, and tells the
 * registered ResultListeners when one comes (onSuccess) and when it goes (onFailure).
 */
public class RouteManager implements RoutingListener
{
	static Logger log = Logger.getLogger("routing.RouteManager");

	Vector listeners = new Vector();
	HashMap connections = new HashMap();

	public void register(ResultListener listener)
	{
		listeners.add(listener);
	}

	public void unregister(ResultListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * A server is reached by one routing connection: a second one for a name that has a live
	 * connection is refused.
	 */
	public void setServerName(String serverName) throws Exception
	{
		synchronized(connections)
		{
			RoutingConnection connection=(RoutingConnection)connections.get(serverName);
			// A closed connection still mapped under the name does not block a new one.
			if(connection!=null && !connection.isClosed())
				throw new Exception("server "+serverName+" is already connected");
		}
	}

	public void setRoutingConnection(RoutingConnection connection)
	{
		synchronized(connections)
		{
			// Replaces any earlier connection under the name without closing it or sending
			// onFailure for it.
			connections.put(connection.getServerName(),connection);
		}
		// Listeners are called outside the lock, on a copy of the list.
		ResultEvent event=new ResultEvent(connection.connection,connection);
		Object[]a=listeners.toArray();
		for(int i=0;i<a.length;i++)
			((ResultListener)a[i]).onSuccess(event);
	}

	public RoutingConnection getConnection(String serverName)
	{
		synchronized(connections)
		{
			return (RoutingConnection)connections.get(serverName);
		}
	}

	public RoutingConnection[] getConnections()
	{
		synchronized(connections)
		{
			return (RoutingConnection[])connections.values().toArray(new RoutingConnection[connections.size()]);
		}
	}

	/**
	 * Closes the connection; if it was registered, it is dropped and the listeners are told.
	 */
	public void removeConnection(RoutingConnection connection)
	{
		boolean registered=false;
		synchronized(connections)
		{
			String serverName=connection.getServerName();
			// A connection that never named itself, or was replaced under its name, is only
			// closed; no event is sent.
			if(serverName!=null && connections.get(serverName)==connection)
			{
				connections.remove(serverName);
				registered=true;
			}
		}
		// Closed before onFailure, so listeners always see a closed connection.
		connection.close();
		if(registered)
		{
			ResultEvent event=new ResultEvent(connection.connection,connection);
			Object[]a=listeners.toArray();
			for(int i=0;i<a.length;i++)
				((ResultListener)a[i]).onFailure(event);
		}
	}
}
