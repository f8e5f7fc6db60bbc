/*
 * Implements a JMS message producer on top of a session and a request manager. Every getter,
 * setter and send first passes checkOpen. Each send overload ends in the five-argument send, which
 * stamps the headers and then does one of two things: in a transacted session it hands the message
 * to the session's buffer, and otherwise it posts a QueryRequest through MqConnection.call and
 * waits out any delay the reply carries. close sends a RangeRequest so the server forgets the
 * producer. Message IDs join the producer name, the send time in milliseconds and a counter shared
 * by every instance of the class.
 */
package com.garridex.synchroflow.synchromq.jms;

import app.wire.QueryReply;
import app.wire.QueryRequest;
import app.wire.RangeRequest;

import jms.message.JmsMessage;

import messaging.RequestManager;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

/**
 * A message producer. The server knows it by its target id; a producer made without a destination
 * has target -1 and the server finds the producer by each message's destination. A transacted
 * session buffers the messages until commit.
 */
public class DestinationProducer implements MessageProducer {
    /**
     * Only nextSequence changes this counter, under the class lock, so two sends in the same
     * millisecond still get different ID suffixes.
     */
    static long sequence = 0;

    MqSession session;
    Destination destination;
    int sessionId;
    /**
     * Passed unchanged both in QueryRequest and to bufferMessage, so the same producer is named
     * whether the message goes now or at commit.
     */
    int targetId;
    RequestManager manager;
    String name;
    /**
     * Set once by close and never reset; checkOpen and close's early return both read it.
     */
    boolean closed = false;
    boolean disableMessageID = false;
    boolean disableMessageTimestamp = false;
    int deliveryMode = DeliveryMode.PERSISTENT;
    int priority = Message.DEFAULT_PRIORITY;
    long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    DestinationProducer(MqSession session, Destination destination, int sessionId, int targetId,
            RequestManager manager, String name) {
        this.session = session;
        this.destination = destination;
        this.sessionId = sessionId;
        this.targetId = targetId;
        this.manager = manager;
        this.name = name;
    }

    /**
     * A producer is unusable once either it or its session is closed, so closing the session
     * disables every producer of it without closing them one by one.
     */
    void checkOpen() throws JMSException {
        if (closed || session.isClosed()) {
            throw new javax.jms.IllegalStateException("Producer closed");
        }
    }

    /**
     * Synchronized on the class because sequence is static; the pre-increment makes the first ID
     * end in 1.
     */
    static synchronized long nextSequence() {
        return ++sequence;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        checkOpen();
        disableMessageID = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        checkOpen();
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        checkOpen();
        disableMessageTimestamp = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        checkOpen();
        return disableMessageTimestamp;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        checkOpen();
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        checkOpen();
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException {
        checkOpen();
        this.priority = priority;
    }

    public int getPriority() throws JMSException {
        checkOpen();
        return priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        checkOpen();
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        checkOpen();
        return timeToLive;
    }

    public Destination getDestination() throws JMSException {
        checkOpen();
        return destination;
    }

    /**
     * The server forgets the producer; one made without a destination has nothing to forget.
     */
    public void close() throws JMSException {
        // A second close returns here, so the RangeRequest goes out at most once; closed is set
        // before the call, so a failing request is not tried again by a later close.
        if (closed) {
            return;
        }
        closed = true;
        if (targetId == -1 || session.isClosed()) {
            return;
        }
        // Names this session and producer in a RangeRequest sent through the shared request
        // manager.
        MqConnection.call(manager, new RangeRequest(sessionId, targetId));
    }

    public void send(Message message) throws JMSException {
        // The three short overloads fill in the producer's own destination or its defaults and
        // then share the full send's checks; on a producer made without a destination,
        // send(message) fails with InvalidDestinationException.
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination dest, Message message) throws JMSException {
        send(dest, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Stamp the header fields and send the message, or buffer it in a transacted session.
     */
    public void send(Destination dest, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        checkOpen();
        if (dest == null) {
            throw new InvalidDestinationException("destination can not be null!");
        }
        // A bound producer refuses any other destination; equals decides, so an equal but distinct
        // Destination object passes. UnsupportedOperationException is unchecked, so callers that
        // catch only JMSException do not catch it.
        if (destination != null && !destination.equals(dest)) {
            throw new UnsupportedOperationException("This producer sends to " + destination + " only");
        }
        // The headers are stamped through JmsMessage's own setters and the session buffers
        // JmsMessage objects, so any other Message implementation is refused.
        if (!(message instanceof JmsMessage)) {
            throw new MessageFormatException("Only messages made by this session can be sent");
        }
        JmsMessage msg = (JmsMessage) message;
        // a received message sent on is stored anew, not as the store's copy it came from
        msg.clearSystemProperties();
        long now = System.currentTimeMillis();
        msg.setJMSDestination(dest);
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);
        // Expiration is absolute: with timeToLive 60000 and now 1000000, JMSExpiration is 1060000;
        // a timeToLive of zero or less gives 0, no expiry.
        msg.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);
        msg.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
        // For example, a producer named p sending at 1000000 with the counter at 7 gives
        // p-1000000-7; with IDs disabled the ID is null.
        msg.setJMSMessageID(disableMessageID ? null : name + "-" + now + "-" + nextSequence());

        // A transacted send stops here and the message waits in the session buffer, but its
        // timestamp and expiry were already fixed at send time, not at commit.
        if (session.getTransacted()) {
            session.bufferMessage(targetId, msg);
            return;
        }

        // A send outside a transaction returns only after the server's reply arrives.
        QueryReply reply = (QueryReply) MqConnection.call(manager, new QueryRequest(sessionId, targetId, msg, true));

        // as for a commit, a positive value from the server is a delay before returning
        long timestamp = reply.getTimestamp();
        // Zero or less means no wait; an exception during the sleep ends the wait early and is
        // ignored.
        if (timestamp > 0) {
            try {
                Thread.sleep(timestamp);
            } catch (Exception ex) {
            }
        }
    }
}
