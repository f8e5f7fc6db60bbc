package app.queue;

/**
 * Thrown by createQueue and registerQueue when the qualified name is already listed.
 */
public class QueueExistsException extends Exception {

    /**
     * <BR>There was already a queue created with the given name
     *
     * @param msg message of exception
     */
    public QueueExistsException(String msg) {
        super(msg);
    }
}
