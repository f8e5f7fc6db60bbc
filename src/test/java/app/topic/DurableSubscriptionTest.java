package app.topic;

import static app.topic.TopicFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import app.cache.CacheItem;
import app.cache.SecuritySubsystem;
import expr.Selector2;
import expr.SelectorImpl;

/**
 * Durable subscriptions of a server started from topic-durable.xml: kept while the subscriber is
 * away, restored when the server restarts on the same swap directory, gone after unsubscribe.
 */
public class DurableSubscriptionTest {

	static final String CONFIG = "src/test/resources/topic-durable.xml";

	@BeforeClass
	public static void startServer() throws Exception {
		// Cleared so no durable subscription from an earlier run is restored.
		TestServer.deleteTree(new File("target/topic-swap-durable"));
		TestServer.start(CONFIG);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/** The client's security item, labelled with its client id as ConnectionService does. */
	static CacheItem client(String clientId) {
		SecuritySubsystem security = (SecuritySubsystem) SubsystemManager.getInstance()
				.getActiveSubsystem("kernel$security");
		CacheItem item = security.createItem("anonymous", "test");
		// The label is the client id that, together with the name, keys the subscription.
		item.setLabel(clientId);
		return item;
	}

	/** Subscribes (or comes back) as ConsumerProxyManager.createTopicConsumer does; returns the queue. */
	static String durable(String name, String topic, Selector2 selector, CacheItem client) throws Exception {
		TopicDestination d = topics().ensureTopicDestination(new TopicDestination(topic));
		// Returns the queue of the subscription, the same one when the subscriber comes back
		// unchanged.
		return topics().subscribeDurable(name, d, selector, false, client);
	}

	@Test
	public void awaySubscriberGetsWhatWasPublishedAlsoAfterRestart() throws Exception {
		String queue = durable("sub1", "news.sport", null, client("c1@dtest"));
		publish("news.sport", "m1");
		assertEquals("m1", receiveAll(queue, 1000));

		// away: nobody reads the queue
		publish("news.sport", "m2");
		// Coming back with the same name, topic, selector and client gives the same queue with m2
		// kept.
		assertEquals(queue, durable("sub1", "news.sport", null, client("c1@dtest")));
		assertEquals("m2", receiveAll(queue, 1000));

		publish("news.sport", "m3");
		// Restarted without clearing the directory, so the subscription and m3 must be restored.
		TestServer.stop();
		TestServer.start(CONFIG);
		// The subscription is known again before the subscriber returns.
		assertEquals("news.sport", topics().getDurableTopic("sub1", client("c1@dtest")));
		publish("news.sport", "m4");
		assertEquals(queue, durable("sub1", "news.sport", null, client("c1@dtest")));
		assertEquals("m3,m4", receiveAll(queue, 1000));

		topics().unsubscribeDurable("sub1", client("c1@dtest"));
		// Unsubscribing removes the queue together with the subscription.
		assertFalse(queues().queueExists(queue));
		assertNull(topics().getDurableTopic("sub1", client("c1@dtest")));
		publish("news.sport", "m5");
		queue = durable("sub1", "news.sport", null, client("c1@dtest"));
		// m5 was published while no subscription existed, so the new one is empty.
		assertEquals("", receiveAll(queue, 200));
		// Unsubscribed again so nothing is left for later tests.
		topics().unsubscribeDurable("sub1", client("c1@dtest"));
	}

	/** The key is client id plus name: the same name of two clients are two subscriptions, and a
	 *  subscriber coming back with another selector starts a new, empty subscription. */
	@Test
	public void subscriptionIsKeyedByClientAndRebuiltWhenChanged() throws Exception {
		String a = durable("same", "news.sport", null, client("ca@dtest"));
		String b = durable("same", "news.sport", null, client("cb@dtest"));
		// Same name, different client: two queues.
		assertFalse(a.equals(b));
		publish("news.sport", "x");

		SelectorImpl sel = new SelectorImpl();
		sel.parseSelector("kind = 'late'");
		// The queue name stays the same, but the selector change rebuilt it empty, so x is gone.
		assertEquals(a, durable("same", "news.sport", sel, client("ca@dtest")));
		assertEquals("", receiveAll(a, 200));
		assertEquals("x", receiveAll(b, 1000));
		// The other client's subscription is untouched by the rebuild.
		assertTrue(queues().queueExists(b));
		topics().unsubscribeDurable("same", client("ca@dtest"));
		topics().unsubscribeDurable("same", client("cb@dtest"));
	}
}
