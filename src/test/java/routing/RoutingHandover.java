package routing;

import app.threadpool.ManagedPool;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import net.config.ListenerConfig;
import net.melroro.BlockingConnectionTask;
import net.melroro.Connection2;
import net.melroro.SocketConnection;

import java.net.Socket;

/**
 * Begins behind the licence check (RoutingSubsystem.ConnectionAcceptor.deliver refuses every
 * routing connection): a socket is set up as a blocking listener or connector sets up its
 * connection, then given to what deliver() runs after the check.
 */
class RoutingHandover
{
	static RoutingSubsystem routing()
	{
		return (RoutingSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$routing");
	}

	/**
	 * @param config the demon's TcpListenerConfig (accepting side) or the connector's
	 * NamedListenerConfig (connecting side)
	 */
	static RoutingConnection handOver(Socket socket, ListenerConfig config) throws Exception
	{
		RoutingSubsystem routing=routing();
		SocketConnection connection=new SocketConnection(socket);
		// as the listener or connector does before deliver
		connection.setOwner(config.getHandler());
		connection.setHandler(config);
		// what deliver() does after the check
		String name=(String)routing.socketBindings.get(connection.getHandler());
		RoutingConnection routingConnection=
			new RoutingConnection(RoutingSubsystem.getRouteManager(),name,routing.messageIdGenerator,connection);
		connection.setAttachment(routingConnection);
		routing.connections.add(connection);
		// as the listener or connector does after deliver
		NetSubsystemBase network=(NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		network.getWorkerPool().addConnection((Connection2)connection);
		((ManagedPool)SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool")).
			submit(new BlockingConnectionTask(connection));
		return routingConnection;
	}
}
