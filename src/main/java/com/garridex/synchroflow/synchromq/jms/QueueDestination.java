package com.garridex.synchroflow.synchromq.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * A queue, identified by its name. toString() returns the name, and the wire classes rebuild the
 * destination from it.
 */
public class QueueDestination implements Queue, Serializable, JmsQueue, SerializableDestination {

    /**
     * Package-visible so TopicDestination can fill it in later.
     */
    String queueName;

    /**
     * May be null; a topic passes null until its queue is resolved.
     */
    public QueueDestination(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() throws JMSException {
        return queueName;
    }

    public int getType() {
        return 0;
    }

    public String toString() {
        return queueName;
    }
}
