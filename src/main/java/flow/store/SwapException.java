/*
 * Checked exception carrying only a message, constructible only inside its package.
 */
package flow.store;

public class SwapException extends Exception {
    SwapException(String str) {
        super(str);
    }
}
