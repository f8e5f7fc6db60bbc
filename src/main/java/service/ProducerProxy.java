package service;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import app.cache.CacheItem;
import app.queue.QueueSubsystem;
import app.queue.SwapException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import app.session.ProducerSession;
import transaction.ConsumerTransaction;

/**
 * Producer Structure
 */
public class ProducerProxy {
    static Logger logger = Logger.getLogger(ProducerProxy.class.getName());

    int producerId;

    /**
     * The session for the producer.
     */
    CacheItem session;

    /**
     * The interface to the message queue.
     */
    QueueSubsystem queueService;

    /**
     * The destination queue sender.
     */
    ProducerSession queueSender;


    /**
     * The cached ConsumerTransaction if there is one.
     */
    ConsumerTransaction cachedSender = null;

    /**
     * The destroyed flag.
     */
    boolean destroyed = false;
    /**
     * The closed flag.
     */
    boolean closed = false;
    /**
     * Message Selector
     */
    String selector;
    /**
     * destinationName
     */
    String destinationName;


    /**
     * Create a producer proxy.
     *
     * @param _producerId      an <code>int</code> producer id.
     * @param _destinationName a <code>String</code> name of the destination channel.
     * @param _session         a <code>CacheItem</code> connection Session.
     * @exception Exception if an error occurs
     */
    ProducerProxy(int _producerId, String _destinationName, CacheItem _session)
            throws Exception {
        // Same as the full constructor with no message selector.
        this(_producerId, _destinationName, _session, null);
    }

    /**
     * Create a producer proxy with a message selector.
     *
     * @param _producerId      an <code>int</code> producer id.
     * @param _destinationName a <code>String</code> name of the destination channel.
     * @param _session         a <code>CacheItem</code> connection Session.
     * @param _selector        a <code>String</code> value
     * @throws Exception if an error occurs
     */
    ProducerProxy(int _producerId, String _destinationName, CacheItem _session, String _selector)
            throws Exception {
        producerId = _producerId;
        session = _session;

        selector = _selector;
        destinationName = _destinationName;

        // Reserves a producer slot. It is released below if opening fails, otherwise once in
        // close().
        session.getPolicy().checkProducerLimit();

        queueService = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
        // The flag lets the finally block release the slot on any failure, whether SwapException
        // or another exception.
        boolean opened = false;
        try {
            queueSender = queueService.openSender(destinationName, session);
            opened = true;
        } catch (SwapException e) {
            // A SwapException from opening the sender is reported as an invalid destination.
            throw new javax.jms.InvalidDestinationException(e.getMessage());
        } finally {
            if (!opened) {
                session.getPolicy().releaseProducer();
            }
        }
    }

    /**
     * check that the producer has not been closed
     *
     * @throws Exception if an error occurs
     */
    private void checkNotClosed()
            throws Exception {
        if (closed) {
            throw new Exception("Producer has been closed!");
        }
    }

    /**
     * Gets the producer id
     *
     * @return an <code>int</code> producer id.
     */
    int getProducerId() {
        return producerId;
    }

    /**
     * Gets the destination
     *
     * @return a <code>String</code> destination.
     */
    String getDestinationName() {
        // The name comes from the sender, not from the destinationName field.
        return queueSender.getQueueName();
    }

    /**
     * Gets destination pending count.
     *
     * @return a <code>long</code> pending count.
     */
    long getPendingCount() {
        // The pending count reported is the sender's getDelay().
        return queueSender.getDelay();
    }

    void markDestroyed() {
        destroyed = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Has pending sender.
     *
     * @return a <code>boolean</code> true if there is a pending sender.
     */
    boolean hasCachedSender() {
        return (cachedSender != null);
    }

    /**
     * Send a message once and commit the session.
     *
     * @param _msg a <code>Message</code> value.
     * @exception Exception if an error occurs
     */
    void sendOnce(Message _msg)
            throws Exception {
        checkNotClosed();
        // Uses its own transaction, committed at once; any cached sender and its uncommitted
        // messages are left alone.
        ConsumerTransaction sender = queueSender.createProducer();
        sender.send(_msg);
        sender.commit();
    }

    /**
     * Send a message and create the cached sender if needed.
     *
     * @param _msg a <code>Message</code> value.
     * @exception Exception if an error occurs
     */
    void send(Message _msg)
            throws Exception {
        checkNotClosed();
        // Created on first use. Messages stay uncommitted until closeCachedSender() commits them
        // or releaseSender() rolls them back.
        if (cachedSender == null) {
            cachedSender = queueSender.createProducer();
        }
        cachedSender.send(_msg);
    }

    /**
     * Commit pending message and close cached sender.
     *
     * @exception Exception if an error occurs
     */
    void closeCachedSender()
            throws Exception {
        checkNotClosed();
        if (cachedSender != null) {
            // Cleared only after the commit succeeds; if commit throws, the cached sender stays
            // set.
            cachedSender.commit();
            cachedSender = null;
        }
    }

    /**
     * Roll back pending messages and release cached sender.
     *
     * @exception Exception if an error occurs
     */
    void releaseSender()
            throws Exception {
        checkNotClosed();
        if (cachedSender != null) {
            // Cleared only after the rollback succeeds.
            cachedSender.rollback();
            cachedSender = null;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Close the destination queue sender.
     */
    void close() {
        // The debug line is written even when the proxy is already closed.
        if (logger.isDebugEnabled()) {
            logger.debug("ProducerProxy being closed");
        }
        // Repeated calls return here, so the producer slot is released only once.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Uncommitted messages are rolled back. A failure is ignored so the sender still gets
            // closed.
            if (cachedSender != null)
                cachedSender.rollback();
        } catch (Exception e) {
        }
        try {
            queueSender.close();
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.WARN))
                logger.warn("close queueSender exception:" + e.toString());
        }
        // After close the send methods throw through checkNotClosed().
        cachedSender = null;
        queueSender = null;
        session.getPolicy().releaseProducer();
    }

}
