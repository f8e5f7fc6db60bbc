/*
 * Wraps one subscriber queue's consumer transaction for a topic as a single-use unit. Messages are
 * sent through it, and a commit or rollback then ends it. Ending it tells the owning Envelope via
 * finish and marks it invalid, so any later send, commit or rollback throws QueueException.
 */
package app.topic;

import app.queue.QueueException;
import jms.message.JmsMessage;
import org.apache.log4j.Logger;
import transaction.ConsumerTransaction;

public class SubscriptionTransaction {
    static Logger logger = Logger.getLogger("topic.SubTX");
    Envelope manager;
    ConsumerTransaction queue;
    String topicName;
    boolean valid = true;

    protected SubscriptionTransaction(Envelope manager, ConsumerTransaction queue, String topicName) {
        this.manager = manager;
        this.queue = queue;
        this.topicName = topicName;
    }

    protected Envelope getManager() {
        return this.manager;
    }

    protected void send(JmsMessage jmsMessage) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("发送消息给订阅者的队列:").append(this.queue.getName()).append("...").toString());
        }

        if (!this.valid) {
            throw new QueueException("The transaction is invalid");
        }
        this.queue.send(jmsMessage);
    }

    protected long commit() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("提交订阅者的队列:").append(this.queue.getName()).append("...").toString());
        }

        if (!this.valid) {
            throw new QueueException("The transaction is invalid");
        }
        // The queue is committed before finish and invalidation, so a failing commit leaves this
        // transaction valid and the manager not notified.
        this.queue.commit();

        this.manager.finish(this);
        this.valid = false;
        // Returns the queue's record id, read after the commit.
        return this.queue.getRecordId();
    }

    protected void rollback() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append("回滚订阅者的队列:").append(this.queue.getName()).append("...").toString());
        }

        if (!this.valid) {
            throw new QueueException("The transaction is invalid");
        }
        // Same ordering as commit: a failing rollback leaves the transaction valid.
        this.queue.rollback();

        this.manager.finish(this);
        this.valid = false;
    }

    protected boolean isValid() {
        return this.valid;
    }
}
