/*
 * Each test makes its own queue, so tests share only the server; the two expiry tests use expq,
 * which the configuration defines. Sending goes through a ConsumerTransaction from the openSender
 * session, and receiving through a ProducerTransaction from the openReceiver session. Each helper
 * commits and closes its session before returning, so a later receive sees only committed
 * messages.
 */
package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;

import config.Config;

import app.select.MessageSelector;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import expr.Selector2;
import expr.SelectorImpl;
import jms.message.TextMessageImpl;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

/**
 * The queue jobs through kernel$queue (SwapQueue with a file swap) of a server started from
 * queue-main.xml: create, priority order, selector, browse, transactions, expiry.
 */
public class SwapQueueTest {

	static QueueSubsystem queues;

	@BeforeClass
	public static void startServer() throws Exception {
		// The swap directory is emptied first, so queues and messages from an earlier run are
		// gone.
		TestServer.deleteTree(new File("target/queue-swap-main"));
		TestServer.start("src/test/resources/queue-main.xml");
		queues = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		// The tests depend on swap behaviour, so any other queue class fails them all at startup.
		assertTrue(queues instanceof SwapQueue);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	static TextMessageImpl message(String text, int priority, int mode) throws JMSException {
		TextMessageImpl m = new TextMessageImpl();
		m.setText(text);
		m.setJMSPriority(priority);
		m.setJMSDeliveryMode(mode);
		return m;
	}

	/** Sends the messages in one producer transaction and commits it. */
	static void send(QueueSubsystem qs, String queue, Message[] messages) throws Exception {
		ProducerSession session = qs.openSender(queue, null);
		ConsumerTransaction tx = session.createProducer();
		for (int i = 0; i < messages.length; i++)
			tx.send(messages[i]);
		tx.commit();
		session.close();
	}

	static String text(Message m) throws JMSException {
		return m == null ? null : ((TextMessage) m).getText();
	}

	/** Receives, without waiting, until the queue gives nothing, and commits: the texts in order. */
	static String receiveAll(QueueSubsystem qs, String queue, Selector2 selector) throws Exception {
		ConsumerSession session = qs.openReceiver(queue, null, null);
		// Created with true, the consumer marks rolled-back messages as redelivered.
		ProducerTransaction rx = session.createConsumer(true);
		StringBuffer b = new StringBuffer();
		// A zero timeout makes each receive return null as soon as nothing matches, which ends the
		// loop; an empty queue gives "".
		for (Message m = rx.receiveTimeoutFiltered(0, selector); m != null; m = rx.receiveTimeoutFiltered(0, selector))
			b.append(b.length() > 0 ? "," : "").append(text(m));
		rx.commit();
		session.close();
		return b.toString();
	}

	@Test
	public void createQueue() throws Exception {
		queues.createQueue("created", null);
		assertTrue(queues.queueExists("created"));
		// The queue is created under its bare name and runs under the name qualified with the
		// server name qtest.
		assertTrue(queues.isRunning("created@qtest"));
		try {
			queues.createQueue("created", null);
			fail("a second queue of the same name was created");
		} catch (QueueExistsException expected) {
		}
	}

	@Test
	public void receivesInPriorityOrder() throws Exception {
		queues.createQueue("prio", null);
		send(queues, "prio", new Message[] { message("p1", 1, DeliveryMode.PERSISTENT),
				message("p9", 9, DeliveryMode.NON_PERSISTENT), message("p4", 4, DeliveryMode.PERSISTENT) });
		// Sent as 1, 9, 4 and received as 9, 4, 1: highest priority first, whatever the delivery
		// mode.
		assertEquals("p9,p4,p1", receiveAll(queues, "prio", null));
	}

	@Test
	public void equalPrioritiesKeepSendOrder() throws Exception {
		queues.createQueue("fifo", null);
		send(queues, "fifo", new Message[] { message("a", 4, DeliveryMode.PERSISTENT) });
		send(queues, "fifo", new Message[] { message("b", 4, DeliveryMode.NON_PERSISTENT),
				message("c", 4, DeliveryMode.PERSISTENT), message("high", 7, DeliveryMode.PERSISTENT) });
		// high (7) comes first; the three messages of priority 4 keep their send order across the
		// two transactions and both delivery modes.
		assertEquals("high,a,b,c", receiveAll(queues, "fifo", null));
	}

	@Test
	public void selectorReceivesOnlyTheMatchingMessage() throws Exception {
		queues.createQueue("select", null);
		TextMessageImpl blue = message("blue", 4, DeliveryMode.PERSISTENT);
		blue.setStringProperty("color", "blue");
		TextMessageImpl red = message("red", 4, DeliveryMode.PERSISTENT);
		red.setStringProperty("color", "red");
		send(queues, "select", new Message[] { blue, red });
		SelectorImpl selector = new SelectorImpl();
		selector.parseSelector("color = 'red'");
		assertEquals("red", receiveAll(queues, "select", selector));
		// The selector leaves blue on the queue, where an unfiltered receive takes it.
		assertEquals("blue", receiveAll(queues, "select", null));
	}

	@Test
	public void browseShowsPendingWithoutTaking() throws Exception {
		queues.createQueue("browse", null);
		send(queues, "browse", new Message[] { message("one", 4, DeliveryMode.PERSISTENT),
				message("two", 4, DeliveryMode.NON_PERSISTENT) });
		MessageSelector browser = queues.openBrowser("browse", null, null);
		assertEquals("one", text(browser.nextMessage()));
		assertEquals("two", text(browser.nextMessage()));
		assertNull(browser.nextMessage());
		// Browsing takes nothing: after the browser runs out, both messages are still received,
		// and only then does a new browser find nothing.
		assertEquals("one,two", receiveAll(queues, "browse", null));
		assertNull(queues.openBrowser("browse", null, null).nextMessage());
	}

	@Test
	public void aQueueThatCannotBeBuiltIsNotListed() throws Exception {
		// A negative cache size makes the queue impossible to build; the key is removed in finally
		// so no later queue of that name inherits it.
		Config.setValue("queues#queuedef#badcache#cachesize", "-1");
		try {
			queues.createQueue("badcache", null);
			fail("a queue with a negative cache size was created");
		} catch (QueueException2 expected) {
		} finally {
			Config.removeKey("queues#queuedef#badcache#cachesize");
		}
		// The queue that failed to build must not stay registered.
		assertFalse(queues.queueExists("badcache"));
	}

	@Test
	public void rolledBackReceiveIsRedeliveredAndCommittedIsGone() throws Exception {
		queues.createQueue("tx", null);
		send(queues, "tx", new Message[] { message("m", 4, DeliveryMode.PERSISTENT) });
		ConsumerSession session = queues.openReceiver("tx", null, null);

		ProducerTransaction rx = session.createConsumer(true);
		Message first = rx.receiveTimeoutFiltered(0, null);
		assertEquals("m", text(first));
		// A first delivery is not marked; after rollback the same message comes back marked
		// redelivered, and once that receive is committed the queue is empty.
		assertFalse(first.getJMSRedelivered());
		rx.rollback();

		rx = session.createConsumer(true);
		Message again = rx.receiveTimeoutFiltered(0, null);
		assertEquals("m", text(again));
		assertTrue(again.getJMSRedelivered());
		rx.commit();

		rx = session.createConsumer(true);
		assertNull(rx.receiveTimeoutFiltered(0, null));
		rx.commit();
		session.close();
	}

	@Test
	public void redeliveryMarkingCountsAndDependsOnTheConsumer() throws Exception {
		queues.createQueue("redeliver", null);
		send(queues, "redeliver", new Message[] { message("m", 4, DeliveryMode.PERSISTENT) });
		ConsumerSession session = queues.openReceiver("redeliver", null, null);

		// a consumer created with false rolls back without marking
		ProducerTransaction rx = session.createConsumer(false);
		rx.receiveTimeoutFiltered(0, null);
		rx.rollback();
		rx = session.createConsumer(true);
		Message m = rx.receiveTimeoutFiltered(0, null);
		// The unmarked rollback leaves the flag off, so this is still a first delivery as far as
		// marking goes; rolling back here sets JMSXDeliveryCount to 1, and the next rollback sets
		// it to 2.
		assertFalse(m.getJMSRedelivered());
		rx.rollback();

		rx = session.createConsumer(true);
		m = rx.receiveTimeoutFiltered(0, null);
		assertTrue(m.getJMSRedelivered());
		assertEquals(1, m.getIntProperty("JMSXDeliveryCount"));
		rx.rollback();

		rx = session.createConsumer(true);
		m = rx.receiveTimeoutFiltered(0, null);
		assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
		rx.commit();
		session.close();
	}

	@Test
	public void closingAConsumerSessionTwiceDetachesOnce() throws Exception {
		queues.createQueue("refs", null);
		ConsumerSession kept = queues.openReceiver("refs", null, null);
		ConsumerSession closed = queues.openReceiver("refs", null, null);
		closed.close();
		try {
			closed.close();
			fail("a closed session closed again");
		} catch (ProcessingException expected) {
		}
		// Two receivers were opened and one closed, so the count is 1; had the second close
		// detached again, it would be 0. The map is keyed by the qualified name.
		assertEquals(1, ((ExpiryTask) queues.queues.get("refs@qtest")).getQueue().refCount);
		kept.close();
	}

	@Test
	public void closingTheSessionRollsBackItsOpenReceive() throws Exception {
		queues.createQueue("close", null);
		send(queues, "close", new Message[] { message("m", 4, DeliveryMode.PERSISTENT) });
		ConsumerSession session = queues.openReceiver("close", null, null);
		// The receive is still uncommitted when the session closes; closing rolls it back, and the
		// message is received again.
		assertNotNull(session.createConsumer(true).receiveTimeoutFiltered(0, null));
		session.close();
		assertEquals("m", receiveAll(queues, "close", null));
	}

	@Test
	public void expiredMessageIsNotDelivered() throws Exception {
		// expq is swept every 100 ms (queue-main.xml)
		TextMessageImpl expiring = message("old", 4, DeliveryMode.PERSISTENT);
		// The message expires 50 ms after sending; sleeping 600 ms leaves room for several sweeps,
		// so only lasting remains.
		expiring.setJMSExpiration(System.currentTimeMillis() + 50);
		send(queues, "expq", new Message[] { expiring, message("lasting", 4, DeliveryMode.PERSISTENT) });
		Thread.sleep(600);
		assertEquals("lasting", receiveAll(queues, "expq", null));
	}

	@Test
	public void expiredMessageInAnOpenReceiveIsKeptUntilRolledBack() throws Exception {
		TextMessageImpl expiring = message("held", 4, DeliveryMode.NON_PERSISTENT);
		expiring.setJMSExpiration(System.currentTimeMillis() + 300);
		send(queues, "expq", new Message[] { expiring });
		ConsumerSession session = queues.openReceiver("expq", null, null);
		ProducerTransaction rx = session.createConsumer(true);
		assertEquals("held", text(rx.receiveTimeoutFiltered(0, null)));
		Thread.sleep(600);
		// While the receive is open, the session still counts the expired message; after rollback
		// it returns to the queue already expired and a sweep drops it, so the count falls to 0.
		assertEquals(1, session.size());
		rx.rollback();
		Thread.sleep(600);
		assertEquals(0, session.size());
		session.close();
	}
}
