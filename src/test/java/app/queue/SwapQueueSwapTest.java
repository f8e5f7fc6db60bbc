/*
 * Checks how the queue subsystem swaps messages to files. The tests send and receive through
 * SwapQueueTest's helpers, then count with swapFiles the .swp files under SWAPDIR. The server
 * starts once for the class on an emptied SWAPDIR, so all tests share one swap directory. The
 * restart test stops and starts only kernel$queue, and the last test drives a FileSwapStore of its
 * own in a subdirectory.
 */
package app.queue;

import static app.queue.SwapQueueTest.message;
import static app.queue.SwapQueueTest.receiveAll;
import static app.queue.SwapQueueTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;

import app.session.ConsumerSession;
import flow.store.FileSwapStore;
import flow.store.SwapKey;
import transaction.ProducerTransaction;

/**
 * Swap to file through kernel$queue of a server started from queue-swap.xml: messages beyond
 * the cache go to pstmes/npstmes, and persistent messages outlive a stop and start of the
 * subsystem on the same directory.
 */
public class SwapQueueSwapTest {

	/**
	 * Deleted before the server starts, so file counts begin at zero; also the parent of the store
	 * built in the last test.
	 */
	static final String SWAPDIR = "target/queue-swap-reload";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.deleteTree(new File(SWAPDIR));
		TestServer.start("src/test/resources/queue-swap.xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	static QueueSubsystem queues() {
		return (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
	}

	/**
	 * Counts files in SWAPDIR/dir named queue@qtest$…swp; the @ after the name keeps one queue
	 * from counting files of another whose name it begins. list() returns null for a missing
	 * directory, which here becomes a NullPointerException.
	 */
	static int swapFiles(String dir, String queue) {
		String[] names = new File(SWAPDIR, dir).list();
		int count = 0;
		for (int i = 0; i < names.length; i++)
			if (names[i].startsWith(queue + "@qtest$") && names[i].endsWith(".swp"))
				count++;
		return count;
	}

	@Test
	public void messagesBeyondTheCacheAreSwappedAndStillReceived() throws Exception {
		// smallq has a cache of one message (queue-swap.xml)
		send(queues(), "smallq", new Message[] { message("n1", 4, DeliveryMode.NON_PERSISTENT),
				message("n2", 4, DeliveryMode.NON_PERSISTENT), message("n3", 4, DeliveryMode.NON_PERSISTENT),
				message("p1", 4, DeliveryMode.PERSISTENT), message("p2", 4, DeliveryMode.PERSISTENT) });
		// Five messages against a one-message cache: two non-persistent ones and both persistent
		// ones are in swap files, four in all, so one stays cached.
		assertEquals(2, swapFiles("npstmes", "smallq"));
		assertEquals(2, swapFiles("pstmes", "smallq"));
		// All five have priority 4, so they come back in send order, and receiving them removes
		// every swap file of the queue.
		assertEquals("n1,n2,n3,p1,p2", receiveAll(queues(), "smallq", null));
		assertEquals(0, swapFiles("npstmes", "smallq"));
		assertEquals(0, swapFiles("pstmes", "smallq"));
	}

	@Test
	public void persistentMessagesSurviveARestartOfTheSubsystem() throws Exception {
		queues().createQueue("durable", null);
		// The two priority-9 messages come ahead of the priority-4 ones, in send order between
		// themselves: n1, then p9.
		send(queues(), "durable", new Message[] { message("p1", 4, DeliveryMode.PERSISTENT),
				message("p2", 4, DeliveryMode.PERSISTENT), message("n1", 9, DeliveryMode.NON_PERSISTENT),
				message("p9", 9, DeliveryMode.PERSISTENT) });
		// a rolled back receive marks the swapped copy as redelivered
		ConsumerSession session = queues().openReceiver("durable", null, null);
		ProducerTransaction rx = session.createConsumer(true);
		assertEquals("n1", SwapQueueTest.text(rx.receiveTimeoutFiltered(0, null)));
		assertEquals("p9", SwapQueueTest.text(rx.receiveTimeoutFiltered(0, null)));
		// The rollback puts n1 and p9 back on the queue instead of consuming them.
		rx.rollback();
		session.close();

		// The swap directory outlives the restart, so p1, p2 and p9 are loaded back from pstmes
		// while n1, kept only in memory or npstmes, is gone.
		SubsystemManager.getInstance().stopSubsystemByName("kernel$queue");
		SubsystemManager.getInstance().startSubsystemByName("kernel$queue");

		// non-persistent messages are gone, persistent ones come back in priority order
		session = queues().openReceiver("durable", null, null);
		rx = session.createConsumer(true);
		Message m = rx.receiveTimeoutFiltered(0, null);
		// p9 is first by priority, and its redelivered flag shows the rollback was written into
		// its swapped copy before the restart.
		assertEquals("p9", SwapQueueTest.text(m));
		assertTrue(m.getJMSRedelivered());
		rx.commit();
		session.close();
		assertEquals("p1,p2", receiveAll(queues(), "durable", null));
		// Receiving the rest removes the last persistent files of the queue.
		assertEquals(0, swapFiles("pstmes", "durable"));
	}

	@Test
	public void aQueueWhoseNameBeginsAnotherKeepsItsOwnFiles() throws Exception {
		File dir = new File(SWAPDIR, "shared");
		dir.mkdirs();
		FileSwapStore store = new FileSwapStore(dir.getPath(), dir.getPath(), new HashSet());
		// orders@mq begins orders@mq2, yet listing and removal match whole queue names, so each
		// queue sees one file and removing the first leaves the second.
		store.updateMessage(new SwapKey("orders@mq", true, 4, 1), message("a", 4, DeliveryMode.PERSISTENT));
		store.updateMessage(new SwapKey("orders@mq2", true, 4, 2), message("b", 4, DeliveryMode.PERSISTENT));
		assertEquals(1, store.listQueueKeys("orders@mq").size());
		store.removeQueue("orders@mq");
		assertEquals(0, store.listQueueKeys("orders@mq").size());
		assertEquals(1, store.listQueueKeys("orders@mq2").size());
	}
}
