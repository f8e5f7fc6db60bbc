/*
 * Exception put on a reply when a request passes its deadline.
 */
package messaging;

public class RequestTimeoutException extends Exception {
    public RequestTimeoutException(String reason) {
        super(reason);
    }
}
