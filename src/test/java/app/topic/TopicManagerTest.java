/*
 * Exercises kernel$topic on one server started from topic-main.xml with an emptied swap directory.
 * Each test subscribes fresh temporary queues through TopicFixture, publishes, and compares the
 * comma-joined texts that receiveAll reads back. Because every subscription gets a new queue,
 * messages published by earlier tests on the shared server never show up in a later test's queues.
 * The topics covered are fan-out, wildcards, hierarchy depth, selectors, transacted publish,
 * noLocal, remote level notices and closing a subscriber.
 */
package app.topic;

import static app.topic.TopicFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;

import app.cache.CacheItem;
import app.cache.SecuritySubsystem;
import expr.SelectorImpl;
import jms.message.TextMessageImpl;
import topic.TopicSubsystem;
import transaction.ConsumerTransaction;

/**
 * The topic jobs through kernel$topic (topic.TopicSubsystem) of a server started from
 * topic-main.xml: fan-out, wildcards, selectors, transacted publish, and the rules they rest on.
 */
public class TopicManagerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.deleteTree(new File("target/topic-swap-main"));
		TestServer.start("src/test/resources/topic-main.xml");
		// The rest of the tests rely on TopicSubsystem internals such as roots.
		assertTrue(topics() instanceof TopicSubsystem);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@Test
	public void twoSubscribersBothGetEachMessage() throws Exception {
		String q1 = subscribe("news.weather", null, false, null);
		String q2 = subscribe("news.weather", null, false, null);
		publish("news.weather", "rain");
		publish("news.weather", "sun");
		// Each subscriber gets its own copy of every message, in publish order.
		assertEquals("rain,sun", receiveAll(q1, 1000));
		assertEquals("rain,sun", receiveAll(q2, 1000));
	}

	@Test
	public void wildcardSubscriptionGetsOnlyMatchingTopics() throws Exception {
		String q = subscribe("news.*", null, false, null);
		publish("news.sport", "goal");
		publish("market.stocks", "up");
		publish("news.weather", "fog");
		// "news.*" takes news.sport and news.weather but not market.stocks, so only "goal,fog"
		// arrives.
		assertEquals("goal,fog", receiveAll(q, 1000));
	}

	/** '?' stands for one character; segments must match at the subscriber's depth, and under the
	 *  default hierarchy mode (receive_all) a subscriber also gets the topics below its own. */
	@Test
	public void wildcardAndHierarchyRules() throws Exception {
		String one = subscribe("news.sp?rt", null, false, null);
		String exact = subscribe("news.sport", null, false, null);
		String other = subscribe("news.weath?r", null, false, null);
		publish("news.sport", "a");
		publish("news.sport.local", "b");
		publish("news.weather", "c");
		// "news.sp?rt" matches news.sport through '?', and it also gets news.sport.local, which
		// lies below it, so it reads "a,b", just like the exact subscription.
		assertEquals("a,b", receiveAll(one, 1000));
		assertEquals("a,b", receiveAll(exact, 1000));
		// "news.weath?r" matches news.weather only, so it reads just "c".
		assertEquals("c", receiveAll(other, 1000));
	}

	@Test
	public void selectorFiltersASubscription() throws Exception {
		SelectorImpl red = new SelectorImpl();
		red.parseSelector("color = 'red'");
		String filtered = subscribe("market.stocks", red, false, null);
		String all = subscribe("market.stocks", null, false, null);
		TextMessageImpl m = message("market.stocks", "r1");
		m.setStringProperty("color", "red");
		publish(m);
		m = message("market.stocks", "b1");
		m.setStringProperty("color", "blue");
		publish(m);
		// Only the message whose color property is 'red' passes the selector; the unfiltered
		// subscription gets both.
		assertEquals("r1", receiveAll(filtered, 1000));
		assertEquals("r1,b1", receiveAll(all, 1000));
	}

	@Test
	public void transactedPublishIsSeenOnlyAfterCommit() throws Exception {
		String q = subscribe("news.sport", null, false, null);
		ConsumerTransaction tx = publisher("news.sport");
		tx.send(message("news.sport", "t1"));
		tx.send(message("news.sport", "t2"));
		// Before commit, a 200 ms wait on the subscriber's queue finds nothing.
		assertEquals("", receiveAll(q, 200));
		tx.commit();
		assertEquals("t1,t2", receiveAll(q, 1000));

		tx = publisher("news.sport");
		tx.send(message("news.sport", "gone"));
		tx.rollback();
		// A rolled-back send never reaches subscribers, so only the empty result comes back.
		assertEquals("", receiveAll(q, 200));
	}

	/** noLocal drops a message only for the subscriber whose client id the message carries. */
	@Test
	public void noLocalSkipsOnlyTheOwnClient() throws Exception {
		SecuritySubsystem security = (SecuritySubsystem) SubsystemManager.getInstance()
				.getActiveSubsystem("kernel$security");
		CacheItem c1 = security.createItem("anonymous", "test");
		c1.setLabel("c1@ttest");
		CacheItem c2 = security.createItem("anonymous", "test");
		c2.setLabel("c2@ttest");
		String own = subscribe("market.stocks", null, true, c1);
		String otherClient = subscribe("market.stocks", null, true, c2);
		String local = subscribe("market.stocks", null, false, c1);
		TextMessageImpl m = message("market.stocks", "from-c1");
		m.setStringProperty("JMS_ILINK_CID", "c1@ttest");
		publish(m);
		publish("market.stocks", "no-cid");
		// own is noLocal under client c1, so it drops the message carrying c1 in JMS_ILINK_CID but
		// keeps the one with no client id.
		assertEquals("no-cid", receiveAll(own, 1000));
		// noLocal compares against the subscriber's own client id, so c2 still gets the message
		// from c1.
		assertEquals("from-c1,no-cid", receiveAll(otherClient, 1000));
		// The same client c1 without noLocal gets everything.
		assertEquals("from-c1,no-cid", receiveAll(local, 1000));
	}

	/** a remote server's level-0 notice for a destination not cached here adds no envelope */
	@Test
	public void aDisableEventForAnUncachedDestinationIsIgnored() throws Exception {
		subscribe("news.sport", null, false, null);
		// The root for the "news" segment is kept under "root$news".
		RootTopic root = (RootTopic) topics().roots.get("root$news");
		String[] path = { "news", "sport" };
		TopicInfo node = (TopicInfo) root.collectEntries(path, "k").get(0);
		int before = node.getLevel();
		// A level-0 notice from another server ("elsewhere") for the same destination and path.
		root.handleEvent(new TopicInfo("elsewhere", node.getDestination(), path, 0));
		// The node's level must be unchanged by that notice.
		assertEquals(before, ((TopicInfo) root.collectEntries(path, "k").get(0)).getLevel());
	}

	@Test
	public void closedSubscriberGetsNoMore() throws Exception {
		String q = queues().createTemporaryQueue();
		// subscribeSimple returns the subscription id that closeConsumer takes.
		int id = topics().subscribeSimple("news.weather", null, false, q);
		publish("news.weather", "before");
		topics().closeConsumer(id);
		publish("news.weather", "after");
		// Only the message published before closing reaches the queue.
		assertEquals("before", receiveAll(q, 1000));
	}
}
