/*
 * Starts one broker for the whole class from a clean swap directory and attaches the kernel's JMX
 * subsystem to a private MBean server. It then stops and starts the queue subsystem by name, and
 * restarts and reloads the whole manager. The send and receive helpers open a session on the
 * active queue subsystem, looked up again on every call, so they keep working after a restart puts
 * a new one in place. Both tests share the static manager and server. Each test uses its own queue
 * names so their messages do not mix.
 */
package com.garridex.synchroflow.synchromq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import javax.jms.DeliveryMode;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import com.garridex.synchroflow.synchromq.jmx.JMXService;
import entity.Attribute2;
import entity.RootEntityHolder;
import jms.message.TextMessageImpl;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

/** The kernel's lifecycle on a server started from start-main.xml, with JMX, as the launcher does. */
public class SubsystemManagerTest {
	static SubsystemManager manager;
	/**
	 * A new MBean server made only for this class, so the query in assertWatched sees only beans
	 * that the JMXService registered.
	 */
	static MBeanServer server = MBeanServerFactory.newMBeanServer();

	@BeforeClass
	public static void startServer() throws Exception {
		// Removes what an earlier run left, so the broker starts without old data.
		TestServer.deleteTree(new File("target/start-swap"));
		manager = TestServer.start("src/test/resources/start-main.xml");
		((JMXService) manager.getActiveSubsystem("kernel$jmx")).start(server);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/**
	 * Not cached, because restart puts a new QueueSubsystem in place, as assertNotSame checks.
	 */
	static QueueSubsystem queues() {
		return (QueueSubsystem) manager.getActiveSubsystem("kernel$queue");
	}

	static void send(String queue, String text) throws Exception {
		ProducerSession session = queues().openSender(queue, null);
		ConsumerTransaction tx = session.createProducer();
		TextMessageImpl m = new TextMessageImpl();
		m.setText(text);
		// Persistent, because the restart test expects these messages to survive restart and
		// reload.
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		tx.send(m);
		tx.commit();
		session.close();
	}

	static String receive(String queue) throws Exception {
		ConsumerSession session = queues().openReceiver(queue, null, null);
		ProducerTransaction rx = session.createConsumer(true);
		// No filter. It must return null on an empty queue, because the last check after reload
		// expects null.
		TextMessage m = (TextMessage) rx.receiveTimeoutFiltered(0, null);
		rx.commit();
		session.close();
		return m == null ? null : m.getText();
	}

	@Test
	public void subsystemStoppedAndStartedByNameServesAgain() throws Exception {
		QueueSubsystem before = queues();
		manager.stopSubsystemByName("kernel$queue");
		assertNull(manager.getActiveSubsystem("kernel$queue"));
		// A stopped subsystem is no longer active but is still known by name, with state 1.
		assertEquals(1, manager.getSubsystemState("kernel$queue"));
		manager.startSubsystemByName("kernel$queue");
		// Starting by name brings back the same instance rather than building a new one.
		assertSame(before, queues());
		queues().createQueue("byname", null);
		send("byname", "again");
		assertEquals("again", receive("byname"));
	}

	@Test
	public void restartAndReloadKeepQueuesAndTheirMessagesAndStartJmxAgain() throws Exception {
		queues().createQueue("kept", null);
		send("kept", "one");
		send("kept", "two");
		queues().createQueue("empty", null);
		QueueSubsystem before = queues();

		manager.restart();
		assertNotSame(before, queues());
		assertEquals(11, manager.getSubsystemNames(0).length - 1);
		// The first message sent comes back first, so order survives restart, and "two" stays
		// behind for the reload check.
		assertEquals("one", receive("kept"));
		assertWatched("after-restart");

		manager.reload();
		assertEquals("two", receive("kept"));
		assertNull(receive("kept"));
		assertWatched("after-reload");
	}

	/**
	 * A queue made now has its MBean and its count in the management tree, and the server holds the
	 * running JMXService's beans only.
	 */
	static void assertWatched(String queue) throws Exception {
		queues().createQueue(queue, null);
		send(queue, "a");
		send(queue, "b");
		ObjectName bean = new ObjectName("ServerMonitor:name=" + queue);
		// Only waits, up to 100 tries of 100 ms (about 10 s), for the bean to count both messages.
		// The loop fails nothing itself.
		for (int i = 0; i < 100 && !new Integer(2).equals(server.getAttribute(bean, "LeftMessage")); i++) {
			Thread.sleep(100);
		}
		assertEquals(new Integer(2), ((Attribute2) RootEntityHolder.getRoot().getChild("queue_entity")
				.getChild(queue).getProperty("current_message_count")).getValue());
		// Equal sets mean the server holds no bean of a stopped JMXService and misses none of the
		// running one.
		HashSet registered = new HashSet();
		for (Iterator it = server.queryNames(new ObjectName("ServerMonitor:*"), null).iterator(); it.hasNext();) {
			registered.add(it.next().toString());
		}
		assertEquals(new HashSet(((JMXService) manager.getActiveSubsystem("kernel$jmx")).getMBeanNames()), registered);
	}
}
