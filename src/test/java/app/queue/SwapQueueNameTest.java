/*
 * Runs against a server started once from queue-name.xml on a swap directory emptied first, so no
 * queue is left over from an earlier run.
 */
package app.queue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;

import config.Config;

/**
 * kernel$queue refuses to start with a configured queue whose name is not valid.
 */
public class SwapQueueNameTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.deleteTree(new File("target/queue-swap-name"));
		TestServer.start("src/test/resources/queue-name.xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@Test
	public void invalidQueueNameIsRefused() throws Exception {
		SubsystemManager manager = SubsystemManager.getInstance();
		QueueSubsystem queues = (QueueSubsystem) manager.getActiveSubsystem("kernel$queue");
		manager.stopSubsystemByName("kernel$queue");
		// The definition is added while the subsystem is stopped, so the restart reads it.
		Config.setValue("queues#queuedef#bad:name#cachesize", "10");
		try {
			manager.startSubsystemByName("kernel$queue");
			fail("kernel$queue started with the queue bad:name");
		} catch (ServiceException expected) {
		}
		// The reference taken before the stop is used to check that the name was never registered.
		assertFalse(queues.queueExists("bad:name"));
	}
}
