/*
 * Starts the kernel server once and drives its management service through the queue
 * Constants.ILINK_MGR_Q. request() posts a protocol object with kernelreply as the reply queue and
 * returns the text of the answer. The tests check four things. Adds and property changes must
 * reach the security subsystem and Config. A lease holder must get entity change events on its own
 * queue. A bad value or a veto must leave the old value. A stray message must not stop the
 * service. All tests share one server, so groups added and listeners registered stay in place for
 * later tests.
 */
package entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.SecuritySubsystem;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.KernelServer;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;

import config.Config;
import jms.message.ObjectMessageImpl;
import jms.message.TextMessageImpl;
import protocol.AddEntityRequest;
import protocol.Constants;
import protocol.SetPropertyRequest;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

public class ManagerSubsystemTest {
	static QueueSubsystem queues;
	static SecuritySubsystem security;

	@BeforeClass
	public static void startServer() throws Exception {
		SubsystemManager manager = KernelServer.start();
		queues = (QueueSubsystem) manager.getActiveSubsystem("kernel$queue");
		security = (SecuritySubsystem) manager.getActiveSubsystem("kernel$security");
		// Created once; request() names it as JMSReplyTo and reads answers from it.
		queues.createQueue("kernelreply", null);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/** sends a protocol message to the management queue and returns the text of the reply */
	static String request(Serializable protocolMessage) throws Exception {
		ProducerSession sender = queues.openSender(Constants.ILINK_MGR_Q, null);
		ConsumerTransaction producer = sender.createProducer();
		ObjectMessageImpl msg = new ObjectMessageImpl();
		msg.setObject(protocolMessage);
		msg.setJMSReplyTo(new QueueDestination("kernelreply"));
		producer.send(msg);
		producer.commit();
		sender.close();

		ConsumerSession receiver = queues.openReceiver("kernelreply", null, null);
		ProducerTransaction consumer = receiver.createConsumer(true);
		// Waits up to 10 s; null if no answer came.
		Message reply = consumer.receiveTimeout(10000);
		consumer.commit();
		receiver.close();
		// Answers are text messages: "ok" on success, an error text otherwise.
		return reply == null ? null : ((TextMessageImpl) reply).getText();
	}

	@Test
	public void managementRequestsAddAGroupAndSetAProperty() throws Exception {
		Properties group = new Properties();
		group.setProperty(Constants.GROUP, "operators");
		assertEquals("ok", request(new AddEntityRequest(Constants.TYPE_11, group)));
		// A group add reaches both the security subsystem and the config tree under auth#groups.
		assertTrue(security.hasUserGroup("operators"));
		assertTrue(Config.exists("auth#groups#operators"));

		assertEquals("ok", request(new SetPropertyRequest(Constants.TYPE_10, "auth#enabled", "false")));
		assertEquals("false", Config.getString("auth#enabled", null));
		// With auth#enabled now false, this check for an unknown user must not throw.
		security.checkLoginHost("nobody", "127.0.0.1");
	}

	@Test
	public void aLeaseHolderIsSentEntityAdditionsAndPropertyChanges() throws Exception {
		queues.createQueue("kernellease", null);
		ProducerSession sender = queues.openSender(Constants.ILINK_MGR_Q, null);
		ConsumerTransaction producer = sender.createProducer();
		ObjectMessageImpl msg = new ObjectMessageImpl();
		// Marked as a lease request by this property, unlike request(), which sends a bare
		// protocol object.
		msg.setStringProperty(Constants.MGR_MSG_TYPE, Constants.LEASE_REQUEST);
		// The lease names kernellease, where the updates are read below.
		msg.setObject(new Lease(new QueueDestination("kernellease"), true));
		producer.send(msg);
		producer.commit();
		sender.close();

		Entity env = RootEntityHolder.getRoot().getChild("server_enviroment_entity");
		// Waits up to 5 s for a listener on the root entity; the changes are made only after one
		// appears.
		long end = System.currentTimeMillis() + 5000;
		// the lease starts the update timers, which register the manager on the tree
		while (RootEntityHolder.getRoot().entityListeners == null
				|| RootEntityHolder.getRoot().entityListeners.isEmpty()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		env.getProperty("os").setValue("leased-os");
		env.addChild(new Entity("leasechild"));

		ConsumerSession receiver = queues.openReceiver("kernellease", null, null);
		ProducerTransaction consumer = receiver.createConsumer(true);
		boolean property = false, added = false;
		// Reads batches until both events are seen, or until 5 s pass with no batch. Each batch is
		// an array of EntityChangeEvent.
		while (!(property && added)) {
			Message update = consumer.receiveTimeout(5000);
			if (update == null)
				break;
			EntityChangeEvent[] events = (EntityChangeEvent[]) ((ObjectMessageImpl) update).getObject();
			for (int i = 0; i < events.length; i++) {
				// Or-assigned, so an event found in an earlier batch still counts.
				property |= events[i].getType() == EntityChangeEvent.PROPERTY_CHANGE
						&& events[i].getEntityName().equals("os") && "leased-os".equals(events[i].getValue());
				added |= events[i].getType() == EntityChangeEvent.ENTITY_ADD
						&& events[i].getEntityName().equals("leasechild");
			}
		}
		consumer.commit();
		receiver.close();
		assertTrue(property);
		assertTrue(added);
	}

	@Test
	public void aNonBooleanAuthSettingIsRefused() throws Exception {
		String before = Config.getString("auth#enabled", null);
		assertEquals("The value must be a boolean value(true or false)",
				request(new SetPropertyRequest(Constants.TYPE_10, "auth#enabled", "maybe")));
		assertEquals(before, Config.getString("auth#enabled", null));
	}

	@Test
	public void aVetoedPropertyKeepsItsValue() throws Exception {
		Attribute2 serverName = RootEntityHolder.getRoot().getChild("server_enviroment_entity")
				.getProperty("server_name");
		// Never removed, so server_name stays fixed for any later test.
		serverName.addChangeVetoListener(new ChangeVetoListener() {
			public void vetoChange(Attribute2 attr, Object oldVal, Object newVal) throws VetoException {
				throw new VetoException(attr.getName() + " is fixed");
			}
		});
		try {
			serverName.setValue("other");
			fail("the veto was ignored");
		} catch (VetoException expected) {
		}
		// The value from before the veto is kept.
		assertEquals("kernelsrv", serverName.getValue());
	}

	@Test
	public void aMessageThatIsNoRequestLeavesTheQueueServed() throws Exception {
		ProducerSession sender = queues.openSender(Constants.ILINK_MGR_Q, null);
		ConsumerTransaction producer = sender.createProducer();
		TextMessageImpl text = new TextMessageImpl();
		text.setText("hello");
		producer.send(text);
		ObjectMessageImpl notProtocol = new ObjectMessageImpl();
		notProtocol.setObject("hello");
		// Neither the text message nor the object holding a plain String is a protocol request;
		// both go in one commit.
		producer.send(notProtocol);
		producer.commit();
		sender.close();

		Properties group = new Properties();
		group.setProperty(Constants.GROUP, "auditors");
		// If a stray message had stopped the service, this request would get no answer and return
		// null.
		assertEquals("ok", request(new AddEntityRequest(Constants.TYPE_11, group)));
	}
}
