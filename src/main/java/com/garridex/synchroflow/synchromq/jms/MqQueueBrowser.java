/*
 * Browses a queue without consuming it: each step of an enumeration sends a LimitRequest naming
 * this session and browser and takes the message in the LimitReply, while close sends one
 * PriorityRequest. Every method but close first calls checkOpen, which fails once the browser or
 * its session is closed.
 */
package com.garridex.synchroflow.synchromq.jms;

import app.wire.LimitReply;
import app.wire.LimitRequest;
import app.wire.PriorityRequest;

import jms.message.JmsMessage;

import messaging.Reply;
import messaging.Request;
import messaging.RequestManager;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * A browser of a queue. The server keeps its cursor under the browser id; each next message is
 * asked for, and none means the end.
 */
public class MqQueueBrowser implements QueueBrowser {
    MqSession session;
    Queue queue;
    String selector;
    int sessionId;
    int browserId;
    RequestManager manager;
    /**
     * Set once by close and never cleared; a closed session also makes checkOpen fail while this
     * stays false.
     */
    boolean closed = false;

    MqQueueBrowser(MqSession session, Queue queue, String selector, int sessionId, int browserId,
            RequestManager manager) {
        this.session = session;
        this.queue = queue;
        this.selector = selector;
        this.sessionId = sessionId;
        this.browserId = browserId;
        this.manager = manager;
    }

    void checkOpen() throws JMSException {
        if (closed || session.isClosed()) {
            throw new javax.jms.IllegalStateException("Browser closed");
        }
    }

    Reply call(Request request) throws JMSException {
        return MqConnection.call(manager, request);
    }

    public Queue getQueue() throws JMSException {
        checkOpen();
        return queue;
    }

    public String getMessageSelector() throws JMSException {
        checkOpen();
        return selector;
    }

    /**
     * One request per message; a null result is the only signal that the browse has reached its
     * end.
     */
    JmsMessage next() throws JMSException {
        checkOpen();
        return ((LimitReply) call(new LimitRequest(sessionId, browserId))).getQuery();
    }

    public Enumeration getEnumeration() throws JMSException {
        checkOpen();
        // Each enumeration fetches lazily and buffers at most one message; enumerations from
        // separate calls send identical requests with the same browser id.
        return new Enumeration() {
            JmsMessage next = null;
            boolean end = false;

            public boolean hasMoreElements() {
                // Fetches only when nothing is buffered and the end is unseen, so repeated
                // hasMoreElements calls skip no message and send nothing after the end.
                if (next == null && !end) {
                    try {
                        next = next();
                    } catch (JMSException e) {
                        // A failed request, including one after close, ends the enumeration, since
                        // Enumeration methods cannot throw JMSException.
                        next = null;
                    }
                    end = (next == null);
                }
                return next != null;
            }

            public Object nextElement() {
                if (!hasMoreElements()) {
                    throw new NoSuchElementException();
                }
                JmsMessage result = next;
                // Clearing the buffer makes the next hasMoreElements fetch again.
                next = null;
                return result;
            }
        };
    }

    public void close() throws JMSException {
        if (closed) {
            return;
        }
        // Marked closed before the request, so a second close returns at once even if this request
        // throws.
        closed = true;
        if (!session.isClosed()) {
            call(new PriorityRequest(sessionId, browserId));
        }
    }
}
