/*
 * Starts a broker from a blocking-tcp configuration and drives its client service over loopback
 * sockets in the wire format. Each Wire connects to the test's own ServerSocket and builds the
 * broker side by hand: the connection, an entity with three properties, a ConnectionService
 * attached to the connection, registration in the subsystem's connection list, the worker pool and
 * a reading task. Requests go out as length-framed packets through PacketCodec, and replies come
 * back through readFrame, with reply() skipping keepalives. login must come before createSession,
 * and createSession before any request that names a session id. One test uses the JMS client API
 * against a ClientAcceptor on the next port, and another drives AsyncNetReader directly over NIO
 * channels.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.CacheKeyGenerator;
import app.cache.SecuritySubsystem;
import app.threadpool.ManagedPool;
import app.wire.ClientNameAckMessage;
import app.wire.ClientNameMessage;
import app.wire.ConsumerAckMessage;
import app.wire.ConsumerMessage;
import app.wire.HeartbeatRequest;
import app.wire.IdRequest;
import app.wire.IntValueMessage;
import app.wire.LabelReply;
import app.wire.LabelRequest;
import app.wire.NodeFactory;
import app.wire.OneWayMessage;
import app.wire.QueryRequest;
import app.wire.ReceiveAckMessage;
import app.wire.ReceiveMessage;
import app.wire.SerializedRequest;
import app.wire.SubscribeAckMessage;
import app.wire.SubscribeMessage;
import app.wire.TargetRequest;
import app.wire.TimedMessage;
import app.wire.TimedPayloadMessage;
import app.wire.VersionMessage;
import codec.Packet;
import codec.PacketCodec;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.ConnectionFactoryImpl;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import entity.Attribute2;
import entity.Entity;
import jms.message.TextMessageImpl;
import messaging.NoServiceException;
import messaging.Reply;
import net.config.TcpListenerConfig;
import net.melroro.BlockingConnectionTask;
import net.melroro.SocketChannelConnection;
import net.melroro.SocketConnection;

/**
 * The client service of the broker, tried from behind the licence check: the server side of an
 * accepted socket is given to a ConnectionService as service/Subsystem.deliver() does after the
 * check, and a raw socket speaks the wire format to it (blocking tcp mode).
 */
public class ConnectionServiceTest {
	/**
	 * The acceptor binds this port; the transacted-commit test takes PORT + 1 for its
	 * ClientAcceptor.
	 */
	static final int PORT = 21150;
	/**
	 * Fetched once the broker has started; tests read its demons, serviceEntity, connections and
	 * queue fields.
	 */
	static Subsystem jms;
	/**
	 * Shared by every Wire, with a backlog of 5 on loopback only; Wire connects before it accepts,
	 * so the pending connection waits in the backlog instead of blocking.
	 */
	static ServerSocket acceptor;

	@BeforeClass
	public static void startServer() throws Exception {
		// The swap directory is deleted and recreated before start so data left by an earlier run
		// is not picked up.
		TestServer.deleteTree(new File("target/net-swap-blocking"));
		new File("target/net-swap-blocking").mkdirs();
		TestServer.start("src/test/resources/net-blocking.xml");
		// The cast needs the subsystem under "kernel$jms" to be this package's Subsystem, whose
		// package-level fields the tests reach into.
		jms = (Subsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$jms");
		acceptor = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The test's acceptor is closed before the broker stops; neither step depends on the
		// other's result.
		acceptor.close();
		TestServer.stop();
	}

	/** A raw client socket and the broker side serving it. */
	static class Wire {
		Socket client;
		DataInputStream in;
		DataOutputStream out;
		SocketConnection server;
		ConnectionService service;

		Wire() throws Exception {
			client = new Socket("127.0.0.1", PORT);
			Socket accepted = acceptor.accept();
			in = new DataInputStream(client.getInputStream());
			out = new DataOutputStream(client.getOutputStream());
			// what the listener does with an accepted socket
			TcpListenerConfig demon = (TcpListenerConfig) jms.demons.get("main");
			server = new SocketConnection(accepted);
			server.setOwner(demon.getHandler());
			server.setHandler(demon);
			// what deliver() does after the licence check
			Entity entity = new Entity(server.toString(), server.toString());
			jms.serviceEntity.getChild("client_entity").addChild(entity);
			String[] names = {"started", "user", "login_time"};
			for (int i = 0; i < names.length; i++) {
				Attribute2 a = new Attribute2(names[i]);
				entity.addProperty(names[i], a);
				// Index 0, "started", is typed Boolean; "user" and "login_time" are typed String.
				a.setType(i == 0 ? Boolean.class : String.class);
			}
			service = new ConnectionService(entity, server);
			// Attaching the service lets the connection reach it, and the later add to
			// jms.connections is what aClosedConnectionCleansUpItsSessions expects to see undone
			// on close.
			server.setAttachment(service);
			jms.connections.add(server);
			// and the listener again: pool and reading task
			NetSubsystemBase network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
			// Without the pool registration and the reading task submitted next, nothing on the
			// broker side would read the client's requests.
			network.getWorkerPool().addConnection(server);
			ManagedPool threads = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
			threads.submit(new BlockingConnectionTask(server));
		}

		void send(Packet p) throws Exception {
			// Writes the length-prefixed frame that readFrame takes apart; the flush matters
			// because DataOutputStream could otherwise hold bytes back.
			PacketCodec.writePacket(out, p);
			out.flush();
		}

		/** Next packet from the broker, keepalives included; checks the frame length. */
		Packet readFrame() throws Exception {
			// A 5 s timeout makes a missing reply fail with a socket timeout instead of hanging
			// the test.
			client.setSoTimeout(5000);
			// A frame is a 4-byte length and then that many bytes, starting with a 4-byte packet
			// type and followed by the body.
			int len = in.readInt();
			byte[] frame = new byte[len];
			in.readFully(frame);
			DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
			// NodeFactory turns the type into an empty packet, which read() then fills from the
			// rest of the frame.
			Packet p = new NodeFactory().create(f.readInt());
			p.read(f);
			// If a body uses fewer bytes than the length announced, the bytes left over make this
			// assertion fail.
			assertEquals("frame length covers type and body exactly", 0, f.available());
			return p;
		}

		/** Next reply, skipping the broker's keepalives. */
		Reply reply() throws Exception {
			Packet p;
			do {
				p = readFrame();
			} while (p.getType() == 63);
			return (Reply) p;
		}

		Reply call(Packet p) throws Exception {
			send(p);
			return reply();
		}

		void login() throws Exception {
			// Version 2.0.0 is accepted, while 1.0.0 is refused in the framing test.
			assertTrue(call(new VersionMessage(2, 0, 0)).isDone());
			LabelReply key = (LabelReply) call(new LabelRequest("tester"));
			assertTrue(key.isDone());
			// Challenge and response: the broker's key payload is hashed with the password "pw",
			// and the result is sent back wrapped in a SerializedRequest.
			Reply r = call(new SerializedRequest(new CacheKeyGenerator().hashKey(key.getPayload(), "pw")));
			assertTrue("login", r.isDone());
		}

		int createSession() throws Exception {
			SubscribeAckMessage r = (SubscribeAckMessage) call(new SubscribeMessage(false, 1));
			assertTrue(r.isDone());
			// The reply's getAckMode value is what every test passes on as the session id.
			return r.getAckMode();
		}
	}

	@Test
	public void producerAndConsumerOnAQueueGetTheMessageBack() throws Exception {
		Wire w = new Wire();
		w.login();
		assertTrue(((ClientNameAckMessage) w.call(new ClientNameMessage("netq"))).isDone());
		int sid = w.createSession();
		QueueDestination queue = new QueueDestination("netq");

		// The int value of the reply is the producer id, and QueryRequest sends through it.
		IntValueMessage producer = (IntValueMessage) w.call(new TargetRequest(sid, queue));
		assertTrue(producer.isDone());
		TextMessageImpl m = new TextMessageImpl();
		m.setText("hello over the wire");
		m.setJMSDestination(queue);
		// The delivery mode, message id and timestamp are set by hand because no client session
		// stamps a message built this way.
		m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		m.setJMSMessageID("ID:net-1");
		m.setJMSTimestamp(System.currentTimeMillis());
		assertTrue(w.call(new QueryRequest(sid, producer.getValue(), m, true)).isDone());

		// A null selector takes every message; getCount on the reply is the consumer id that
		// TimedMessage uses.
		ConsumerAckMessage consumer = (ConsumerAckMessage) w.call(new ConsumerMessage(sid, queue, null));
		assertTrue(consumer.isDone());
		assertTrue(w.call(new HeartbeatRequest()).isDone());
		// Waits up to 3000 ms for the message just sent to the queue.
		TimedPayloadMessage got = (TimedPayloadMessage) w.call(new TimedMessage(sid, consumer.getCount(), false, 3000));
		assertTrue(got.isDone());
		assertNotNull(got.getPayload());
		assertEquals("hello over the wire", ((TextMessageImpl) got.getPayload()).getText());
		w.client.close();
	}

	@Test(timeout = 20000)
	public void requestForAnUnknownSessionGetsTheNoServiceReply() throws Exception {
		Wire w = new Wire();
		w.login();
		int sid = w.createSession();
		// The first IdRequest for the session succeeds; the second is not done because the session
		// is gone.
		assertTrue(w.call(new IdRequest(sid)).isDone());
		assertFalse(w.call(new IdRequest(sid)).isDone());
		// A request naming the removed session still gets its own reply type, IntValueMessage,
		// carrying a NoServiceException.
		Reply r = w.call(new TargetRequest(sid, new QueueDestination("netq")));
		assertTrue(r instanceof IntValueMessage);
		assertFalse(r.isDone());
		assertTrue(r.getException() instanceof NoServiceException);
		w.client.close();
	}

	@Test
	public void aCommitWhoseSendIsRefusedKeepsWhatItReceived() throws Exception {
		ClientAcceptor clients = new ClientAcceptor("main", PORT + 1);
		clients.start();
		Connection c = new ConnectionFactoryImpl("jmp", "127.0.0.1", PORT + 1, 0, -1, -1).createConnection("tester", "pw");
		// Reflection switches authEnabled on the security subsystem at runtime, so the grants
		// apply only around the commit.
		Field auth = SecuritySubsystem.class.getDeclaredField("authEnabled");
		auth.setAccessible(true);
		Object security = SubsystemManager.getInstance().getActiveSubsystem("kernel$security");
		try {
			c.start();
			Session plain = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Session tx = c.createSession(true, Session.SESSION_TRANSACTED);
			Queue q = plain.createQueue("jobs");
			// Sent from the non-transacted session, so the job is already on the queue before the
			// transacted consumer reads it.
			plain.createProducer(q).send(plain.createTextMessage("job"));
			MessageConsumer r = tx.createConsumer(q);
			assertEquals("job", ((TextMessage) r.receive(5000)).getText());
			// Inside the transaction this send is held until commit, which is when the grant check
			// refuses it.
			tx.createProducer(null).send(tx.createQueue("elsewhere"), tx.createTextMessage("result"));
			// with the grants in force, the tester may send to netq alone
			auth.set(security, Boolean.TRUE);
			try {
				tx.commit();
				fail("sent to a queue that is not granted");
			} catch (JMSException e) {
			}
			auth.set(security, Boolean.FALSE);
			tx.rollback();
			// After the refused commit and a rollback the job comes back, which shows the failed
			// commit did not acknowledge it.
			assertEquals("job", ((TextMessage) r.receive(5000)).getText());
			tx.commit();
		} finally {
			// Reset in finally so later tests run with authorisation off even when an assertion
			// here fails.
			auth.set(security, Boolean.FALSE);
			c.close();
			clients.close();
		}
	}

	@Test
	public void aRefusedConsumerGivesBackItsSlot() throws Exception {
		Wire w = new Wire();
		w.login();
		int sid = w.createSession();
		int before = w.service.subject.getPolicy().getConsumers();
		// The selector "color = " is incomplete, so the consumer is refused; an unchanged consumer
		// count shows its slot was given back.
		assertFalse(w.call(new ConsumerMessage(sid, new QueueDestination("netq"), "color = ")).isDone());
		assertEquals(before, w.service.subject.getPolicy().getConsumers());
		w.client.close();
	}

	/** Counts how often one was built from a stream. */
	static class Marker implements java.io.Serializable {
		/**
		 * Static, so it counts across every read in the test; the test requires it to stay 0.
		 */
		static int built;

		/**
		 * Runs only during deserialisation, so each increment means a Marker was built from a
		 * stream.
		 */
		private void readObject(java.io.ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			built++;
		}
	}

	static class MarkedException extends Exception {
		/**
		 * Serialising this exception also serialises a Marker, which tests whether classes nested
		 * inside an exception are refused.
		 */
		Marker marker = new Marker();
	}

	/** Writes one reply and reads it back into another. */
	static Reply reread(Reply written, Reply read) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Only the reply's own body is written, with no length or type prefix, so write and read
		// must match each other exactly.
		written.write(new DataOutputStream(buf));
		read.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
		return read;
	}

	@Test
	public void objectsOtherThanKeysAndExceptionsAreNotBuiltFromAPacket() throws Exception {
		// the login's key answered with another class: the broker drops the connection unbuilt
		Wire w = new Wire();
		assertTrue(w.call(new VersionMessage(2, 0, 0)).isDone());
		assertTrue(w.call(new LabelRequest("tester")).isDone());
		// A Marker goes where the hashed key belongs; the loop then polls for up to 50 × 100 ms =
		// 5 s for the broker to close the connection.
		w.send(new SerializedRequest(new Marker()));
		for (int i = 0; i < 50 && !w.server.isClosed(); i++)
			Thread.sleep(100);
		assertTrue(w.server.isClosed());
		// a client reading the login's challenge, and a reply's exception slot
		Reply failed = new Reply();
		failed.setException(new javax.jms.JMSException("refused"));
		failed.getException().initCause(new java.io.IOException("cause"));
		// An ordinary exception chain, a JMSException with an IOException cause, must still
		// round-trip.
		assertEquals("cause", reread(failed, new Reply()).getException().getCause().getMessage());
		LabelReply challenge = new LabelReply();
		challenge.setPayload(new Marker());
		try {
			reread(challenge, new LabelReply());
			fail("a challenge of another class was read");
		} catch (java.io.InvalidClassException e) {
		}
		Reply odd = new Reply();
		odd.setException(new MarkedException());
		try {
			reread(odd, new Reply());
			fail("an exception holding another class was read");
		} catch (java.io.InvalidClassException e) {
		}
		// Zero shows that neither the broker nor the two refused rereads constructed a Marker.
		assertEquals(0, Marker.built);
	}

	@Test
	public void aFrameLengthPastTheLargestBufferIsRefused() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		// Port 0 lets the OS pick a free port, so this test does not collide with PORT.
		server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
		AsyncNetReader reader = new AsyncNetReader(null, new SocketChannelConnection(server.accept()));
		// The big-endian bytes 7f ff ff ff make a length prefix of Integer.MAX_VALUE.
		client.write(ByteBuffer.wrap(new byte[] {0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff}));
		try {
			// One step must refuse the length with an IOException instead of trying to allocate a
			// buffer that large.
			reader.step();
			fail("a frame of " + Integer.MAX_VALUE + " bytes was taken");
		} catch (java.io.IOException e) {
		}
		client.close();
		server.close();
	}

	@Test
	public void packetsAreFramedByTheirLengthWhateverTheTcpSegments() throws Exception {
		Wire w = new Wire();
		// one request written in two pieces with a pause between them
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PacketCodec.writePacket(new DataOutputStream(buf), new VersionMessage(2, 0, 0));
		byte[] bytes = buf.toByteArray();
		// The first 6 bytes are the 4-byte length and half of the type, so the reader must wait
		// for the rest before it decodes anything.
		w.out.write(bytes, 0, 6);
		w.out.flush();
		Thread.sleep(200);
		w.out.write(bytes, 6, bytes.length - 6);
		w.out.flush();
		assertTrue(w.reply().isDone());
		// two requests in one write give two replies, in order
		buf.reset();
		DataOutputStream two = new DataOutputStream(buf);
		PacketCodec.writePacket(two, new VersionMessage(1, 0, 0));
		PacketCodec.writePacket(two, new VersionMessage(2, 0, 0));
		w.out.write(buf.toByteArray());
		w.out.flush();
		// Version 1.0.0 is refused and 2.0.0 accepted, so the two results also prove the replies
		// keep request order.
		assertFalse(w.reply().isDone());
		assertTrue(w.reply().isDone());
		w.client.close();
	}

	@Test
	public void keepalivesOfType63AreIgnoredAndSentByTheBroker() throws Exception {
		Wire w = new Wire();
		// Keepalives get no reply, so if either produced one, the version check below would read
		// the wrong reply.
		w.send(new OneWayMessage());
		w.send(new OneWayMessage());
		// no reply to the keepalives: the next reply is the version check's
		assertTrue(w.call(new VersionMessage(2, 0, 0)).isDone());
		assertFalse(w.server.isClosed());
		// the demon's ping interval is 300 ms: the broker's own keepalive arrives
		assertEquals(63, w.readFrame().getType());
		w.client.close();
	}

	@Test
	public void aClosedConnectionCleansUpItsSessions() throws Exception {
		Wire w = new Wire();
		w.login();
		w.createSession();
		w.createSession();
		List sessions = new ArrayList();
		// Handler index 0 is skipped; the two sessions created above occupy indexes from 1 upward.
		for (int i = 1; i < w.service.sessions.getHandlerCount(); i++)
			sessions.add(w.service.sessions.getHandler(i));
		assertEquals(2, sessions.size());
		// The reply text is the name of a temporary queue, which must stop running once the
		// connection closes.
		String temp = ((ReceiveAckMessage) w.call(new ReceiveMessage())).getText();
		assertTrue(jms.queue.isRunning(temp));

		w.client.close();
		// Closing the client socket is the only trigger; the loop polls for up to 5 s for the
		// service to notice.
		for (int i = 0; i < 50 && !w.service.isClosed(); i++)
			Thread.sleep(100);
		assertTrue(w.service.isClosed());
		for (int i = 0; i < sessions.size(); i++)
			assertTrue(((SessionService) sessions.get(i)).isClosed());
		assertNull(w.service.sessions.getHandler(1));
		assertFalse(jms.connections.contains(w.server));
		assertFalse(jms.queue.isRunning(temp));
	}
}
