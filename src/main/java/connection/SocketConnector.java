/*
 * Opens a blocking TCP connection from listener settings through the socket factory and hands it
 * to the configured handler. It then records the connection in the worker pool and runs a
 * BlockingConnectionTask for it on the shared thread pool. The current task is what connect checks
 * to avoid a second connection, and what onDisconnect cancels.
 */
package connection;

import app.threadpool.ManagedPool;
import callback.MessageHandler;
import net.config.NamedListenerConfig;
import net.melroro.BlockingConnectionTask;
import net.melroro.ConnectionPool;
import net.melroro.SocketConnection;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import java.net.Socket;

/**
 * 阻塞式TCP链接建立者
 */
public class SocketConnector extends Connector {
	SocketFactory socketFactory;        //套接口工厂
	NetSubsystemBase network;
	ManagedPool threadPool;
	ConnectionPool connectionRegistry;
	BlockingConnectionTask connectionTask;

	/**
	 * @param settings - 关于socket创建信息
	 * @param socketFactory - 现实具体socket创建工作的工厂实例
	 */
	public SocketConnector(NamedListenerConfig settings, SocketFactory socketFactory) {
		super(settings);
		this.connectionTask = null;
		this.socketFactory = socketFactory;
		this.network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		this.threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
		this.connectionRegistry = this.network.getWorkerPool();
	}

	public synchronized void connect() {
		// A task that can still run is treated as a live connection, so timer retries return here
		// without opening another socket.
		if (this.connectionTask != null && this.connectionTask.canRun()) {
			return;
		}
		try {
			// Host, port and both buffer sizes come from the settings, in that order.
			Socket socket = this.socketFactory.createSocket(this.getSettings().getName(), this.getSettings().getWeight(), this.getSettings().getReceiveBufferSize(), this.getSettings().getSendBufferSize());
			SocketConnection connection = new SocketConnection(socket);
			try {
				MessageHandler handler = this.getSettings().getHandler();
				connection.setOwner(handler);
				connection.setHandler(this.getSettings());
				handler.deliver(connection);
				this.connectionRegistry.addConnection(connection);
				this.connectionTask = new BlockingConnectionTask(connection);
				this.threadPool.submit(this.connectionTask);
				return;
			} catch (ConnectionException ce) {
				connection.close();
			}

		} catch (Exception e) {
			// Any other failure, including failing to create the socket, clears the task so that
			// the next connect starts from scratch.
			this.connectionTask = null;
		}
	}

	/**
	 * socket 链接关闭处理：取消对这一socket链接的连接任务
	 */
	public void onDisconnect() {
		super.onDisconnect();
		if (this.connectionTask != null) {
			// Cancelling the task stops the blocking read loop for this connection; the timer was
			// already unsubscribed by the base class.
			this.connectionTask.cancel();
		}
	}
}
