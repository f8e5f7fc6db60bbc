/*
 * Put on a reply when a request names a service id that has no registered handler.
 */
package messaging;

public class NoServiceException extends Exception {
    public NoServiceException(String reason) {
        super(reason);
    }
}
