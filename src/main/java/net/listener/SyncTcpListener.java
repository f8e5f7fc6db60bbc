/*
 * Accepts TCP connections on a blocking server socket from a pool thread. start() takes a socket
 * from the cache or creates one, sets a one-second accept timeout and submits this task. run()
 * loops on accept until the listener is stopped, and accepted() filters each socket, sets it up
 * and starts a reading task for it. Because of the timeout, the loop sees the stopped flag within
 * about a second even when no client connects. stop() acts only once and either leaves the socket
 * in the reuse cache or closes it.
 */
package net.listener;

import app.threadpool.ManagedPool;
import app.threadpool.Task;

import callback.MessageHandler;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import connection.ConnectionException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import net.config.TcpListenerConfig;
import net.melroro.BlockingConnectionTask;
import net.melroro.ConnectionPool;
import net.melroro.SocketConnection;

import org.apache.log4j.Logger;

/**
 * Blocking TCP listener: an accept loop on a server socket from the socket factory. Each accepted
 * socket becomes a SocketConnection handed to the config's handler and read by a
 * BlockingConnectionTask. With a reuse cache, a stopped listener leaves its server socket in the
 * cache for the next listener on the same address and port.
 */
public class SyncTcpListener implements Listener, Task {
	static Logger logger = Logger.getLogger("net.SyncTcpListener");
	static final int BACKLOG = 50;
	static final int ACCEPT_TIMEOUT = 1000;

	TcpListenerConfig config;
	SocketFactory socketFactory;
	Map reuseCache;
	ServerSocket serverSocket;
	ManagedPool threadPool;
	ConnectionPool connectionRegistry;
	/**
	 * The flag is volatile because stop() runs on a different thread from the accept loop that
	 * reads it.
	 */
	volatile boolean stopped = false;

	public SyncTcpListener(TcpListenerConfig config, SocketFactory socketFactory, Map reuseCache) {
		this.config = config;
		this.socketFactory = socketFactory;
		this.reuseCache = reuseCache;
		NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		this.connectionRegistry = network.getWorkerPool();
		this.threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
	}

	/**
	 * Without a bind address the key begins with "null", so every such listener on the same port
	 * shares one cache entry.
	 */
	String cacheKey() {
		return config.getBindAddress() + ":" + config.getPort();
	}

	public void start() throws IOException {
		if (reuseCache != null)
			serverSocket = (ServerSocket) reuseCache.remove(cacheKey());
		if (serverSocket == null) {
			if (config.getBindAddress() != null)
				serverSocket = socketFactory.createServerSocket(config.getPort(), BACKLOG, config.getBindAddress(), config.getReceiveBufferSize());
			else
				serverSocket = socketFactory.createServerSocket(config.getPort(), BACKLOG, config.getReceiveBufferSize());
		}
		serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
		threadPool.submit(this);
	}

	public void stop() {
		if (stopped)
			return;
		stopped = true;
		if (reuseCache != null) {
			// A cached socket stays open and bound; the accept loop ends after its next accept
			// returns or times out.
			reuseCache.put(cacheKey(), serverSocket);
		}
		else {
			try {
				serverSocket.close();
			}
			catch (IOException e) {
			}
		}
	}

	void accepted(Socket socket) throws IOException {
		if (!config.isAllowed(socket.getInetAddress())) {
			socket.close();
			return;
		}
		if (config.getSendBufferSize() > 0)
			socket.setSendBufferSize(config.getSendBufferSize());
		SocketConnection connection = new SocketConnection(socket);
		try {
			MessageHandler handler = config.getHandler();
			connection.setOwner(handler);
			connection.setHandler(config);
			handler.deliver(connection);
			connectionRegistry.addConnection(connection);
			// Each accepted connection gets its own pool task that reads from it.
			threadPool.submit(new BlockingConnectionTask(connection));
		}
		catch (ConnectionException ce) {
			logger.warn(connection + ": " + ce.getMessage());
			connection.close();
		}
	}

	public boolean canRun() {
		return !stopped;
	}

	/**
	 * run() holds its pool thread for as long as the listener is not stopped.
	 */
	public boolean isLongTask() {
		return true;
	}

	public String getPoolName() {
		return "NetworkConnectionPOOL";
	}

	public String getCategory() {
		return "Listener " + cacheKey();
	}

	/**
	 * Cancelling through the pool stops the listener exactly as stop() does.
	 */
	public void cancel() {
		stop();
	}

	public void run() {
		while (!stopped) {
			try {
				Socket socket = serverSocket.accept();
				// A connection accepted while stop() was running is closed instead of being handed
				// out.
				if (stopped) {
					socket.close();
					return;
				}
				accepted(socket);
			}
			catch (SocketTimeoutException e) {
			}
			catch (IOException e) {
				// Errors that follow a stop are expected and are not logged; a closed socket ends
				// the loop, and any other error is retried on the next pass.
				if (!stopped)
					logger.error(cacheKey() + ": " + e.toString());
				if (serverSocket.isClosed())
					return;
			}
		}
	}
}
