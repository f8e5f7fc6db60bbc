package com.garridex.synchroflow.synchromq.jms;

import messaging.RequestManager;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A subscriber of a topic, durable or not. The server reads it from the queue it keeps for the
 * subscription, so it consumes as a queue receiver does.
 */
public class TopicConsumer extends MqQueueReceiver implements TopicSubscriber {
    Topic topic;
    boolean noLocal;

    TopicConsumer(boolean transacted, int acknowledgeMode, int sessionId, RequestManager manager,
            Topic topic, String selector, MqSession session, boolean noLocal) {
        // A topic that is also a Queue, as every TopicDestination is, serves as the receiver's
        // queue; any other topic leaves it null.
        super(transacted, acknowledgeMode, sessionId, manager,
                (topic instanceof Queue) ? (Queue) topic : null, selector, session);
        this.topic = topic;
        // Only reported back by getNoLocal; the filtering itself is by the client id that
        // TopicProducer puts on messages.
        this.noLocal = noLocal;
    }

    /**
     * The consumer id the server gave.
     */
    void setSequence(int consumerId) {
        // The same as setCount.
        setCount(consumerId);
    }

    public Topic getTopic() throws JMSException {
        checkOpen();
        return topic;
    }

    public boolean getNoLocal() throws JMSException {
        checkOpen();
        return noLocal;
    }
}
