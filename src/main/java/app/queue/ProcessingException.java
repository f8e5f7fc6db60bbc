/*
 * Checked exception carrying only a message. Only app.queue code can create it.
 */
package app.queue;

public class ProcessingException extends Exception {

    ProcessingException(String message) {
        super(message);
    }
}
