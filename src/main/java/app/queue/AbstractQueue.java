/*
 * Declares the common state and operations of a transactional message queue. Every queue carries a
 * name, a destination, a delivery-mode override, a transacted flag, a priority and a reference
 * count, and the count is mirrored to an optional ThrottleBase listener. Work happens inside
 * transaction handles. beginWrite or beginRead returns a handle, dispatch or receive work inside
 * it, and commit or rollback ends it. Waiting consumers can be served asynchronously through
 * MessageHandler callbacks and timeouts.
 */
package app.queue;

import java.util.SortedSet;

import javax.jms.Message;

import expr.Selector2;

import app.throttle.ThrottleBase;

public abstract class AbstractQueue {

    /**
     * With this value, subclasses leave each message's own delivery mode as it is.
     */
    public static final int UNSET = 0;

    /**
     * Equal to the JMS DeliveryMode.PERSISTENT value, so it can be compared directly with
     * Message.getJMSDeliveryMode().
     */
    public static final int PERSISTENT = 2;

    /**
     * Equal to the JMS DeliveryMode.NON_PERSISTENT value.
     */
    public static final int NON_PERSISTENT = 1;

    String name;

    String destination;

    /**
     * The default of -1 means no limit. In DefaultQueue a positive value is the queue depth that
     * write commits wait below. The field is volatile, so it is read without a lock.
     */
    protected volatile int priority = -1;

    protected volatile int deliveryMode = UNSET;

    protected boolean transacted = false;

    protected ThrottleBase listener = null;

    /**
     * Guarded by this object's monitor. Every change is pushed to the listener under the same
     * lock, so the listener sees the counts in order.
     */
    protected int refCount = 0;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return this.destination;
    }

    /**
     * The current count is pushed at once, so a newly attached listener starts in step with the
     * queue.
     */
    public synchronized void setListener(ThrottleBase listener) {
        this.listener = listener;

        if (listener != null) {
            listener.setState(this.refCount);
        }
    }

    public synchronized ThrottleBase getListener() {
        return this.listener;
    }

    public synchronized void increaseRefCount() {
        ++this.refCount;

        if (this.listener != null) {
            this.listener.setState(this.refCount);
        }
    }

    public synchronized void decreaseRefCount() {
        --this.refCount;

        if (this.listener != null) {
            this.listener.setState(this.refCount);
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public boolean isTransacted() {
        return this.transacted;
    }

    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() {
        return this.deliveryMode;
    }

    public abstract void start() throws QueueException2;

    public abstract void stop() throws QueueException2;

    public abstract boolean isRunning();

    /**
     * The returned handle is opaque to callers and is only passed back into dispatch, receive,
     * commit and rollback.
     */
    public abstract Object beginWrite() throws QueueException2;

    public abstract Object beginRead() throws QueueException2;

    public abstract void commit(Object transaction) throws QueueException2;

    /**
     * markRedelivered asks the queue to update each returned message before it becomes available
     * again.
     */
    public abstract void rollback(Object transaction, boolean markRedelivered)
            throws QueueException2;

    public abstract void redeliverExpired() throws QueueException2;

    public abstract long getTimeout() throws QueueException2;

    public abstract long getSize() throws QueueException2;

    public abstract Message receiveNoWait(Object transaction) throws QueueException2;

    public abstract Message receive(Object transaction, Selector2 selector)
            throws QueueException2;

    public abstract Message receive(Object transaction, Selector2 selector, long timeout)
            throws QueueException2, DeliveryException;

    public abstract Message receive(Object transaction, long timeout)
            throws QueueException2, DeliveryException;

    public abstract void acknowledge(Object transaction, String messageId)
            throws QueueException2;

    public abstract void asyncReceive(MessageHandler handler);

    public abstract void cancelWaiting(MessageHandler handler);

    /**
     * deliveryId must match the one recorded when the handler was parked, so a timer that arrives
     * late for an older wait has no effect.
     */
    public abstract void onTimeout(long deliveryId, int requestId);

    public abstract String getMessageId(Object transaction, Message message)
            throws QueueException2;

    public abstract void dispatch(Object transaction, Message message)
            throws QueueException2;

    public abstract SortedSet getPendingMessages() throws QueueException2;

    public abstract Message getMessageFromCache(Comparable key)
            throws QueueException2;

    public abstract void clear() throws QueueException2;
    
    public abstract long getDispatchedCount();
}
