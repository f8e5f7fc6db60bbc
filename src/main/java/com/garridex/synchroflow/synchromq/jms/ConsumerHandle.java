package com.garridex.synchroflow.synchromq.jms;

import jms.message.JmsMessage;

import javax.jms.JMSException;

/**
 * A consumer as its session sees it: registered at an index that the server's pushed messages
 * name, closed without a checked exception when the session closes, and acknowledging the
 * messages it handed out.
 */
public interface ConsumerHandle {
    void setIndex(int index);

    void close();

    /**
     * Called with each message the server pushes for this consumer's index.
     */
    void deliver(JmsMessage message);

    void acknowledge(JmsMessage message) throws JMSException;
}
