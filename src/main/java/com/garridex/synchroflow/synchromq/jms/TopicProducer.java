/*
 * Publishes to topics through DestinationProducer: every publish overload goes to the overridden
 * five-argument send, which stamps the connection's client id as the JMS_ILINK_CID string property
 * and then hands off to the inherited send.
 */
package com.garridex.synchroflow.synchromq.jms;

import messaging.RequestManager;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * The producer of a topic. Its messages carry the connection's client id, by which the topic
 * leaves them out for the connection's no-local subscribers.
 */
public class TopicProducer extends DestinationProducer implements TopicPublisher {
    /**
     * May be null; then no property is stamped.
     */
    String clientId;

    TopicProducer(MqSession session, Topic topic, int sessionId, int targetId,
            RequestManager manager, String name, String clientId) {
        super(session, topic, sessionId, targetId, manager, name);
        this.clientId = clientId;
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }

    public void publish(Message message) throws JMSException {
        // Without a topic argument it uses the destination fixed at construction and the
        // producer's current defaults.
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Any call reaching this five-argument send gets the stamp, whichever overload it came
     * through.
     */
    public void send(Destination dest, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        if (clientId != null) {
            // Set on the caller's message object itself, so the property stays on it after the
            // send.
            message.setStringProperty("JMS_ILINK_CID", clientId);
        }
        super.send(dest, message, deliveryMode, priority, timeToLive);
    }
}
