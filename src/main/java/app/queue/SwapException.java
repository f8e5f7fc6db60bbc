/*
 * Checked exception carrying only a message text, constructible from any package.
 */
package app.queue;

public class SwapException extends Exception {

    public SwapException(String message) {
        super(message);
    }
}
