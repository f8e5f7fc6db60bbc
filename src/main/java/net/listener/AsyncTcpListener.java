/*
 * Accepts TCP connections without blocking: start() binds a non-blocking server channel and
 * registers it on the shared selector with this listener as the key's attachment. run() takes
 * every waiting connection, and accepted() filters each one, sets it up and registers it for
 * reads. The connection pool comes from the network subsystem when the listener is constructed, so
 * that subsystem must already be active. stop() cancels the key before it closes the channel.
 */
package net.listener;

import callback.MessageHandler;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import connection.ConnectionException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import net.config.TcpListenerConfig;
import net.melroro.ConnectionPool;
import net.melroro.SocketChannelConnection;

import org.apache.log4j.Logger;

/**
 * Non-blocking TCP listener: a server channel registered for OP_ACCEPT on the shared selector.
 * The selector loop runs this listener when a connection is waiting; each accepted channel becomes
 * a SocketChannelConnection handed to the config's handler and registered for OP_READ with a
 * ReadRegistration.
 */
public class AsyncTcpListener implements Listener, Runnable {
	static Logger logger = Logger.getLogger("net.AsyncTcpListener");
	static final int BACKLOG = 50;

	TcpListenerConfig config;
	SocketFactory socketFactory;
	Selector selector;
	ServerSocketChannel serverChannel;
	SelectionKey acceptKey;
	ConnectionPool connectionRegistry;

	public AsyncTcpListener(TcpListenerConfig config, SocketFactory socketFactory, Selector selector) {
		this.config = config;
		this.socketFactory = socketFactory;
		this.selector = selector;
		NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		this.connectionRegistry = network.getWorkerPool();
	}

	public void start() throws IOException {
		serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		if (config.getReceiveBufferSize() > 0)
			serverChannel.socket().setReceiveBufferSize(config.getReceiveBufferSize());
		InetAddress address = config.getBindAddress();
		if (address == null)
			address = InetAddress.getLocalHost();
		serverChannel.socket().bind(new InetSocketAddress(address, config.getPort()), BACKLOG);
		// The attachment is how the selector loop finds this listener and runs it when a
		// connection is waiting.
		acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
	}

	public void stop() {
		if (acceptKey != null)
			acceptKey.cancel();
		try {
			serverChannel.close();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Accept every waiting connection (run by the selector loop).
	 */
	public void run() {
		SocketChannel channel;
		try {
			// On a non-blocking channel accept returns null once nothing is waiting, which ends
			// the loop; an IOException ends this round after it is logged.
			while ((channel = serverChannel.accept()) != null) {
				accepted(channel);
			}
		}
		catch (IOException e) {
			logger.error(config.getBindAddress() + ":" + config.getPort() + ": " + e.toString());
		}
	}

	void accepted(SocketChannel channel) throws IOException {
		// Hosts outside the allowed list are closed before any handler sees them.
		if (!config.isAllowed(channel.socket().getInetAddress())) {
			channel.close();
			return;
		}
		// The channel must be non-blocking before register(), which otherwise throws
		// IllegalBlockingModeException.
		channel.configureBlocking(false);
		if (config.getSendBufferSize() > 0)
			channel.socket().setSendBufferSize(config.getSendBufferSize());
		SocketChannelConnection connection = new SocketChannelConnection(channel);
		try {
			MessageHandler handler = config.getHandler();
			connection.setOwner(handler);
			connection.setHandler(config);
			// A ConnectionException from the handler closes the connection before it reaches the
			// pool or the selector.
			handler.deliver(connection);
			connectionRegistry.addConnection(connection);
			SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
			// The ReadRegistration needs the key, so it is attached after register() has created
			// that key.
			key.attach(new ReadRegistration(connection, key));
		}
		catch (ConnectionException ce) {
			logger.warn(connection + ": " + ce.getMessage());
			connection.close();
		}
	}
}
