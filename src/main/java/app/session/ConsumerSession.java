package app.session;

import java.util.Properties;

import app.queue.ExpiryTask;
import app.queue.ProcessingException;
import app.queue.QueueException2;
import transaction.ProducerTransaction;

/**
 * This class provides a consumer session to the client.
 * It implements a variety of methods and delegates methods to classes like {@link ProducerTransaction}
 * which are used in conjunction with this.
 */
public class ConsumerSession extends SessionBase {
    Properties properties;
    public ConsumerSession(ExpiryTask queue, Properties properties) {
        super(queue);
        // The underlying queue is opened when the consumer session is created, so a matching
        // detach is needed on close.
        queue.getQueue().increaseRefCount();
        this.properties = properties;
    }

    /**
     * called by the client to create a consumer
     * @return a consumer
     */
    public ProducerTransaction createConsumer(boolean sync) throws QueueException2, ProcessingException {
        checkOpen();
        ProducerTransaction pt =
                new ProducerTransaction(session, session.getQueue().beginRead(),
                        this,
                        sync);
        // Registered so an open consumer is rolled back when the session closes.
        register(pt);
        return pt;
    }

    /**
     * closes a session
     */
    public void close() throws QueueException2, ProcessingException {
        // Detach runs only for an open session and before the base close, so it happens
        // even if the base close then fails.
        checkOpen();
        session.getQueue().decreaseRefCount();
        super.close();
    }
}
