package flow.store;

import java.util.SortedSet;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
 * A base class for implementation of a MessageStore
 */
public abstract class AbstractMessageStore implements MessageSwap {

    /**
     * creates a SwapKey for a Message
     * @param queueName the target queue
     * @param message the message
     * @param sequence the number
     * @return the key
     */
    public SwapKey createEntry(String queueName, Message message,
                               long sequence) {
        // Returns null if reading any header fails, and storeMessage then passes that null key on.
        SwapKey result = null;
        int priority = 0;
        long arrivaltime = 0;
        try {
            // Inverts priority so JMS priority 9 maps to 0 and 0 to 9; for example priority 4
            // gives 5.
            priority = 9 - message.getJMSPriority();
            arrivaltime = message.getJMSTimestamp();
            if (arrivaltime == 0) {
                // A zero timestamp means none was set, so the current time stands in as arrival
                // time.
                arrivaltime = System.currentTimeMillis();
            }
            result = new SwapKey(queueName,
                message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT,
                priority,
                arrivaltime,
                sequence,
                message.getJMSExpiration());
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * stores a message and returns the key associated to it
     * @param queueName name of the queue
     * @param message the Message
     * @return a key
     */
    public SwapKey storeMessage(String queueName, Message message)
        throws Exception {
        // Stores always use sequence 0.
        SwapKey result = createEntry(queueName, message, 0);
        updateMessage(result, message);
        return result;
    }

    /**
     * update a message
     */
    public abstract void updateMessage(SwapKey key, Message message) throws Exception;

    /**
     * removes a message by key
     */
    public abstract void removeMessage(SwapKey key) throws Exception;

    /**
     * removes a queue and all files for it
     */
    public abstract void removeQueue(String queuename) throws Exception;

    /** 
     * gets a set of swap keys (SwapKey) given a queue name 
     */
    public abstract SortedSet listQueueKeys(String queuename) throws Exception;

    /**
     * Load message.
     * 
     * @param keyObject the key to load
     * @return the message
     */
    public abstract Message loadMessage(SwapKey keyObject) throws Exception;

    /**
     * Tests to see if a queue exists in this store
     * @param queuename to test
     * @return flag to indicate exists on this store
     */
    public abstract boolean hasQueue(String queuename);
}
