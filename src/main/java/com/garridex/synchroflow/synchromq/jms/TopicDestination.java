package com.garridex.synchroflow.synchromq.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic. Its queue name is the broker queue that carries it (for a topic "a.b.c" the root queue
 * "root$a"); it stays null until the topic subsystem resolves it. toString() returns the topic
 * name.
 */
public class TopicDestination extends QueueDestination implements Topic {

    String topicName;

    public TopicDestination(String topicName) {
        // The queue name stays null until setQueueName is called.
        super(null);
        this.topicName = topicName;
    }

    public TopicDestination(String queueName, String topicName) {
        super(queueName);
        this.topicName = topicName;
    }

    public String getTopicName() throws JMSException {
        return topicName;
    }

    /**
     * Public so the topic subsystem can set the resolved queue name.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getType() {
        return 1;
    }

    /**
     * The topic name, not the queue name, so the wire classes rebuild the destination from the
     * topic name.
     */
    public String toString() {
        return topicName;
    }
}
