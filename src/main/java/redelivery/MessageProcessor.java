package redelivery;

import javax.jms.Message;

/** 
 * Interface for processing a message.
 *
 */
public interface MessageProcessor {

    /**
     * The method that must be implemented by the processors
     * @param msg the Message to process
     * @param connection an additional context object
     * @return the processed message
     */
    Message process(Message msg, Object connection);
}
