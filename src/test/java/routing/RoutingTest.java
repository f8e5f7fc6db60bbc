/*
 * Tests routing between broker A in this JVM and broker B in a child JVM started by startPeer. The
 * tests talk to B over its stdin and stdout: peer() writes one command line and waits up to 60 s
 * for B's next PEER line. connect() opens a socket to the host and port taken from a connector
 * config's getName and getWeight, then passes it to RoutingHandover with that config. awaitRoute
 * polls getRouteEntry until a route appears or goes away. Tests run in name order because later
 * ones rely on earlier state: test2 connects to B, test5 kills and restarts it, and test7 needs
 * the route again.
 */
package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.queue.DeliveryException;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import app.topic.TopicManager;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import jms.message.ObjectMessageImpl;
import jms.message.TextMessageImpl;

import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;
import net.melroro.SocketChannelConnection;
import net.melroro.SocketConnection;

import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two brokers on 127.0.0.1: A (routa) in this JVM, B (routb) in a child JVM (RoutingPeer).
 * Routing connections begin behind the licence check (see RoutingHandover): A's side is a socket
 * to B's demon port handed over with A's connector config, B's side the accepted socket handed
 * over with B's demon config.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoutingTest
{
	static final int B_PORT = 21410;
	static Process peer;
	/**
	 * Filled by startPeer's drain thread with B's PEER lines; replaced each time B is started.
	 */
	static LinkedBlockingQueue peerLines;
	static PrintWriter peerIn;
	static RoutingSubsystem routing;
	static QueueSubsystem queue;

	@BeforeClass
	public static void startBrokers() throws Exception
	{
		TestServer.deleteTree(new File("target/routing-a"));
		TestServer.deleteTree(new File("target/routing-b"));
		new File("target/routing-a").mkdirs();
		new File("target/routing-b").mkdirs();
		startPeer();
		TestServer.start("src/test/resources/routing-a.xml");
		// Looked up once; these static fields serve every test.
		routing=RoutingHandover.routing();
		queue=(QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
	}

	@AfterClass
	public static void stopBrokers() throws Exception
	{
		if(peer!=null) peer.destroy();
		TestServer.stop();
	}

	/**
	 * The licence check stays in force: the routing listener closes what it accepts.
	 */
	@Test
	public void test0ListenerRefusesConnection() throws Exception
	{
		// 21412 is A's routing listener; a read of -1 shows it closed the socket right after
		// accepting it.
		Socket socket=new Socket("127.0.0.1",21412);
		socket.setSoTimeout(10000);
		assertEquals(-1,socket.getInputStream().read());
		socket.close();
		// No routing connection stays registered for the refused socket.
		assertEquals(0,routing.connections.size());
	}

	@Test
	public void test1WrongPasswordIsRefused() throws Exception
	{
		// The connection made through connector bad must close within about 10 s and leave no
		// route on either side.
		RoutingConnection connection=connect("bad");
		for(int i=0;i<100 && !connection.isClosed();i++) Thread.sleep(100);
		assertTrue(connection.isClosed());
		assertNull(routing.getRouteEntry("routb"));
		assertEquals("PEER ROUTES",peer("routes"));
	}

	@Test
	public void test2QueueMessageCrossesToB() throws Exception
	{
		connect("b");
		// Once the handshake is done, A has an entry for routb and B reports routa.
		awaitRoute("routb",true);
		assertEquals("PEER ROUTES routa",peer("routes"));
		send("q@routb","hello");
		// B must get the message from its local queue q within 10 s.
		assertEquals("PEER GOT hello",peer("receive q 10000"));
	}

	@Test
	public void test3MessageNoRouteReachesGoesToUnroutable() throws Exception
	{
		// routc has no route, so the message ends up on A's unroutable queue with a reason
		// property.
		send("q@routc","lost");
		// other traffic for routc (topic advisories) lands there too: look for the sent message
		ConsumerSession receiver=queue.openReceiver(RoutingSubsystem.unroutableQueueName,null,null);
		Message found=null;
		long end=System.currentTimeMillis()+10000;
		while(found==null && System.currentTimeMillis()<end)
		{
			// Each pass commits what it took, so messages that are not the one sought are removed
			// and do not hold up the search.
			ProducerTransaction consumer=receiver.createConsumer(false);
			Message message=null;
			try {
				// receiveTimeout throws DeliveryException when nothing arrives within 1 s; the
				// loop then tries again until 10 s are up.
				message=consumer.receiveTimeout(1000);
			}
			catch(DeliveryException timedOut) {
			}
			consumer.commit();
			if(message instanceof TextMessage && "lost".equals(((TextMessage)message).getText())) found=message;
		}
		receiver.close();
		assertNotNull(found);
		assertEquals("no route to routc",found.getStringProperty("JMS_ILINK_UR_REASON"));
	}

	@Test
	public void test4TopicMessageCrossesToSubscriberOnB() throws Exception
	{
		String subscriber=peer("subscribe news");
		assertTrue(subscriber,subscriber.startsWith("PEER SUBSCRIBED "));
		// B answers with the name of the queue behind its subscription, which the receive commands
		// below read.
		String queueName=subscriber.substring("PEER SUBSCRIBED ".length());
		// B's subscription reaches A as an advisory over the route; until A has it, a message
		// published on A has no subscriber on B
		TopicManager topic=(TopicManager)SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
		String received=null;
		// Publishes again each round, up to ten times with a 1 s receive on B, because early
		// publishes may come before A knows of B's subscriber.
		for(int i=0;i<10 && !"PEER GOT news 1".equals(received);i++)
		{
			// The message is sent through the queue that stands behind the topic on A.
			TopicDestination destination=topic.ensureTopicDestination(new TopicDestination("news"));
			TextMessageImpl message=new TextMessageImpl();
			message.setText("news 1");
			message.setJMSDestination(destination);
			ProducerSession sender=queue.openSender(destination.getQueueName(),null);
			ConsumerTransaction producer=sender.createProducer();
			producer.send(message);
			producer.commit();
			sender.close();
			received=peer("receive "+queueName+" 1000");
		}
		assertEquals("PEER GOT news 1",received);
	}

	@Test
	public void test5RetriesAndRoutesAgainWhenBIsBack() throws Exception
	{
		// Kills B and waits for the process to end, so A loses its route to routb.
		peer.destroy();
		peer.waitFor();
		awaitRoute("routb",false);
		// B is away: A's connector b knocks on B's port every retryinterval (2000 ms); A's licence
		// check then refuses the connection it made.
		ServerSocket standIn=new ServerSocket(B_PORT,50,InetAddress.getByName("127.0.0.1"));
		standIn.setSoTimeout(10000);
		standIn.accept().close();
		long first=System.currentTimeMillis();
		standIn.accept().close();
		long interval=System.currentTimeMillis()-first;
		standIn.close();
		assertTrue("retry after "+interval+" ms",interval>=1500 && interval<=4000);
		// After B is back, the route is made by hand again, because A's own retry connections are
		// refused by the licence check.
		startPeer();
		connect("b");
		awaitRoute("routb",true);
		send("q@routb","again");
		assertEquals("PEER GOT again",peer("receive q 10000"));
	}

	/**
	 * routing#algorithm: shortest takes the connection with the fewest hops, roundrobin takes
	 * them in turn; closed connections are skipped. A dynamic entry is empty without connections,
	 * a manual one never.
	 */
	@Test
	public void test6AlgorithmChoosesConnection() throws Exception
	{
		// This configuration uses shortest, not roundrobin.
		assertTrue(!routing.roundRobin);
		// Three connections on the accepting side of socket pairs on port 21411; none does a
		// handshake, they only serve as targets for choose.
		ServerSocket server=new ServerSocket(21411,5,InetAddress.getByName("127.0.0.1"));
		RoutingConnection near=accepted(server);
		RoutingConnection far=accepted(server);
		RoutingConnection other=accepted(server);
		server.close();

		RouteEntry shortest=new RouteEntry(routing,"routx",false,routing.roundRobin);
		shortest.attach(far,3);
		shortest.attach(near,1);
		// Shortest picks near, with 1 hop, over far, with 3, on every call until near is closed.
		assertSame(near,shortest.choose(new HashSet()));
		assertSame(near,shortest.choose(new HashSet()));
		near.close();
		assertSame(far,shortest.choose(new HashSet()));
		shortest.detachAll(far);
		shortest.detachAll(near);
		// With the third argument false, the entry counts as empty once both connections are
		// detached; with true, below, it does not.
		assertTrue(shortest.isEmpty());
		shortest.close();

		RouteEntry turns=new RouteEntry(routing,"routy",true,true);
		turns.attach(far,3);
		turns.attach(other,1);
		// Round robin takes the connections in attach order, whatever their hops: far, other, far.
		assertSame(far,turns.choose(new HashSet()));
		assertSame(other,turns.choose(new HashSet()));
		assertSame(far,turns.choose(new HashSet()));
		turns.detachAll(far);
		turns.detachAll(other);
		assertTrue(!turns.isEmpty());
		turns.close();
		far.close();
		other.close();
	}

	/**
	 * An add-route update whose previous hop is no longer connected is skipped, and the updates
	 * after it are still handled.
	 */
	@Test
	public void test7UpdateFromAGoneHopKeepsRouteUpdates() throws Exception
	{
		awaitRoute("routb",true);
		// A route to routz through the unconnected hop ghost; it must be dropped, and the update
		// for routw through routb sent after it must still be applied.
		RouteInfo stale=new RouteInfo("routz",0);
		stale.appendHop("ghost");
		sendRoute(stale);
		RouteInfo live=new RouteInfo("routw",0);
		live.appendHop("routb");
		sendRoute(live);
		awaitRoute("routw",true);
		// Checked only after routw has appeared, so the update for routz has surely been handled
		// by then.
		assertNull(routing.getRouteEntry("routz"));
	}

	@Test
	public void test8FrameLengthPastTheLargestBufferIsRefused() throws Exception
	{
		ServerSocketChannel server=ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress("127.0.0.1",0));
		SocketChannel client=SocketChannel.open(server.socket().getLocalSocketAddress());
		AsyncNetReader reader=new AsyncNetReader(null,new SocketChannelConnection(server.accept()));
		// A four-byte length of Integer.MAX_VALUE; the reader must refuse it with an IOException
		// on the first step.
		client.write(ByteBuffer.wrap(new byte[]{0x7f,(byte)0xff,(byte)0xff,(byte)0xff}));
		try
		{
			reader.step();
			fail("a frame of "+Integer.MAX_VALUE+" bytes was taken");
		}
		catch(IOException e)
		{
		}
		client.close();
		server.close();
	}

	static void sendRoute(RouteInfo route) throws Exception
	{
		// Route updates travel as ObjectMessages on routing.routeQueueName in A's queue subsystem,
		// committed one at a time.
		ObjectMessageImpl message=new ObjectMessageImpl();
		message.setObject(route);
		message.setJMSDestination(new QueueDestination(routing.routeQueueName));
		ProducerSession sender=queue.openSender(routing.routeQueueName,null);
		ConsumerTransaction producer=sender.createProducer();
		producer.send(message);
		producer.commit();
		sender.close();
	}

	/**
	 * A routing connection on the accepting side of a socket pair; nothing reads it.
	 */
	static RoutingConnection accepted(ServerSocket server) throws Exception
	{
		// The client socket is left open, so the accepted side stays connected.
		new Socket("127.0.0.1",server.getLocalPort());
		SocketConnection connection=new SocketConnection(server.accept());
		connection.setHandler(new TcpListenerConfig(server.getInetAddress(),server.getLocalPort(),routing,0,
			routing.normalSocketFactoryName,null));
		// Built directly, with no handshake, from the route manager and A's message id generator.
		return new RoutingConnection(RoutingSubsystem.getRouteManager(),null,routing.messageIdGenerator,connection);
	}

	static RoutingConnection connect(String connector) throws Exception
	{
		NamedListenerConfig config=(NamedListenerConfig)routing.connectorMap.get(connector);
		return RoutingHandover.handOver(new Socket(config.getName(),config.getWeight()),config);
	}

	static void awaitRoute(String server, boolean present) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, about 10 s in all, then asserts the final state.
		for(int i=0;i<100 && (routing.getRouteEntry(server)!=null)!=present;i++) Thread.sleep(100);
		assertEquals(present,routing.getRouteEntry(server)!=null);
	}

	static void send(String queueName, String text) throws Exception
	{
		// A name like q@routb sends to queue q on server routb; each call commits a one-message
		// transaction.
		TextMessageImpl message=new TextMessageImpl();
		message.setText(text);
		message.setJMSDestination(new QueueDestination(queueName));
		ProducerSession sender=queue.openSender(queueName,null);
		ConsumerTransaction producer=sender.createProducer();
		producer.send(message);
		producer.commit();
		sender.close();
	}

	static void startPeer() throws Exception
	{
		// B runs in a new JVM with this JVM's java binary and class path, given routing-b.xml and
		// r1.
		ProcessBuilder builder=new ProcessBuilder(
			new String[]{System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
				"-cp",System.getProperty("java.class.path"),RoutingPeer.class.getName(),
				"src/test/resources/routing-b.xml","r1"});
		// stderr is merged into stdout, so a single drain thread empties both.
		builder.redirectErrorStream(true);
		peer=builder.start();
		final BufferedReader out=new BufferedReader(new InputStreamReader(peer.getInputStream()));
		final LinkedBlockingQueue lines=new LinkedBlockingQueue();
		peerLines=lines;
		// B's output is drained all the time, so B never blocks on a full pipe
		Thread drain=new Thread()
		{
			public void run()
			{
				try {
					String line;
					while((line=out.readLine())!=null)
					{
						// Only lines beginning with PEER answer commands; every other line is
						// echoed with a B: prefix.
						if(line.startsWith("PEER ")) lines.add(line);
						else System.out.println("B: "+line);
					}
				}
				catch(Exception ex) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		peerIn=new PrintWriter(peer.getOutputStream(),true);
		// B must report PEER READY before the tests go on.
		assertEquals("PEER READY",readPeer());
	}

	static String peer(String command) throws Exception
	{
		peerIn.println(command);
		return readPeer();
	}

	static String readPeer() throws Exception
	{
		// poll returns null after 60 s, so a silent B fails the caller's assertion instead of
		// hanging the test.
		return (String)peerLines.poll(60,TimeUnit.SECONDS);
	}

}
