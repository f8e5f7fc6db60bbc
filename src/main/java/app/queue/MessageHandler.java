package app.queue;

import javax.jms.Message;

import app.threadpool.Task;

import expr.Selector2;

/**
 * A pool task that carries one message. Subclasses supply the handling and pool placement; this
 * class only holds the payload, delivery id, selector and time to live.
 */
public abstract class MessageHandler implements Task {

    /** Actual message to be processed. */
    Object payload = null;

    /** Optional message selector - may be null. */
    protected Selector2 selector = null;

    /** Message time to live. */
    long ttl = -1L;
    
    /** DeliveryId of message to be processed. */
    long deliveryId = -1L;

    /**
     * No selector and a ttl of -1. The delivery id also stays -1 until setDeliveryId is called.
     */
    protected MessageHandler() {
        this(null,-1L);
    }
    
    protected MessageHandler(Selector2 selector) {
        // The int -1 widens to -1L, so this gives the same ttl as the no-argument constructor.
        this(selector,-1);
    }
    
    protected MessageHandler(Selector2 selector, long ttl) {
        this.selector = selector;
        this.ttl = ttl;
    }
    
    // task specific implementations

    public abstract boolean canRun();
    public abstract void onMessage(String queueName, Message message);
    public abstract void onError(Exception ex);
    public abstract boolean isLongTask();
    public abstract String getPoolName();
    public abstract String getCategory();
    public abstract void run();
    public abstract void cancel();
    

    /**
     * Set the message to be processed.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Get the message to be processed.
     */
    public Object getPayload() {
        return this.payload;
    }

    /**
     * Set the message delivery id to be processed.
     */
    public void setDeliveryId(long deliveryId) {
        this.deliveryId = deliveryId;
    }

    /**
     * Get the message delivery id to be processed.
     */
    public long getDeliveryId() {
        return this.deliveryId;
    }
    
   /**
    * Returns the optional selector for this task.
    */
    public Selector2 getSelector() {
        return selector;
    }
    
    /**
     * Returns the time to live for this task.
     * @return time to live in ms
     */
    public long getTtl() {
        return ttl;
    }
}
