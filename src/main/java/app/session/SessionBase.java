/*
 * Keeps the transactions a session creates so closing the session rolls back any still open.
 * Subclasses register each new transaction; close needs an open session, closes the base handler
 * first, then rolls back the children and empties the list.
 */
package app.session;

import java.util.Vector;

import app.queue.ExpiryTask;
import app.queue.ProcessingException;
import app.queue.QueueException2;
import app.queue.QueueHandler;
import transaction.AbstractTransaction;

/**
 * This class provides operations common to producer and consumer sessions.
 */
public abstract class SessionBase extends QueueHandler {

    Vector children = new Vector();

    SessionBase(ExpiryTask queue) {
        super(queue);
    }

    void register(AbstractTransaction trans) {
        children.addElement(trans);
    }

    public void unregister(AbstractTransaction trans) {
        children.removeElement(trans);
    }

    public void close() throws QueueException2, ProcessingException {
        checkOpen();
        super.close();
        for (int i = 0; i < children.size(); i++) {
            AbstractTransaction trans = (AbstractTransaction) children.elementAt(i);
            if (!trans.isClosed()) {
                // Rollback failures are ignored so one failing transaction does not stop the
                // others from being rolled back.
                try {
                    trans.rollback();
                } catch (Exception e) {

                }
            }
        }
        children.clear();
    }

}
