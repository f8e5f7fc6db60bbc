/*
 * Manages the consumers of one session: queue receivers, durable topic subscribers and plain topic
 * subscribers. Each consumer is a ConsumerProxy stored in the consumer list under an allocated
 * index, and a child Entity describes it. Every request method fills in the reply created from its
 * request and delivers it. Messages reach the client through onMessage (pull) or dispatchMessage
 * (push), which wait on lock until the session runs. They are then acknowledged at once, or, for
 * non-transacted CLIENT_ACKNOWLEDGE sessions, queued in pendingAcks until commitSession.
 * setRunning, recoverSession and close drive the running and closed flags and restart or tear down
 * the consumers.
 */
package service;

import app.wire.AckReply;
import app.wire.AckRequest;
import app.wire.AckSequenceMessage;
import app.wire.CloseAckMessage;
import app.wire.CloseMessage;
import app.wire.ConsumerAckMessage;
import app.wire.ConsumerMessage;
import app.wire.CountReply;
import app.wire.CountRequest;
import app.wire.DestinationRequest;
import app.wire.IntReply;
import app.wire.PairAckMessage;
import app.wire.PairMessage;
import app.wire.ParenListNode;
import app.wire.ProducerMessage;
import app.wire.PublishRequest;
import app.wire.RangeAckMessage;
import app.wire.RangeMessage;
import app.wire.ReleaseReply;
import app.wire.TimedMessage;
import app.wire.TimedPayloadMessage;

import java.util.ArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;

import app.cache.CacheException;
import app.cache.CacheItem;
import app.cache.LimitException;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import expr.ConsumerException;
import expr.ParseException;
import expr.SelectorImpl;

import macaddress.ConsumerList;

import entity.Attribute2;
import entity.Entity;

import jms.message.JmsMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import app.queue.QueueSubsystem;

import messaging.NoServiceException;
import messaging.RequestManager;
import messaging.RequestTimeoutException;

import app.topic.TopicManager;

public class ConsumerProxyManager {

	static Logger log = Logger.getLogger("service.ConsumerProxyMan");
	/**
	 * The three services are looked up by name once, in the constructor, and shared by all
	 * consumers of this manager.
	 */
	QueueSubsystem queueService;
	TopicManager topicService;
	Subsystem jmsService;	
	
	/**
	 * Cache item handed to every ConsumerProxy and topic call; its policy is validated before each
	 * consumer creation and released when that creation fails.
	 */
	CacheItem transaction;
	/**
	 * Together with ackMode, decides whether a delivered message is acknowledged at once or
	 * recorded in pendingAcks for commitSession.
	 */
	boolean transacted;
	int ackMode;
	/**
	 * Set only by close and never cleared here, so after close every delivery path returns without
	 * delivering.
	 */
	boolean closed;

	/**
	 * The dispatcher sends the asynchronously dispatched messages.
	 */
	RequestManager dispatcher;
	
	/**
	 * The slot index is the consumer id sent back to the client and used by later requests; closed
	 * consumers leave a null slot, so every loop skips nulls.
	 */
	final ConsumerList consumers;
	/**
	 * AsidEntry objects in delivery order; every access synchronizes on the list itself.
	 */
	final ArrayList pendingAcks;

	/**
	 * Deliveries block in awaitRunning until this is true; changes that must wake them are made
	 * while holding lock.
	 */
	boolean running;
	final Object lock;


	ConsumerProxyManager(CacheItem cache, boolean transacted, int ackMode, RequestManager dispatcher) {
		closed = false;
		consumers = new ConsumerList();
		pendingAcks = new ArrayList();
		running = false;
		lock = new Object();

		transaction = cache;
		this.transacted = transacted;
		this.ackMode = ackMode;
		this.dispatcher = dispatcher;

        jmsService = (Subsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$jms");
		queueService = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		topicService = (TopicManager) SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
	}


	/**
	 * Returns null when the index is past the end of the list or the slot was cleared by
	 * closeConsumer; callers turn null into an invalid-id reply.
	 */
	private ConsumerProxy getConsumer(int index) {
		ConsumerProxy cons = null;

		synchronized (consumers) {
			if (index < consumers.size()) {
				cons = (ConsumerProxy) consumers.get(index);
			}
		}

		return cons;
	}


	/**
	 * Linear search by asid that returns the first match or -1; the caller must hold the
	 * pendingAcks lock, and asid must be non-null because equals is called on it.
	 */
	private int indexOfAsid(String asid) {
		int result = -1;

		for (int ii = 0; ii < pendingAcks.size(); ii++) {
			AsidEntry entry = (AsidEntry) pendingAcks.get(ii);
			String entryAsid = entry.getAsid();

			if (asid.equals(entryAsid)) {
				result = ii;
				break;
			}
		}

		return result;
	}


	/**
	 * The early return skips the lock once closed; inside, the loop re-checks both flags after
	 * every wake-up, and an interrupt is swallowed so the wait simply resumes.
	 */
	private void awaitRunning() {
		if (closed) {
			return;
		}

		synchronized (lock) {
			while (!running && !closed) {
				try {
					lock.wait();
				}
				catch (Exception e) {
				}
			}
		}
	}


	/**
	 * Starting wakes every waiting delivery and then cancels pending work on each consumer;
	 * stopping calls recoverAll and ignores any exception from it.
	 */
	void setRunning(boolean running) {
		this.running = running;

		if (running) {
			synchronized (lock) {
				try {
					lock.notifyAll();
				}
				catch (Exception e) {
				}

				// Runs while still holding lock, so woken waiters cannot re-enter until every
				// consumer has been flushed.
				flushConsumers();
			}
		}
		else {
			try {
				recoverAll();
			}
			catch (Exception e) {
			}
		}
	}


	boolean isRunning() {
		return running;
	}


	void createQueueConsumer(ConsumerMessage smsg, final Entity thisEntity) { 
		ConsumerAckMessage msg = (ConsumerAckMessage) smsg.newReply();
		
		try {
			// When the limit is exceeded the reply fails immediately, and release is not called.
			transaction.getPolicy().validate();
		}
		catch (LimitException le) {
			msg.setDone(false);
			msg.setException(new JMSException(le.toString()));
			
			msg.deliver();
			
			return;
		}
		
		QueueDestination dest = smsg.getDestination();
		String selector = smsg.getName();
		SelectorImpl filter = null;
		
		String queueName = null;
		try {
			queueName = dest.getQueueName();
		}
		catch (JMSException jmse) {
			//swallow
		}
		
		int consumerId = 0;

		try {
			// check whether the destination is on this server
			if (queueName.indexOf("@") == -1) {
				queueName += "@"+ SubsystemManager.getInstance().getServerName();
			}
			else {
				if (!queueName.endsWith('@' + SubsystemManager.getInstance().getServerName())) {
					throw new InvalidDestinationException("cannot support remote queue!");
				}
			}

			// A null selector leaves filter null, meaning the consumer receives every message.
			if (selector != null) {
				filter = new SelectorImpl();
				filter.parseSelector(selector);
			}

			ConsumerProxy cons = null;

			// Allocation and storing happen under one lock so no other thread can see or take the
			// index before the proxy is set.
			synchronized (consumers) {
				consumerId = consumers.allocateIndex(null);
				cons = new ConsumerProxy(this, consumerId, filter, transaction, queueName);
				consumers.set(consumerId, cons);
			}

			msg.setDone(true);
			// The reply count carries the new consumer id back to the client.
			msg.setCount(consumerId);
		}
		catch (ParseException pe) {
			msg.setDone(false);
			msg.setException(new JMSException(pe.getMessage()));
		}
		catch (ConsumerException ce) {
			msg.setDone(false);
			msg.setException(new JMSException(ce.getMessage()));
		}
		catch (Exception e) {
			msg.setDone(false);
			msg.setException(e instanceof JMSException ? (JMSException)e : new JMSException(e.toString()));
		}
		
		// Failure releases the policy; only success creates the entity below.
		if (!msg.isDone()) {
			transaction.getPolicy().release();
		}
		if (msg.isDone()) {
            try {
                //create the new entity under the parent entity
                Entity newEntity = new Entity("consumer" + consumerId, "consumer" + consumerId);
                thisEntity.addChild(newEntity);
                
                Attribute2 a = new Attribute2("destination");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("目标队列");
                a.setValue(queueName);
                
                a = new Attribute2("selector");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("选择器");
                a.setValue(selector);
                
                a = new Attribute2("type");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("客户类型");
                a.setValue("receiver");
            }
            catch (Exception e) {
                e.printStackTrace();
            } 
        }
		
		msg.deliver();
	}


	void createTopicConsumer(DestinationRequest sdest, final Entity thisEntity) {
		IntReply reply = (IntReply) sdest.newReply();
		
		try {
			transaction.getPolicy().validate();
		}
		catch (LimitException le) {
			reply.setDone(false);
			reply.setException(new JMSException(le.toString()));
			
			reply.deliver();
			
			return;
		}
		
		// Request fields are reused: the message is the topic, the correlation id the selector,
		// the persistent flag the no-local flag and reply-to the subscription name.
		TopicDestination dest = sdest.getMessage();
		String selector = sdest.getCorrelationId();
		boolean nlocal = sdest.isPersistent();
		String consumerName = sdest.getReplyTo();
		
		SelectorImpl filter = null;
		int ref = 0;
		TopicDestination topic = null;
		String destName = null;

		try {
			destName = dest.getTopicName();

			if (selector != null) {
				filter = new SelectorImpl();
				filter.parseSelector(selector);
			}

			topic = topicService.ensureTopicDestination(dest);
			// The durable subscription is backed by a queue whose name the proxy reads from.
			String queueName = topicService.subscribeDurable(consumerName, topic, filter, nlocal, transaction);

			synchronized (consumers) {
				ref = consumers.allocateIndex(null);
				ConsumerProxy cons = new ConsumerProxy(this, ref, filter, transaction, queueName, destName);
				consumers.set(ref, cons);
			}

			reply.setDone(true);
			reply.setValue(ref);
		}
		catch (ParseException pe) {
			reply.setDone(false);
			reply.setException(new JMSException(pe.getMessage()));
		}
		catch (ConsumerException ce) {
			reply.setDone(false);
			reply.setException(new JMSException(ce.getMessage()));
		}
		catch (Exception e) {
			reply.setDone(false);
			reply.setException(e instanceof JMSException ? (JMSException)e : new JMSException(e.toString()));
		}

		if (!reply.isDone()) {
			transaction.getPolicy().release();
		}
		if (reply.isDone()) {
			try {
			    //create the new entity under the parent entity
			    Entity newEntity = new Entity("durable_" + consumerName, "durable_" + consumerName);
                thisEntity.addChild(newEntity);
			    
			    Attribute2 a = new Attribute2("destination");
			    newEntity.addProperty(a.getName(), a);
			    a.setType(String.class);
			    a.setDescription("目标主题");
			    a.setValue(topic.getTopicName());

			    a = new Attribute2("selector");
			    newEntity.addProperty(a.getName(), a);
			    a.setType(String.class);
			    a.setDescription("选择器");
			    a.setValue(selector);

			    a = new Attribute2("type");
			    newEntity.addProperty(a.getName(), a);
			    a.setType(String.class);
			    a.setDescription("客户类型");
			    a.setValue("durable subscriber");
            }
            catch (Exception e) {
                e.printStackTrace();
            } 
		}

		reply.deliver();
	}


	/**
	 * The reason field carries the subscription name; the child entity is removed only when
	 * unsubscribe succeeds.
	 */
	void unsubscribeDurable(CloseMessage smsg, final Entity thisEntity) {
		CloseAckMessage msg = (CloseAckMessage) smsg.newReply();

		String consumerName = smsg.getReason();
		topicService.getDurableTopic(consumerName, transaction);
		
		try {
			topicService.unsubscribeDurable(consumerName, transaction);
			msg.setDone(true);
		}
		catch (Exception we) {
			msg.setDone(false);
			msg.setException(new JMSException(we.toString()));
		}

		if (msg.isDone()) {
		    thisEntity.removeChild("durable_" + consumerName);
		}
		
		msg.deliver();
	}


	/**
	 * For a type 1 destination this creates a topic subscription fed into a fresh temporary queue;
	 * any other type consumes directly from the destination's queue.
	 */
	void createConsumer(PublishRequest sdest, final Entity thisEntity) {
		AckSequenceMessage msg = (AckSequenceMessage) sdest.newReply();
		
		try {
			transaction.getPolicy().validate();
		}
		catch (LimitException le) {
			msg.setDone(false);
			msg.setException(new JMSException(le.toString()));
			
			msg.deliver();
			
			return;
		}

		TopicDestination dest = sdest.getDestination();
		String selector = sdest.getCorrelationId();
		boolean nlocal = sdest.isPersistent();

		int consumerId = 0;
		SelectorImpl filter = null;
		String destName = null;

		try {
			destName = dest.getTopicName();

			if (selector != null) {
				filter = new SelectorImpl();
				filter.parseSelector(selector);
			}

			if (dest.getType() == 1) {
				TopicDestination topic = topicService.ensureTopicDestination(dest);
				ConsumerProxy cons = null;
				// If subscribing fails with CacheException the temporary queue is force-deleted
				// before rethrowing, so no queue remains without a subscriber.
				String queueName = queueService.createTemporaryQueue();
				int consumerRef = 0;

				try {
					consumerRef = topicService.subscribeDestination(topic, filter, nlocal, queueName, transaction);
				}
				catch (CacheException ce) {
					queueService.forceDeleteQueue(queueName);
					throw ce;
				}

				synchronized (consumers) {
					consumerId = consumers.allocateIndex(null);
					// The proxy gets a null filter here because the selector was already passed to
					// subscribeDestination.
					cons = new ConsumerProxy(this, consumerId, null, transaction, queueName, consumerRef, destName);
					consumers.set(consumerId, cons);
				}
			}
			else {
				String queueName = dest.getQueueName();
				ConsumerProxy cons = null;

				synchronized (consumers) {
					consumerId = consumers.allocateIndex(null);
					cons = new ConsumerProxy(this, consumerId, filter, transaction, queueName, true, destName);
					consumers.set(consumerId, cons);
				}
			}

			msg.setDone(true);
			// The reply sequence carries the consumer id.
			msg.setSequence(consumerId);
		}
		catch (ParseException pe) {
			msg.setDone(false);
			msg.setException(new JMSException(pe.getMessage()));
		}
		catch (ConsumerException ce) {
			msg.setDone(false);
			msg.setException(new JMSException(ce.getMessage()));
		}
		catch (Exception e) {
			msg.setDone(false);
			msg.setException(new JMSException(e.toString()));
		}
		
		if (!msg.isDone()) {
			transaction.getPolicy().release();
		}
		if (msg.isDone()) {
		    try {
                //create the new entity under the parent entity
                Entity newEntity = new Entity("consumer" + consumerId, "consumer" + consumerId);
                thisEntity.addChild(newEntity);
                
                Attribute2 a = new Attribute2("destination");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("目标主题");
                a.setValue(destName);

                a = new Attribute2("selector");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("选择器");
                a.setValue(selector);

                a = new Attribute2("type");
                newEntity.addProperty(a.getName(), a);
                a.setType(String.class);
                a.setDescription("客户类型");
                a.setValue("subsriber");
            }
            catch (Exception e) {
                e.printStackTrace();
            } 
		}

		msg.deliver();
	}


	/**
	 * The second field of the request carries the consumer id.
	 */
	void closeConsumer(PairMessage sconsumer, final Entity thisEntity) {
		PairAckMessage msg = (PairAckMessage) sconsumer.newReply();
		
		int consumerId = sconsumer.getSecond();
		ConsumerProxy cons = getConsumer(consumerId);

		if (cons == null) {
			msg.setDone(false);			
			msg.setException(new JMSException("No this consumer id: " + consumerId));
		}
		else {
			// The slot is cleared before doClose so later lookups report the id as invalid instead
			// of reaching a closing proxy.
			synchronized (consumers) {
				consumers.set(consumerId, null);
			}

			cons.doClose();
			
			// if it be attached to topic, forget it !
			int ref = cons.getPriority();
			// A priority other than -1 marks a topic-backed consumer: its topic subscription is
			// closed and its queue deleted, and a delete failure is only logged.
			if (ref != -1) {
				topicService.closeConsumer(ref);

				try {
					queueService.forceDeleteQueue(cons.getDestinationName());
				}
				catch (Exception e) {
					if (log.isEnabledFor(Priority.WARN)) {
						log.warn("Exception:" + e.getMessage());
					}
				}
			}			

			//remove the consumer's entity
			thisEntity.removeChild("consumer" + consumerId);
			
			msg.setDone(true);
		}

		msg.deliver();
	}


	/**
	 * The timeout field carries the consumer id, the durable flag selects a blocking receive and
	 * the timestamp holds the timeout; on success the reply is not delivered here but handed to
	 * the proxy.
	 */
	void receiveMessage(TimedMessage trmsg) {
		TimedPayloadMessage msg = (TimedPayloadMessage) trmsg.newReply();
		
		int consumerId = trmsg.getTimeout();
		ConsumerProxy cons = getConsumer(consumerId);

		if (cons == null) {
			msg.setDone(false);
			msg.setException(new JMSException("Consumer id: " + consumerId + "is invalid!"));
			
			msg.deliver();
		}
		else {
			//true for blocking
			boolean type = trmsg.isDurable();
			long timeout = trmsg.getTimestamp();
			
			try {
				if (type) {
					cons.receive(msg);
				}
				else {
					cons.receiveWithTimeout(msg, timeout);
				}
			}
			catch (Exception e) {
				msg.setDone(false);
				msg.setException(new JMSException("Error in consuming message: "+e));
				
				msg.deliver();
			}
		}
	}


	/**
	 * The pending ack is recorded before waiting, so a commit during the wait can still cover it;
	 * a null jms (nothing received) skips the wait, and a close during the wait drops the reply
	 * undelivered.
	 */
	void onMessage(ConsumerProxy consumer, TimedPayloadMessage msg, Message jms) {
		if (msg.isDone()) {
			msg.setPayload((JmsMessage) jms);

			if (!transacted && jms != null && ackMode == Session.CLIENT_ACKNOWLEDGE) {
				synchronized (pendingAcks) {
					try {
						// If the asid property cannot be read the exception is ignored and no
						// entry is added.
						pendingAcks.add(new AsidEntry(jms.getStringProperty("JMS_ILINK_ASID"), consumer));
					}
					catch (Exception ignore) {
					}
				}
			}
		}

		if (jms != null) {
			awaitRunning();
		}
		
		if (closed) {
			return;
		}

		// acknowledge right away unless the session uses client acknowledgement
		if (jms != null && !transacted && ackMode != Session.CLIENT_ACKNOWLEDGE) {
			try {
				consumer.acknowledge(jms.getStringProperty("JMS_ILINK_ASID"));
			}
			catch (Exception e) {
				msg.setDone(false);
				msg.setException(new JMSException(e.toString()));
			}
		}

		msg.deliver();
	}


	/**
	 * Start carries the consumer id, end the sequence and count the prefetch length.
	 */
	void setPrefetchLimits(RangeMessage smsg) {
		RangeAckMessage msg = (RangeAckMessage) smsg.newReply();

		int consumerRef = smsg.getStart();
		ConsumerProxy cons = getConsumer(consumerRef);

		if (cons == null) {
			msg.setDone(false);
			
			msg.setException(new JMSException("Consumer id: " + consumerRef + "is invalid!"));
		}
		else {
			int sequence = smsg.getEnd();
			int prefetchLength = smsg.getCount();

			try {
				cons.setPending(sequence, prefetchLength);
				msg.setDone(true);
			}
			catch (Exception e) {
				msg.setDone(false);
				msg.setException(new JMSException(e.toString()));
			}
		}

		msg.deliver();

		// need to redeliver?
		if (msg.isDone() && running) {
			cons.redeliver();
		}
	}


	/**
	 * The count field carries the consumer id; resetPending is called on that proxy.
	 */
	void startConsumer(CountRequest swstart) {
		CountReply msg = (CountReply) swstart.newReply();
		
		int consumerId = swstart.getCount();
		ConsumerProxy cons = getConsumer(consumerId);

		if (cons == null) {
			msg.setDone(false);

			msg.setException(new JMSException("Consumer id: " + consumerId + "is invalid!"));
		}
		else {
			try {
				cons.resetPending();
				msg.setDone(true);
			}
			catch (Exception e) {
				msg.setDone(false);
				msg.setException(new JMSException(e.toString()));
			}
		}

		msg.deliver();
	}


	/**
	 * An exception from closeAndRelease ends the loop and propagates, leaving pendingAcks
	 * uncleared.
	 */
	void stopConsumers() throws Exception {
		synchronized (consumers) {
			for (int ii = 0; ii < consumers.size(); ii++) {
				ConsumerProxy consumer = (ConsumerProxy) consumers.get(ii);
				if (consumer != null) {
					consumer.closeAndRelease();
				}
			}
		}

		synchronized (pendingAcks) {
			pendingAcks.clear();
		}
	}


	/**
	 * Like stopConsumers but calls closeAndRemove; an exception likewise skips clearing
	 * pendingAcks.
	 */
	void recoverAll() throws Exception {
		synchronized (consumers) {
			for (int ii = 0; ii < consumers.size(); ii++) {
				ConsumerProxy consumer = (ConsumerProxy) consumers.get(ii);
				if (consumer != null) {
					consumer.closeAndRemove();
				}
			}
		}

		synchronized (pendingAcks) {
			pendingAcks.clear();
		}
	}


	/**
	 * Cancels pending work on each live consumer; called after the session starts or recovers.
	 */
	void flushConsumers() {
		synchronized (consumers) {
			for (int ii = 0; ii < consumers.size(); ii++) {
				ConsumerProxy consumer = (ConsumerProxy) consumers.get(ii);
				if (consumer != null) {
					consumer.cancelPending();
				}
			}
		}
	}


	/**
	 * Does work only for non-transacted CLIENT_ACKNOWLEDGE sessions; other sessions get a
	 * successful reply with nothing acknowledged.
	 */
	void commitSession(AckRequest sack) {
		AckReply msg = (AckReply) sack.newReply();
		msg.setDone(true);

		if (!transacted) {
			if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
				synchronized (pendingAcks) {
					// acknowledge all pending messages once this asid is among them:
					int idx = indexOfAsid(sack.getText());

					// A matching asid acknowledges every pending entry, not just those up to it:
					// with [a1, a2, a3] pending, committing a2 acknowledges all three and empties
					// the list; an unknown asid acknowledges nothing.
					if (idx != -1) {
						try {
							for (int jj = 0; jj < pendingAcks.size(); jj++) {
								AsidEntry entry = (AsidEntry) pendingAcks.get(jj);

								String asid = entry.getAsid();
								ConsumerProxy consumer = entry.getConsumer();
								// Entries recorded with no consumer, e.g. from dispatchMessage
								// with a cleared id, are skipped but still cleared with the rest.
								if (consumer != null) {
									consumer.acknowledge(asid);
								}
							}
							pendingAcks.clear();
						}
						catch (Exception e) {
							msg.setDone(false);
							msg.setException(new JMSException(e.toString()));
						}
					}
				}
			}
		}

		msg.deliver();
	}


	/**
	 * Transacted sessions are refused; otherwise every consumer is closed and removed, and a
	 * failure marks the reply failed without stopping the loop.
	 */
	void recoverSession(ParenListNode slr) {
		ReleaseReply msg = (ReleaseReply) slr.newReply();
		
		msg.setDone(true);

		if (!transacted) {
			synchronized (consumers) {
				for (int ii = 0; ii < consumers.size(); ii++) {
					ConsumerProxy consumer = (ConsumerProxy) consumers.get(ii);
					if (consumer != null) {
						try {
							consumer.closeAndRemove();
						}
						catch (Exception e) {
							msg.setDone(false);
							msg.setException(new JMSException(e.toString()));
						}
					}
				}
			}

			synchronized (pendingAcks) {
				pendingAcks.clear();
			}
		}
		else {
			msg.setDone(false);
			msg.setException(new TransactionInProgressException("Can not recover transacted session!"));
		}

		msg.deliver();

		// Flushing happens only after the reply is delivered.
		if (!transacted) {
			flushConsumers();
		}
	}


	/**
	 * Asynchronous push path. The pending ack is recorded before waiting so that commitSession can
	 * cover it. In the auto-acknowledge modes the message is acknowledged only after
	 * dispatcher.invoke returns.
	 */
	void dispatchMessage(int connection, int session, int ref, String asid, Message jms) {
		ProducerMessage pmsg = new ProducerMessage(connection, session, (JmsMessage) jms);

		if (!transacted && asid != null) {
			if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
				synchronized (pendingAcks) {
					pendingAcks.add(new AsidEntry(asid, getConsumer(ref)));
				}
			}
		}

		pmsg.setAsync(true);

		awaitRunning();
		try {
			// Checked after the wait, so a close during the wait drops the message without
			// invoking the dispatcher.
			if (closed) {
				return;
			}

			dispatcher.invoke(pmsg);

			// Auto modes acknowledge only after invoke returns; a cleared slot makes the call
			// throw, and that exception is ignored.
			if (!transacted && ackMode != Session.CLIENT_ACKNOWLEDGE) {
				synchronized (consumers) {
					try {
						((ConsumerProxy)consumers.get(ref)).acknowledge(asid);
					}
					catch (Exception ignore) {
						// swallow
					}
				}
			}
		}
		catch (RequestTimeoutException rte) {
			// Timeouts and JMS failures are only logged, so the message is neither acknowledged
			// nor retried here.
			if (log.isEnabledFor(Priority.WARN)) {
				log.warn("Exception: timeout");
			}
		}catch (JMSException re) {
			if (log.isEnabledFor(Priority.WARN)) {
				log.warn("Exception: timeout");
			}
		}
	}


	void close() {
		if (log.isDebugEnabled()) {
			log.debug("ConsumerProxyManager being closed");
		}
		
		// Set first so that waiters woken at the end, and deliveries arriving meanwhile, see the
		// session as closed.
		closed = true;

		synchronized (consumers) {
			for (int ii = 0; ii < consumers.size(); ii++) {
				ConsumerProxy consumer = (ConsumerProxy) consumers.get(ii);
				if (consumer != null) {
					// Each consumer is closed and topic-backed ones are torn down as in
					// closeConsumer, but their entities are not removed and delete failures are
					// silent.
					consumer.doClose();

					int ref = consumer.getPriority();
					if (ref != -1) {
						topicService.closeConsumer(ref);

						try {
							queueService.forceDeleteQueue(consumer.getDestinationName());
						}
						catch (Exception ignore) {
							//swallow
						}
					}
				}
			}

			consumers.clear();
		}

		synchronized (pendingAcks) {
			pendingAcks.clear();
		}

		// Pending dispatcher requests are failed so their callers stop waiting.
		dispatcher.failAll(new NoServiceException("Connection closed"));

		synchronized (lock) {
			// Setting running false and notifying under lock wakes every awaitRunning caller,
			// which then exits because closed is true.
			running = false;

			try {
				lock.notifyAll();
			}
			catch (Exception ignore) {
			}
		}
	}


	/**
	 * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class class$(String ss) {
		try {
			return Class.forName(ss);
		}

		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	/**
	 * Pairs an acknowledgement id with the proxy that must acknowledge it; the proxy may be null,
	 * and toString yields the asid.
	 */
	private class AsidEntry {
		String asid;
		ConsumerProxy consumer;

		AsidEntry(String asid, ConsumerProxy consumer) {
			this.asid = asid;
			this.consumer = consumer;
		}

		String getAsid() {
			return asid;
		}

		ConsumerProxy getConsumer() {
			return consumer;
		}

		public String toString() {
			return asid;
		}
	}
}
