/*
 * Sets up one JMS connection for the whole class: a producer on the naming topic and a consumer on
 * a temporary queue. ask() puts that queue in JMSReplyTo, so every reply arrives on it. The tests
 * run lookups, binds and unbinds through this connection. Where the service sends no reply, the
 * wait ends at its timeout and gives null. All state is static and shared, so a name bound in one
 * test stays bound for the others unless it is unbound.
 */
package com.garridex.synchroflow.synchromq.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.ConnectionFactoryImpl;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;

import java.io.File;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import request.BindRequest;
import request.LookupRequest;
import request.ObjectRequest;
import request.UnbindRequest;
import service.ClientAcceptor;
import util.NameValidator;

/**
 * Naming requests from a client over topic internal.naming, against a broker started from
 * naming-server.xml. The broker's listener (21300) refuses clients at the licence check; the
 * client connects to a test acceptor (21301) that hands the socket over as deliver() does after
 * that check.
 */
public class NamingSubsystemTest {
	/**
	 * Wait for a reply that is expected to come.
	 */
	static final long WAIT = 5000;
	/**
	 * Wait where no reply is expected; each such case takes this long.
	 */
	static final long NO_REPLY_WAIT = 1500;
	static ClientAcceptor acceptor;
	static Connection connection;
	static Session session;
	static TemporaryQueue replies;
	static MessageProducer requests;
	static MessageConsumer answers;

	@BeforeClass
	public static void startBroker() throws Exception {
		File swap = new File("target/naming-swap");
		TestServer.deleteTree(swap);
		// Recreated empty, so the broker starts without data from a former run.
		swap.mkdirs();
		TestServer.start("src/test/resources/naming-server.xml");
		acceptor = new ClientAcceptor("main", 21301);
		acceptor.start();
		// Connects to the test acceptor's port, not the broker's listener.
		connection = new ConnectionFactoryImpl("jmp", "127.0.0.1", 21301, 0, -1, -1).createConnection("tester", "secret");
		// Without start() the consumer would receive nothing.
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		replies = session.createTemporaryQueue();
		requests = session.createProducer(session.createTopic("internal.naming"));
		answers = session.createConsumer(replies);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		connection.close();
		acceptor.close();
		TestServer.stop();
	}

	/** Publishes the request with the temporary queue as JMSReplyTo; returns the reply or null. */
	static Message ask(ObjectRequest request, long wait) throws Exception {
		ObjectMessage message = session.createObjectMessage(request);
		message.setJMSReplyTo(replies);
		requests.send(message);
		// Null when nothing arrives within wait milliseconds.
		return answers.receive(wait);
	}

	static Serializable lookup(String name, long wait) throws Exception {
		ObjectMessage reply = (ObjectMessage) ask(new LookupRequest(name), wait);
		// A lookup reply is an ObjectMessage holding the factory or destination; no reply gives
		// null.
		return reply == null ? null : reply.getObject();
	}

	static String queueName(Serializable destination) throws Exception {
		return ((QueueDestination) destination).getQueueName();
	}

	@Test
	public void lookupReturnsListenerFactoryQueueAndAlias() throws Exception {
		assertTrue(lookup("main@nsrv", WAIT) instanceof ConnectionFactoryImpl);
		assertEquals("nq1@nsrv", queueName(lookup("nq1@nsrv", WAIT)));
		// orders is an alias, so it resolves to the same queue as nq1@nsrv.
		assertEquals("nq1@nsrv", queueName(lookup("orders", WAIT)));
	}

	@Test
	public void bindAndUnbindTakeEffectOnTheNextLookup() throws Exception {
		TemporaryQueue mine = session.createTemporaryQueue();
		TextMessage bound = (TextMessage) ask(new BindRequest("mytemp", (QueueDestination) mine), WAIT);
		// A successful bind replies with a TextMessage that has no text; a refused bind carries
		// the error instead.
		assertNull(bound.getText());
		assertEquals(mine.getQueueName(), queueName(lookup("mytemp", WAIT)));

		// no reply to an unbind; the next lookup finds nothing
		requests.send(session.createObjectMessage(new UnbindRequest("mytemp")));
		// The unbind was sent without JMSReplyTo, so nothing waits for it. The lookup then waits
		// the full NO_REPLY_WAIT and gets null.
		assertNull(lookup("mytemp", NO_REPLY_WAIT));
	}

	@Test
	public void bindOfATakenNameRepliesTheError() throws Exception {
		TextMessage refused = (TextMessage) ask(new BindRequest("orders", new QueueDestination("other@nsrv")), WAIT);
		// The error text quotes the taken name, and the alias still resolves to its first queue.
		assertTrue(refused.getText(), refused.getText().indexOf("'orders'") != -1);
		assertEquals("nq1@nsrv", queueName(lookup("orders", WAIT)));
	}

	@Test
	public void unknownNameGetsNoReplyAndTheWaitEndsAtItsTimeout() throws Exception {
		long start = System.currentTimeMillis();
		assertNull(lookup("nosuch@nsrv", NO_REPLY_WAIT));
		// Proves that the null came from the timeout and not from an early empty answer.
		assertTrue(System.currentTimeMillis() - start >= NO_REPLY_WAIT);
	}

	@Test
	public void invalidStaticQueueNameIsRefused() throws Exception {
		assertEquals("sq1@nsrv", queueName(lookup("sq1@nsrv", WAIT)));
		// A name the validator refuses is not served by lookup. The checks below confirm that the
		// validator refuses bad*q and accepts nsrv.
		assertNull(lookup("bad*q@nsrv", NO_REPLY_WAIT));
		try {
			NameValidator.checkQueueName("bad*q");
			fail("bad*q passed");
		} catch (Exception expected) {
		}
		NameValidator.checkServerName("nsrv");
	}

	@Test
	public void aMessageThatIsNoRequestLeavesLookupsAnswered() throws Exception {
		// A text message and an object message that is not a request are both dropped, and the
		// service still answers the next lookup.
		requests.send(session.createTextMessage("not a request"));
		requests.send(session.createObjectMessage("not a request either"));
		assertTrue(lookup("main@nsrv", WAIT) instanceof ConnectionFactoryImpl);
	}
}
