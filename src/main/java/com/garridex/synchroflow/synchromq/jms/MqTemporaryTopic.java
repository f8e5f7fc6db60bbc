package com.garridex.synchroflow.synchromq.jms;

import messaging.RequestManager;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A temporary topic. The server serves it with a temporary queue of the same name, which
 * its consumers read and its producers send to.
 */
public class MqTemporaryTopic extends TopicDestination implements TemporaryTopic {
    transient RequestManager manager;

    public MqTemporaryTopic(String name, RequestManager manager) {
        super(name);
        // The backing temporary queue has the topic's own name.
        setQueueName(name);
        this.manager = manager;
    }

    public int getType() {
        // Kind 2, the temporary topic.
        return 2;
    }

    public void delete() throws JMSException {
        // Deleting the topic deletes its backing queue.
        MqTemporaryQueue.delete(manager, getQueueName());
    }
}
