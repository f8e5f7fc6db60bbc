package app.queue;

/**
 * A message could not be delivered to a receiver, for example because the receive timed out.
 */
public class DeliveryException extends Exception {

    /**
     * Carries only a message text; no cause is kept.
     */
    public DeliveryException(String s) {
        super(s);
    }
}
