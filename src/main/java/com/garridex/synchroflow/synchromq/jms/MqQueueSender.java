/*
 * Narrows DestinationProducer to queues: getQueue casts the producer's destination to Queue, and
 * both Queue send overloads end in the inherited send.
 */
package com.garridex.synchroflow.synchromq.jms;

import messaging.RequestManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * The producer of a queue.
 */
public class MqQueueSender extends DestinationProducer implements QueueSender {

    MqQueueSender(MqSession session, Queue queue, int sessionId, int targetId,
            RequestManager manager, String name) {
        super(session, queue, sessionId, targetId, manager, name);
    }

    public Queue getQueue() throws JMSException {
        return (Queue) getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException {
        // Fills in the producer's current deliveryMode, priority and timeToLive, fields inherited
        // from DestinationProducer.
        send(queue, message, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        super.send(queue, message, deliveryMode, priority, timeToLive);
    }
}
