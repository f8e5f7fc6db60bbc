package com.garridex.synchroflow.synchromq.jms;

import app.wire.AckRequest;
import app.wire.CountRequest;
import app.wire.PairMessage;
import app.wire.RangeMessage;
import app.wire.TimedMessage;
import app.wire.TimedPayloadMessage;

import jms.message.JmsMessage;

import messaging.Reply;
import messaging.Request;
import messaging.RequestManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;

/**
 * A consumer of a queue. The server knows it by its consumer id; the session knows it by its index,
 * which a listener's pushed messages name. receive asks the server for one message; a listener
 * makes the server push them.
 */
public class MqQueueReceiver implements QueueReceiver, ConsumerHandle {
    boolean transacted;
    int acknowledgeMode;
    int sessionId;
    RequestManager manager;
    Queue queue;
    String selector;
    MqSession session;
    int consumerId;
    int index;
    MessageListener listener = null;
    boolean closed = false;

    MqQueueReceiver(boolean transacted, int acknowledgeMode, int sessionId, RequestManager manager,
            Queue queue, String selector, MqSession session) {
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
        this.sessionId = sessionId;
        this.manager = manager;
        this.queue = queue;
        this.selector = selector;
        this.session = session;
    }

    /**
     * The consumer id the server gave.
     */
    void setCount(int consumerId) {
        this.consumerId = consumerId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A closed session closes the consumer too.
     */
    void checkOpen() throws JMSException {
        if (closed || session.isClosed()) {
            throw new javax.jms.IllegalStateException("Consumer closed");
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

    public MessageListener getMessageListener() throws JMSException {
        checkOpen();
        return listener;
    }

    /**
     * A listener makes the server push messages to this session at this consumer's index; no
     * listener stops the pushing.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        checkOpen();
        if (listener != null) {
            // The listener is stored before the server starts pushing, so deliver finds it for the
            // first pushed message.
            this.listener = listener;
            call(new RangeMessage(sessionId, consumerId, sessionId, index));
        } else {
            // Pushing is stopped before the listener is cleared, so messages pushed in between
            // still reach it.
            call(new CountRequest(sessionId, consumerId));
            this.listener = null;
        }
    }

    public Message receive() throws JMSException {
        return receive(new TimedMessage(sessionId, consumerId, true, 0));
    }

    public Message receive(long timeout) throws JMSException {
        // A zero timeout means wait with no limit, so it sends the same request as receive().
        if (timeout == 0) {
            return receive();
        }
        return receive(new TimedMessage(sessionId, consumerId, false, timeout));
    }

    public Message receiveNoWait() throws JMSException {
        return receive(new TimedMessage(sessionId, consumerId, false, 0));
    }

    private Message receive(TimedMessage request) throws JMSException {
        checkOpen();
        // JMS does not allow synchronous receives on a consumer that has a listener.
        if (listener != null) {
            throw new javax.jms.IllegalStateException("The consumer has a message listener");
        }
        JmsMessage msg = ((TimedPayloadMessage) call(request)).getPayload();
        // A null payload means no message arrived within the wait. Otherwise the consumer is set,
        // so acknowledge on the message reaches this receiver.
        if (msg != null) {
            msg.setConsumer(this);
        }
        return msg;
    }

    /**
     * A pushed message, on the session's dispatch thread.
     */
    public void deliver(JmsMessage message) {
        // Read once into a local, so a close that clears the field between the check and the call
        // cannot leave a null listener.
        MessageListener l = listener;
        if (l != null && !closed) {
            message.setConsumer(this);
            l.onMessage(message);
        }
    }

    /**
     * Client acknowledgement: the server acknowledges every message the session has pending once
     * it knows this one.
     */
    public void acknowledge(JmsMessage message) throws JMSException {
        // Acknowledge has effect only in a non-transacted CLIENT_ACKNOWLEDGE session; in every
        // other mode it returns without a request.
        if (transacted || acknowledgeMode != Session.CLIENT_ACKNOWLEDGE) {
            return;
        }
        session.checkOpen();
        String asid = message.getStringProperty(JmsMessage.ASID_PROP);
        // A message without the ASID property sends nothing.
        if (asid != null) {
            call(new AckRequest(sessionId, asid));
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        // Closed and listener are cleared first, so deliver drops any message pushed from now on.
        closed = true;
        listener = null;
        try {
            if (!session.isClosed()) {
                call(new PairMessage(sessionId, sessionId, consumerId));
            }
        } catch (JMSException e) {
        }
        session.removeConsumer(this);
    }
}
