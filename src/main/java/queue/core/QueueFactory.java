/*
 * Creation contract for named queues, implemented by QueueManager.
 */
package queue.core;

import app.queue.AbstractQueue;

import app.queue.QueueException2;

public interface QueueFactory {

    public AbstractQueue createQueue(String queueName)
        throws QueueException2;
}
