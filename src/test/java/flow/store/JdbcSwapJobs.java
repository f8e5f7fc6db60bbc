/*
 * The JDBC swap tests shared by every database. A subclass calls startServer with its database
 * name and URL. startServer empties the message and durable subscription tables, then starts the
 * broker with that database's two configs. Tests put messages through the queue subsystem and
 * count rows by queue name directly over JDBC. They restart the queue and topic subsystems to see
 * what survives. url and server are static and set only by startServer, so every helper needs it
 * to have run first.
 */
package flow.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.cache.CacheItem;
import app.cache.SecuritySubsystem;
import app.queue.QueueSubsystem;
import app.queue.SwapQueue;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import app.topic.TopicManager;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;
import config.Config;
import jms.message.TextMessageImpl;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jms.DeliveryMode;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The jobs of the JDBC swap, run by a subclass per database against a broker started from
 * src/test/resources/jdbc-&lt;db&gt;.xml with the settings of jdbc-&lt;db&gt;-dbrmi.xml.
 */
public abstract class JdbcSwapJobs {
	/**
	 * The account used for the direct table checks. PASSWORD is also the plain value the store
	 * must hold once it has read the RMI config.
	 */
	static final String USER = "synchromq";
	static final String PASSWORD = "mqpass";
	static String url;
	static String server;

	/** Empties the tables a former run left, then starts the broker. */
	static void startServer(String db, String jdbcUrl) throws Exception {
		url = jdbcUrl;
		// For db "x" this gives server jdbcx, and queue jq1 is then stored as jq1@jdbcx.
		server = "jdbc" + db;
		Connection c = DriverManager.getConnection(url, USER, PASSWORD);
		try {
			String[] tables = {"ILINK_pmessages", "ILINK_npmessages", "ILINK_dursub"};
			for (int i = 0; i < tables.length; i++) {
				Statement s = c.createStatement();
				try {
					// A missing table throws and is skipped, so a run on a fresh database still
					// reaches the start.
					s.executeUpdate("delete from " + tables[i]);
				} catch (Exception noTableYet) {
				} finally {
					s.close();
				}
			}
		} finally {
			c.close();
		}
		// Set before start, so the store started with the broker takes this database's settings.
		SubsystemManager.getInstance().setRmiConfig("src/test/resources/jdbc-" + db + "-dbrmi.xml");
		TestServer.start("src/test/resources/jdbc-" + db + ".xml");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	static int rows(String sql, String value) throws Exception {
		Connection c = DriverManager.getConnection(url, USER, PASSWORD);
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			// A count query yields exactly one row.
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	static int messageRows(String table, String queue) throws Exception {
		// Stored queue names carry the server suffix after '@'.
		return rows("select count(*) from " + table + " where QUEUENAME = ?", queue + "@" + server);
	}

	static QueueSubsystem queues() {
		return (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
	}

	static void send(String queue, int deliveryMode, String text) throws Exception {
		ProducerSession session = queues().openSender(queue, null);
		ConsumerTransaction producer = session.createProducer();
		TextMessageImpl message = new TextMessageImpl();
		message.setJMSDeliveryMode(deliveryMode);
		message.setText(text);
		producer.send(message);
		producer.commit();
		session.close();
	}

	static String receive(String queue) throws Exception {
		ConsumerSession session = queues().openReceiver(queue, null, null);
		ProducerTransaction consumer = session.createConsumer(true);
		// Waits up to 5 s; null if the queue stays empty.
		TextMessage message = (TextMessage) consumer.receiveTimeout(5000);
		consumer.commit();
		session.close();
		return message == null ? null : message.getText();
	}

	/** Stops and starts the queue subsystem and the topic subsystem that keeps its store. */
	static void restart() throws Exception {
		SubsystemManager manager = SubsystemManager.getInstance();
		// Topic stops first and starts last, so it is never running while the queue subsystem
		// holding its store is down.
		manager.stopSubsystemByName("kernel$topic");
		manager.stopSubsystemByName("kernel$queue");
		manager.startSubsystemByName("kernel$queue");
		manager.startSubsystemByName("kernel$topic");
	}

	@Test
	public void persistentMessagesStayInTheTableAndAreReceivedAfterRestart() throws Exception {
		send("jq1", DeliveryMode.PERSISTENT, "one");
		send("jq1", DeliveryMode.PERSISTENT, "two");
		// Both persistent messages are rows before the restart; receiving them after it, in send
		// order, shows they were read back.
		assertEquals(2, messageRows("ILINK_pmessages", "jq1"));

		restart();

		assertEquals("one", receive("jq1"));
		assertEquals("two", receive("jq1"));
	}

	@Test
	public void receivedMessageRowIsDeleted() throws Exception {
		send("jq2", DeliveryMode.PERSISTENT, "gone");
		assertEquals(1, messageRows("ILINK_pmessages", "jq2"));
		assertEquals("gone", receive("jq2"));
		// A committed receive deletes the message's row.
		assertEquals(0, messageRows("ILINK_pmessages", "jq2"));
	}

	@Test
	public void durableSubscriptionIsSavedAndRestoredAtStart() throws Exception {
		SecuritySubsystem security = (SecuritySubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$security");
		CacheItem client = security.createItem("tester", "jms");
		// The subscription is found again by the name dsub together with this client.
		client.setLabel("jdbcclient");
		TopicManager topics = (TopicManager) SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
		String name = topics.subscribeDurable("dsub", topics.ensureTopicDestination(new TopicDestination("jt1")), null, false, client);
		// subscribeDurable returns the stored queue name, and exactly one row must exist for it.
		assertEquals(1, rows("select count(*) from ILINK_dursub where DURABLEQUEUENAME = ?", name));

		restart();

		// Looked up again after the restart instead of using the reference taken before it.
		topics = (TopicManager) SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
		assertEquals("jt1", topics.getDurableTopic("dsub", client));
	}

	@Test
	public void nonPersistentRowsAreClearedAtStart() throws Exception {
		// the cache holds one message a queue (queues#default#cachesize), the rest go to the table
		send("jq3", DeliveryMode.NON_PERSISTENT, "a");
		send("jq3", DeliveryMode.NON_PERSISTENT, "b");
		send("jq3", DeliveryMode.NON_PERSISTENT, "c");
		// 3 sent minus the 1 held in cache leaves 2 rows.
		assertEquals(2, messageRows("ILINK_npmessages", "jq3"));

		restart();

		// Non-persistent rows do not survive a restart of the queue subsystem.
		assertEquals(0, messageRows("ILINK_npmessages", "jq3"));
	}

	@Test
	public void encodedPasswordConnects() throws Exception {
		// the broker started above connected with the password decoded from dbrmi.xml
		String encoded = XmlConfig.getInstance(SubsystemManager.getInstance().getRmiConfig()).getPassword();
		// The config file keeps the password encoded, while the store's field must hold the plain
		// PASSWORD.
		assertEquals("bXFwYXNz", encoded);
		JdbcSwap2 store = (JdbcSwap2) ((SwapQueue) queues()).getStore();
		assertEquals(PASSWORD, store.password);
	}

	@Test
	public void settingsFromTheServerConfigWhenFlowdriverIsFalse() throws Exception {
		XmlConfig xml = XmlConfig.getInstance(SubsystemManager.getInstance().getRmiConfig());
		// With flowdriver false, JdbcSwap2 takes driver, URL, user and password from these Config
		// keys. The extra URL parameter shows which source it used.
		Config.setValue("queues#jdbc#flowdriver", "false");
		Config.setValue("queues#jdbc#driver", xml.getDriver());
		String configUrl = url + "?connectTimeout=5";
		Config.setValue("queues#jdbc#connectionurl", configUrl);
		Config.setValue("queues#jdbc#user", USER);
		Config.setValue("queues#jdbc#password", PASSWORD);
		try {
			JdbcSwap2 store = new JdbcSwap2();
			assertEquals(configUrl, store.url);
			// Any answer proves the connection works; no stored queue has this name.
			assertFalse(store.hasQueue("nosuch@" + server));
			store.shutdown();
		} finally {
			// Only flowdriver is removed; the other keys set above stay in Config.
			Config.removeKey("queues#jdbc#flowdriver");
		}
	}

	@Test
	public void wrongPasswordFailsTheStart() throws Exception {
		String rmiConfig = SubsystemManager.getInstance().getRmiConfig();
		// Points to a config with a wrong password, restored in finally so later stores start
		// normally.
		SubsystemManager.getInstance().setRmiConfig(rmiConfig.replace("-dbrmi.xml", "-wrongpass.xml"));
		try {
			new SwapQueue().start(new Config());
			fail("the queue subsystem started with a wrong password");
		} catch (ServiceException expected) {
			// The message starts with the SwapException class name, so the failure comes from the
			// store.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith(SwapException.class.getName()));
		} finally {
			SubsystemManager.getInstance().setRmiConfig(rmiConfig);
		}
	}
}
