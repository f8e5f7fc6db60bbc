package com.garridex.synchroflow.synchromq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.jms.DeliveryMode;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import jms.message.TextMessageImpl;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

/** The kernel's lifecycle on a server started from start-main.xml as the launcher does. */
public class SubsystemManagerTest {
	static SubsystemManager manager;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.deleteTree(new File("target/start-swap"));
		manager = TestServer.start("src/test/resources/start-main.xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	static QueueSubsystem queues() {
		return (QueueSubsystem) manager.getActiveSubsystem("kernel$queue");
	}

	static void send(String queue, String text) throws Exception {
		ProducerSession session = queues().openSender(queue, null);
		ConsumerTransaction tx = session.createProducer();
		TextMessageImpl m = new TextMessageImpl();
		m.setText(text);
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		tx.send(m);
		tx.commit();
		session.close();
	}

	static String receive(String queue) throws Exception {
		ConsumerSession session = queues().openReceiver(queue, null, null);
		ProducerTransaction rx = session.createConsumer(true);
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
		assertEquals(1, manager.getSubsystemState("kernel$queue"));
		manager.startSubsystemByName("kernel$queue");
		assertSame(before, queues());
		queues().createQueue("byname", null);
		send("byname", "again");
		assertEquals("again", receive("byname"));
	}

	@Test
	public void restartAndReloadKeepQueuesAndTheirMessages() throws Exception {
		queues().createQueue("kept", null);
		send("kept", "one");
		send("kept", "two");
		QueueSubsystem before = queues();

		manager.restart();
		assertNotSame(before, queues());
		assertEquals(11, manager.getSubsystemNames(0).length - 1);
		assertEquals("one", receive("kept"));

		manager.reload();
		assertEquals("two", receive("kept"));
		assertNull(receive("kept"));
	}
}
