package net.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

/**
 * A client connecting to a server#demons port in blocking tcp mode is refused by the licence
 * check.
 */
public class SyncTcpListenerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		new File("target/net-swap-blocking").mkdirs();
		TestServer.start("src/test/resources/net-blocking.xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/**
	 * Connects to the demon port and checks that the broker closes the socket, keeps no
	 * connection, and logs the licence check's refusal text.
	 */
	static void assertRefused(int port, String listenerLogger) throws Exception {
		final List messages = new ArrayList();
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(listenerLogger).addAppender(capture);
		Socket client = new Socket("127.0.0.1", port);
		client.setSoTimeout(5000);
		assertEquals("the broker closes the refused connection", -1, client.getInputStream().read());
		client.close();
		Logger.getLogger(listenerLogger).removeAppender(capture);

		String refusal = I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.182");
		assertEquals(1, messages.size());
		assertTrue((String) messages.get(0), ((String) messages.get(0)).endsWith(": " + refusal));
		NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		assertEquals(0, network.getWorkerPool().getConnectionCount());
	}

	@Test
	public void clientConnectionIsRefusedByTheLicenceCheck() throws Exception {
		assertRefused(21101, "net.SyncTcpListener");
	}
}
