package app.session;

import java.util.Properties;

import app.queue.ExpiryTask;
import app.queue.ProcessingException;
import app.queue.QueueException2;
import app.throttle.ThrottleBase;
import transaction.ConsumerTransaction;

/**
 * This class provides a producer session to the client.
 * It implements a variety of methods and delegates methods to classes like {@link ConsumerTransaction}
 * which are used in conjunction with this.
 */
public class ProducerSession extends SessionBase {
    Properties properties;

    public ProducerSession(ExpiryTask queue, Properties properties) {
        super(queue);
        this.properties = properties;
    }

    /* create a producer */
    public ConsumerTransaction createProducer() throws QueueException2, ProcessingException {
        // Fails on a closed session before any producer is built.
        checkOpen();
        ConsumerTransaction ct =
                new ConsumerTransaction(session, session.getQueue().beginWrite(),
                        this);
        // Registered so closing this session rolls back the producer if it is still open.
        register(ct);
        return ct;
    }

    /**
     * this returns the time to sleep given a {@link ProducerSession}
     * @return time to sleep in milliseconds.
     */
    public long getDelay() {
        ThrottleBase thr = session.getQueue().getListener();
        // A missing throttle means no delay; otherwise the throttle's current computed delay in
        // milliseconds is passed through unchanged.
        return thr != null ? thr.computeDelay() : 0;
    }

    /* close the session */
    public void close() throws QueueException2, ProcessingException {
        // Only the base close runs here; no queue detach happens for producers, unlike consumer
        // sessions.
        super.close();
    }
}
