package com.garridex.synchroflow.synchromq.jms;

import app.wire.SelectorMessage;

import messaging.RequestManager;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A temporary queue; the server made it, named it, and deletes it when asked or when the
 * connection closes.
 */
public class MqTemporaryQueue extends QueueDestination implements TemporaryQueue {
    transient RequestManager manager;

    public MqTemporaryQueue(String name, RequestManager manager) {
        super(name);
        this.manager = manager;
    }

    public int getType() {
        // Kind 3, the temporary queue in SerializableDestination's numbering.
        return 3;
    }

    public void delete() throws JMSException {
        // toString() is the queue name the server gave.
        delete(manager, toString());
    }

    /**
     * Static so a temporary topic can delete its backing queue by name; the request carries only
     * the name.
     */
    static void delete(RequestManager manager, String name) throws JMSException {
        MqConnection.call(manager, new SelectorMessage(name));
    }
}
