package com.garridex.synchroflow.synchromq.jms;

import javax.jms.JMSException;

/**
 * A destination backed by a broker queue; JmsMessage.setJMSDestination records its queue name on
 * the message.
 */
public interface JmsQueue {

    public String getQueueName() throws JMSException;
}
