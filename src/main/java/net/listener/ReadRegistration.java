package net.listener;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import java.io.IOException;
import java.nio.channels.SelectionKey;

import net.melroro.Pump;
import net.melroro.SocketChannelConnection;

/**
 * Attachment of a readable channel's selection key: the selector loop runs it when data is
 * ready, and it lets the connection's pump read one step.
 */
public class ReadRegistration implements Runnable {
	/**
	 * Owned by one selection key; a failed read cancels that key and disconnects this connection.
	 */
	SocketChannelConnection connection;
	SelectionKey key;

	public ReadRegistration(SocketChannelConnection connection, SelectionKey key) {
		this.connection = connection;
		this.key = key;
	}

	public void run() {
		Pump pump = connection.getPump();
		try {
			// A connection without a pump is handled like a read failure: the key is cancelled and
			// the connection disconnected.
			if (pump == null)
				throw new IOException("no pump");
			pump.step();
		}
		catch (IOException e) {
			// Cancelled first so the selector stops dispatching to this connection while the
			// worker pool disconnects it.
			key.cancel();
			NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
			network.getWorkerPool().scheduleDisconnect(connection);
		}
	}
}
