package service;

import app.threadpool.ManagedPool;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import entity.Attribute2;
import entity.Entity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.config.TcpListenerConfig;
import net.melroro.BlockingConnectionTask;
import net.melroro.SocketConnection;

/**
 * Test-side acceptor that begins behind the licence check: it accepts on its own port, wraps the
 * socket as the server's listener does for the given demon, and does what the jms subsystem's
 * deliver() does once the check has passed.
 */
public class ClientAcceptor extends Thread {
	ServerSocket server;
	TcpListenerConfig config;
	Subsystem jms;

	public ClientAcceptor(String demon, int port) throws IOException {
		jms = (Subsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$jms");
		config = (TcpListenerConfig) jms.demons.get(demon);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				accepted(server.accept());
			} catch (IOException e) {
				return;
			}
		}
	}

	void accepted(Socket socket) throws IOException {
		SocketConnection connection = new SocketConnection(socket);
		connection.setOwner(config.getHandler());
		connection.setHandler(config);

		Entity client = new Entity(connection.toString(), connection.toString());
		jms.serviceEntity.getChild("client_entity").addChild(client);
		try {
			Attribute2 started = new Attribute2("started");
			client.addProperty(started.getName(), started);
			started.setType(Boolean.class);
			started.setValue(Boolean.FALSE);
			Attribute2 user = new Attribute2("user");
			client.addProperty(user.getName(), user);
			user.setType(String.class);
			Attribute2 login = new Attribute2("login_time");
			client.addProperty(login.getName(), login);
			login.setType(String.class);
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
		connection.setAttachment(new ConnectionService(client, connection));
		jms.connections.add(connection);

		NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		ManagedPool threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
		network.getWorkerPool().addConnection(connection);
		threadPool.submit(new BlockingConnectionTask(connection));
	}

	public void close() throws IOException {
		server.close();
	}
}
