package app.queue;

/**
 * Checked exception thrown when creating, starting, stopping or clearing a queue fails.
 */
public class QueueException2 extends Exception {

    /**
     * <BR>Something bad happened when managing a queue.
     *
     * @param s detail message string to explain that exception
     */
    public QueueException2(String s) {
        super(s);
    }
}
