package app.topic;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TextMessage;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import app.queue.DeliveryException;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import jms.message.TextMessageImpl;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

/** Publishes to and reads from topics of the running server the way service/ does it. */
class TopicFixture {

	/**
	 * Looked up on every call so that after a server restart the new subsystem is used.
	 */
	static TopicManager topics() {
		return (TopicManager) SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
	}

	static QueueSubsystem queues() {
		return (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
	}

	static TextMessageImpl message(String topic, String text) throws Exception {
		TextMessageImpl m = new TextMessageImpl();
		m.setText(text);
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		// publish reads the topic back from this destination, so a message must carry a
		// TopicDestination.
		m.setJMSDestination(topics().ensureTopicDestination(new TopicDestination(topic)));
		return m;
	}

	/** Opens a sender on the topic's root queue and a transaction on it. */
	static ConsumerTransaction publisher(String topic) throws Exception {
		TopicDestination d = topics().ensureTopicDestination(new TopicDestination(topic));
		// Sent to the topic's root queue, from which subscribers get their copies.
		ProducerSession session = queues().openSender(d.getQueueName(), null);
		return session.createProducer();
	}

	static void publish(Message m) throws Exception {
		ConsumerTransaction tx = publisher(((TopicDestination) m.getJMSDestination()).getTopicName());
		tx.send(m);
		// Subscribers see nothing until this commit.
		tx.commit();
	}

	static void publish(String topic, String text) throws Exception {
		publish(message(topic, text));
	}

	/** Subscribes a new temporary queue to the topic, as a plain subscriber does; returns the queue. */
	static String subscribe(String topic, expr.Selector2 selector, boolean noLocal, app.cache.CacheItem item)
			throws Exception {
		// A new queue for each call, so no two subscriptions share what they receive.
		String queue = queues().createTemporaryQueue();
		topics().subscribeDestination(topics().ensureTopicDestination(new TopicDestination(topic)), selector,
				noLocal, queue, item);
		return queue;
	}

	/** Receives what the queue holds, waiting up to wait ms for the first one: the texts in order. */
	static String receiveAll(String queue, long wait) throws Exception {
		ConsumerSession session = queues().openReceiver(queue, null, null);
		ProducerTransaction rx = session.createConsumer(true);
		StringBuffer b = new StringBuffer();
		Message m;
		try {
			// A DeliveryException here counts as nothing received.
			m = rx.receiveTimeout(wait);
		} catch (DeliveryException timedOut) {
			m = null;
		}
		// Only the first receive waits; the rest take what is already there.
		for (; m != null; m = rx.receiveTimeoutFiltered(0, null))
			b.append(b.length() > 0 ? "," : "").append(((TextMessage) m).getText());
		// Committed so the same messages are not found again by a later call.
		rx.commit();
		session.close();
		return b.toString();
	}
}
