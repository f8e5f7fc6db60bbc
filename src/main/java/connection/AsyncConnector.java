/*
 * Opens an outbound non-blocking TCP connection from listener settings, using the settings name as
 * the host and the weight as the port. connect either finishes at once or registers the channel
 * for OP_CONNECT with a ConnectCompletion attached. Both paths end in completeConnect, which wraps
 * the channel, hands it to the configured handler, adds it to the worker pool and registers the
 * channel for reads. The channel field is shared by these steps and by onDisconnect, which closes
 * it.
 */
package connection;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import callback.MessageHandler;
import net.config.NamedListenerConfig;
import net.melroro.ConnectionPool;
import net.melroro.SocketChannelConnection;
import net.listener.ReadRegistration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 异步TCP链接建立者——NIO
 */
public class AsyncConnector extends Connector {
	static Logger logger = Logger.getLogger("net.AsyncTCPConnector");
	SocketFactory socketFactory;
	NetSubsystemBase network;
	ConnectionPool connectionRegistry;
	Selector selector;
	SocketChannel channel;

	/**
	 * 初始化一个异步链接建立者
	 * @param settings - 一个改称号的监听器默认的配置项
	 * @param socketFactory - 默认的socket工厂，用以生产socket(或者channel)
	 * @param selector - 默认的用与监听channel的selector
	 */
	public AsyncConnector(NamedListenerConfig settings, SocketFactory socketFactory, Selector selector) {
		super(settings);
		this.selector = selector;
		this.channel = null;
		this.socketFactory = socketFactory;
		this.network = (NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		this.connectionRegistry = this.network.getWorkerPool();
	}

	public synchronized void connect() {
		// A connected channel makes this a no-op, so timer-driven retries from the base class do
		// not open a second connection.
		if(this.channel != null && this.channel.isConnected()) {
			return;
		}
		try {
			InetSocketAddress address = new InetSocketAddress(this.getSettings().getName(), this.getSettings().getWeight());
			this.channel = SocketChannel.open();
			this.channel.configureBlocking(false);
			if(this.getSettings().getReceiveBufferSize() > 0) {
				this.channel.socket().setSendBufferSize(this.getSettings().getReceiveBufferSize());
			}

			if(this.getSettings().getSendBufferSize() > 0) {
				this.channel.socket().setReceiveBufferSize(this.getSettings().getSendBufferSize());
			}

			this.channel.connect(address);
			// On a non-blocking channel the handshake may still be pending here. The attached
			// Runnable finishes it once the selector reports the channel as connectable.
			if(!this.channel.finishConnect()) {
				this.channel.register(this.selector, SelectionKey.OP_CONNECT, new AsyncConnector.ConnectCompletion());
			} else {
				this.completeConnect();
			}

		} catch (Exception error) {
			// Failures are only logged. The message joins a localized text with host:port and the
			// error, and a later timer retry calls connect again.
			if(logger.isEnabledFor(Priority.WARN)) {
				logger.error((new StringBuffer()).append(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.46")).append(this.getSettings().getName()).append(":").append(this.getSettings().getWeight()).append(" :").append(error.toString()).toString());
			}
		}

	}

	public void onDisconnect() {
		super.onDisconnect();
		if(this.channel != null) {
			try {
				this.channel.close();
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * Runs only after finishConnect has returned true. Any exception from the handler, the pool or
	 * the registration closes the wrapped connection instead of propagating.
	 */
	private void completeConnect() {
		SocketChannelConnection connection = new SocketChannelConnection(this.channel);
		try {
			MessageHandler handler = this.getSettings().getHandler();
			connection.setOwner(handler);
			connection.setHandler(this.getSettings());
			handler.deliver(connection);
			this.connectionRegistry.addConnection(connection);
			// Registering with the same selector replaces the connect interest with read interest.
			// The ReadRegistration attachment ties read events to this connection.
			SelectionKey key = this.channel.register(this.selector, SelectionKey.OP_READ);
			key.attach(new ReadRegistration(connection, key));
		} catch (Exception ce) {
			connection.close();
		}

	}

	/**
	 * 连接完成任务；内部类
	 */
	class ConnectCompletion implements Runnable {
		public ConnectCompletion() {
		}

		public void run() {
			SelectionKey key = AsyncConnector.this.channel.keyFor(AsyncConnector.this.selector);
			// Clears the OP_CONNECT bit (value 8, so -9 is its complement) so the key stops being
			// reported as connectable.
			key.interestOps(key.interestOps() & -9);
			try {
				// If finishConnect returns false, nothing further happens here; errors are logged
				// the same way as in connect.
				if(AsyncConnector.this.channel.finishConnect()) {
					AsyncConnector.this.completeConnect();
				}
			} catch (Exception e) {
				if(logger.isEnabledFor(Priority.WARN)) {
					logger.error((new StringBuffer()).append(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.46")).append(AsyncConnector.this.getSettings().getName()).append(":").append(AsyncConnector.this.getSettings().getWeight()).append(" :").append(e.toString()).toString());
				}
			}

		}
	}
}
