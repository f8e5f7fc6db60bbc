/*
 * Starts a server from net-nonblocking.xml and tests its nonblocking TCP mode. The first test uses
 * SyncTcpListenerTest.assertRefused to check that a client on port 21102 is refused. The second
 * reaches the network manager's selector by reflection on NetSubsystem.connectionMgr and
 * AsyncNetIOMgr.selector. It registers a Pipe source whose attachment is a Runnable, and checks
 * that a handler which throws once still runs again.
 */
package net.listener;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.net.AsyncNetIOMgr;
import com.garridex.synchroflow.synchromq.net.NetSubsystem;

/**
 * A client connecting to a server#demons port in nonblocking tcp mode is refused by the licence
 * check.
 */
public class AsyncTcpListenerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		new File("target/net-swap-nonblocking").mkdirs();
		TestServer.start("src/test/resources/net-nonblocking.xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@Test
	public void clientConnectionIsRefusedByTheLicenceCheck() throws Exception {
		// The second argument names the listener class the refusal is checked against.
		SyncTcpListenerTest.assertRefused(21102, "net.AsyncTcpListener");
	}

	@Test
	public void aHandlerThatThrowsLeavesItsChannelServed() throws Exception {
		Field manager = NetSubsystem.class.getDeclaredField("connectionMgr");
		Field selectorField = AsyncNetIOMgr.class.getDeclaredField("selector");
		manager.setAccessible(true);
		selectorField.setAccessible(true);
		Object network = SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		Selector selector = (Selector) selectorField.get(manager.get(network));
		Pipe pipe = Pipe.open();
		pipe.source().configureBlocking(false);
		final AtomicInteger runs = new AtomicInteger();
		// the data is left unread, so the channel stays ready and is handled on each select
		pipe.source().register(selector, SelectionKey.OP_READ, new Runnable() {
			public void run() {
				if (runs.incrementAndGet() == 1)
					throw new IllegalStateException("the first run fails");
			}
		});
		// Wakes the selector so its loop selects again with the new key in its set.
		selector.wakeup();
		pipe.sink().write(ByteBuffer.wrap(new byte[] {1}));
		// Waits up to about 3 s for a second run; since the first run throws, a second one shows
		// the error was caught and the key kept.
		for (int i = 0; i < 30 && runs.get() < 2; i++)
			Thread.sleep(100);
		// Closing the source deregisters its key, so the handler stops running after the test.
		pipe.source().close();
		pipe.sink().close();
		assertTrue("runs: " + runs.get(), runs.get() >= 2);
	}
}
