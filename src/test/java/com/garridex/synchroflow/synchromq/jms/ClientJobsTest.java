/*
 * Runs the JMS client API against a broker started in this JVM from client-broker.xml. Clients
 * reach it through ConnectionFactoryImpl pointed at a ClientAcceptor on 21202, and connect()
 * records each connection so closeConnections closes it after the test. The tests cover login,
 * queue order with receive and with a listener, topics and durable subscriptions, transactions,
 * browsing, temporary queues, every body type, selectors, recover, forwarding a received message,
 * and the refusal on the broker's own listener. Persistent messages land in
 * target/client-swap/pstmes, which stored() counts.
 */
package com.garridex.synchroflow.synchromq.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garridex.synchroflow.synchromq.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import service.ClientAcceptor;

/**
 * The client library's jobs against a started broker. The broker's own listener (port 21201)
 * refuses clients at the licence check; the other jobs connect to a test acceptor (port 21202) that
 * hands the socket to the server as deliver() does after that check.
 */
public class ClientJobsTest {
	/**
	 * Timeout in ms for receives that must get a message; receives that must get nothing wait 500
	 * ms instead.
	 */
	static final long WAIT = 5000;
	static ClientAcceptor acceptor;
	static ConnectionFactoryImpl factory;
	List connections = new ArrayList();

	@BeforeClass
	public static void startBroker() throws Exception {
		// Emptied before the broker starts, so stored() counts only this run's files.
		File swap = new File("target/client-swap");
		TestServer.deleteTree(swap);
		swap.mkdirs();
		TestServer.start("src/test/resources/client-broker.xml");
		acceptor = new ClientAcceptor("main", 21202);
		acceptor.start();
		// Same host and port as the acceptor, so these connections never go through the broker's
		// listener on 21201.
		factory = new ConnectionFactoryImpl("jmp", "127.0.0.1", 21202, 0, -1, -1);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		acceptor.close();
		TestServer.stop();
	}

	@After
	public void closeConnections() throws Exception {
		// connections is an instance field and JUnit makes a fresh instance per test, so each test
		// closes only its own connections.
		for (int i = 0; i < connections.size(); i++) {
			((Connection) connections.get(i)).close();
		}
	}

	Connection connect() throws JMSException {
		Connection c = factory.createConnection("tester", "secret");
		connections.add(c);
		return c;
	}

	static String text(Message m) throws JMSException {
		return m == null ? null : ((TextMessage) m).getText();
	}

	/**
	 * The producer is bound to d, and it is closed once all texts are sent.
	 */
	static void sendTexts(Session s, javax.jms.Destination d, String[] texts) throws JMSException {
		MessageProducer p = s.createProducer(d);
		for (int i = 0; i < texts.length; i++) {
			p.send(s.createTextMessage(texts[i]));
		}
		p.close();
	}

	@Test
	public void connectsAndStarts() throws Exception {
		Connection c = connect();
		c.start();
		assertEquals("1.1", c.getMetaData().getJMSVersion());
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertFalse(s.getTransacted());
		// Stopping and starting the same connection again must succeed.
		c.stop();
		c.start();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			factory.createConnection("tester", "wrong").close();
			fail("logged in with a wrong password");
		} catch (JMSException e) {
			// The server's refusal text must reach the client in the JMSException's message.
			assertTrue(e.getMessage(), e.getMessage().indexOf("invalid password") != -1);
		}
	}

	@Test
	public void queueDeliversInOrderSynchronouslyAndToListener() throws Exception {
		Connection c = connect();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("orders");
		sendTexts(s, q, new String[] {"a", "b", "c"});
		MessageConsumer r = s.createConsumer(q);
		Message first = r.receive(WAIT);
		assertEquals("a", text(first));
		String id = first.getJMSMessageID();
		// The ID carries exactly one ID: prefix.
		assertTrue(id, id.startsWith("ID:") && !id.startsWith("ID:ID:"));
		assertEquals("b", text(r.receive(WAIT)));
		assertEquals("c", text(r.receive(WAIT)));
		MessageProducer quiet = s.createProducer(q);
		// With IDs disabled, the receiver sees a null JMSMessageID.
		quiet.setDisableMessageID(true);
		quiet.send(s.createTextMessage("d"));
		assertNull(r.receive(WAIT).getJMSMessageID());
		quiet.close();
		// The queue is empty before the listener takes over.
		assertNull(r.receiveNoWait());

		final List got = Collections.synchronizedList(new ArrayList());
		final CountDownLatch three = new CountDownLatch(3);
		// The listener replaces synchronous receive on r; three messages from another session of
		// the same connection must arrive in send order within WAIT.
		r.setMessageListener(new MessageListener() {
			public void onMessage(Message m) {
				try {
					got.add(text(m));
				} catch (JMSException e) {
					got.add(e.toString());
				}
				three.countDown();
			}
		});
		Session other = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		sendTexts(other, q, new String[] {"d", "e", "f"});
		assertTrue(three.await(WAIT, TimeUnit.MILLISECONDS));
		assertEquals("[d, e, f]", got.toString());
	}

	@Test
	public void topicReachesBothSubscribers() throws Exception {
		Connection c = connect();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = s.createTopic("news");
		// Both subscribers exist before the publish, since a non-durable JMS subscriber gets only
		// what is published while it exists.
		MessageConsumer one = s.createConsumer(t);
		MessageConsumer two = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(t);
		sendTexts(s, t, new String[] {"hello"});
		assertEquals("hello", text(one.receive(WAIT)));
		assertEquals("hello", text(two.receive(WAIT)));
	}

	@Test
	public void durableSubscriberGetsWhatWasPublishedWhileClosed() throws Exception {
		Connection c = connect();
		// JMS needs a client ID on the connection before a durable subscription can be named.
		c.setClientID("durable-client");
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic t = s.createTopic("prices");
		TopicSubscriber sub = s.createDurableSubscriber(t, "watcher");
		// Closing, not unsubscribing, keeps the subscription, so the message published next is
		// held for it.
		sub.close();
		sendTexts(s, t, new String[] {"while-away"});
		sub = s.createDurableSubscriber(t, "watcher");
		assertEquals("while-away", text(sub.receive(WAIT)));
		sub.close();
		// Unsubscribing ends the durable subscription so it does not outlive the test in the
		// shared broker.
		s.unsubscribe("watcher");
	}

	@Test
	public void transactedRollbackRedeliversAndCommitSends() throws Exception {
		Connection c = connect();
		c.start();
		Session tx = c.createSession(true, Session.SESSION_TRANSACTED);
		Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = tx.createQueue("ledger");
		MessageProducer p = tx.createProducer(q);
		MessageConsumer watch = plain.createConsumer(q);

		// The rolled back send is discarded: only kept reaches the plain consumer, and only after
		// commit.
		p.send(tx.createTextMessage("dropped"));
		tx.rollback();
		p.send(tx.createTextMessage("kept"));
		// 500 ms of silence shows kept stays buffered until commit.
		assertNull(watch.receive(500));
		tx.commit();
		assertEquals("kept", text(watch.receive(WAIT)));
		watch.close();

		sendTexts(plain, q, new String[] {"work"});
		MessageConsumer r = tx.createConsumer(q);
		assertEquals("work", text(r.receive(WAIT)));
		// Rolling back the receive puts work back with JMSRedelivered set; after the commit
		// nothing is left.
		tx.rollback();
		Message again = r.receive(WAIT);
		assertEquals("work", text(again));
		assertTrue(again.getJMSRedelivered());
		tx.commit();
		assertNull(r.receive(500));
	}

	@Test
	public void browserListsPendingMessages() throws Exception {
		Connection c = connect();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("pending");
		sendTexts(s, q, new String[] {"x", "y"});
		// The connection is not started yet; browsing lists the pending messages without consuming
		// them, so the consumer still gets x first.
		QueueBrowser b = s.createBrowser(q);
		List seen = new ArrayList();
		for (Enumeration e = b.getEnumeration(); e.hasMoreElements();) {
			seen.add(text((Message) e.nextElement()));
		}
		b.close();
		assertEquals("[x, y]", seen.toString());
		c.start();
		MessageConsumer r = s.createConsumer(q);
		assertEquals("x", text(r.receive(WAIT)));
	}

	@Test
	public void temporaryQueueCarriesTheReply() throws Exception {
		Connection c = connect();
		c.start();
		final Session server = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session client = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue requests = client.createQueue("requests");
		// A producer with no destination, sending each reply to the JMSReplyTo of the request it
		// answers.
		final MessageProducer replier = server.createProducer(null);
		server.createConsumer(requests).setMessageListener(new MessageListener() {
			public void onMessage(Message m) {
				try {
					replier.send(m.getJMSReplyTo(), server.createTextMessage("re:" + text(m)));
				} catch (JMSException e) {
					throw new RuntimeException(e);
				}
			}
		});
		TemporaryQueue replies = client.createTemporaryQueue();
		MessageConsumer answers = client.createConsumer(replies);
		TextMessage ask = client.createTextMessage("ping");
		ask.setJMSReplyTo(replies);
		client.createProducer(requests).send(ask);
		assertEquals("re:ping", text(answers.receive(WAIT)));
		answers.close();
		// The temporary queue is deleted only after its consumer is closed.
		replies.delete();
	}

	@Test
	public void bodiesOfEveryMessageTypeArrive() throws Exception {
		Connection c = connect();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("bodies");
		MessageProducer p = s.createProducer(q);
		// One message of each body type goes out, and they are read back in the same order with
		// the same values.
		BytesMessage bytes = s.createBytesMessage();
		bytes.writeBytes(new byte[] {1, 2, 3});
		bytes.writeInt(42);
		p.send(bytes);
		StreamMessage stream = s.createStreamMessage();
		stream.writeString("s");
		stream.writeLong(7L);
		p.send(stream);
		MapMessage map = s.createMapMessage();
		map.setString("k", "v");
		map.setInt("n", 5);
		p.send(map);
		HashMap object = new HashMap();
		object.put("o", "p");
		p.send(s.createObjectMessage(object));

		MessageConsumer r = s.createConsumer(q);
		BytesMessage b = (BytesMessage) r.receive(WAIT);
		byte[] three = new byte[3];
		assertEquals(3, b.readBytes(three));
		assertArrayEquals(new byte[] {1, 2, 3}, three);
		assertEquals(42, b.readInt());
		StreamMessage st = (StreamMessage) r.receive(WAIT);
		assertEquals("s", st.readString());
		assertEquals(7L, st.readLong());
		MapMessage m = (MapMessage) r.receive(WAIT);
		assertEquals("v", m.getString("k"));
		assertEquals(5, m.getInt("n"));
		// The object body read back compares equal, by HashMap equality, to the map that was sent.
		assertEquals(object, ((ObjectMessage) r.receive(WAIT)).getObject());
	}

	@Test
	public void selectorPicksMatchingMessages() throws Exception {
		Connection c = connect();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("paint");
		MessageProducer p = s.createProducer(q);
		String[] colors = {"blue", "red", "green", "red"};
		for (int i = 0; i < colors.length; i++) {
			TextMessage m = s.createTextMessage(colors[i] + i);
			m.setStringProperty("color", colors[i]);
			p.send(m);
		}
		// Only red1 and red3 match; blue0 and green2 stay on the queue, unread by this consumer.
		MessageConsumer red = s.createConsumer(q, "color = 'red'");
		assertEquals("red1", text(red.receive(WAIT)));
		assertEquals("red3", text(red.receive(WAIT)));
		assertNull(red.receive(500));
		try {
			// An incomplete selector is refused when the consumer is created.
			s.createConsumer(q, "color = ");
			fail("a bad selector was taken");
		} catch (javax.jms.InvalidSelectorException e) {
		}
	}

	@Test
	public void recoverRedeliversUnacknowledgedMessages() throws Exception {
		Connection c = connect();
		c.start();
		// With CLIENT_ACKNOWLEDGE nothing is acknowledged until acknowledge() is called, so
		// recover redelivers both messages.
		Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		Queue q = s.createQueue("acks");
		sendTexts(s, q, new String[] {"one", "two"});
		MessageConsumer r = s.createConsumer(q);
		assertEquals("one", text(r.receive(WAIT)));
		assertEquals("two", text(r.receive(WAIT)));
		s.recover();
		Message first = r.receive(WAIT);
		assertEquals("one", text(first));
		assertTrue(first.getJMSRedelivered());
		assertEquals("two", text(r.receive(WAIT)));
		// In JMS client acknowledge mode this acknowledges every message the session has delivered
		// so far, so the second recover has nothing to redeliver.
		first.acknowledge();
		s.recover();
		assertNull(r.receive(500));
	}

	@Test
	public void receivedMessageIsSentOnAsABridgeDoes() throws Exception {
		Connection c = connect();
		c.start();
		Session auto = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session client = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		Queue src = auto.createQueue("srcq");
		Queue dst = auto.createQueue("dstq");
		sendTexts(auto, src, new String[] {"bridged"});
		MessageConsumer in = auto.createConsumer(src);
		// The received message goes out again unchanged, as a bridge forwards it.
		auto.createProducer(dst).send(in.receive(WAIT));
		in.close();
		MessageConsumer out = auto.createConsumer(dst);
		assertEquals("bridged", text(out.receive(WAIT)));

		sendTexts(auto, src, new String[] {"echoed"});
		Message echoed = client.createConsumer(src).receive(WAIT);
		client.createProducer(dst).send(echoed);
		// Before the acknowledge, the unacknowledged source copy and the forwarded copy are both
		// on disk, one file per queue.
		assertEquals(1, stored("srcq"));
		assertEquals(1, stored("dstq"));
		echoed.acknowledge();
		// Acknowledging removes only the source copy; the forwarded copy stays until out receives
		// it.
		assertEquals(0, stored("srcq"));
		assertEquals("echoed", text(out.receive(WAIT)));
	}

	/**
	 * Counts files in the persistent swap directory whose names begin with queue@, one per stored
	 * message as these tests use it.
	 */
	static int stored(String queue) {
		String[] files = new File("target/client-swap/pstmes").list();
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			count += files[i].startsWith(queue + "@") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void licenceCheckRefusesTheBrokersListener() throws Exception {
		final List logged = Collections.synchronizedList(new ArrayList());
		// Catches the rendered text of every root-logger event, so the test can look for the
		// I18N.182 key after the refused connection.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		};
		Logger.getRootLogger().addAppender(appender);
		try {
			// Same settings as the shared factory but on the broker's own port 21201.
			ConnectionFactoryImpl listener = new ConnectionFactoryImpl("jmp", "127.0.0.1", 21201, 0, -1, -1);
			try {
				listener.createConnection("tester", "secret").close();
				fail("the licence check let a client in");
			} catch (JMSException e) {
				assertNotNull(e.getMessage());
			}
			assertTrue(logged.toString(), logged.toString().indexOf("I18N.182") != -1);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
