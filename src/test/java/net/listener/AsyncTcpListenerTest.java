package net.listener;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.TestServer;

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
		SyncTcpListenerTest.assertRefused(21102, "net.AsyncTcpListener");
	}
}
