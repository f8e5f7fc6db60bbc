/*
 * Marks the message as redelivered and sets JMSXDeliveryCount to 1 when absent, or to n+1
 * otherwise. Exceptions are ignored, and the same message is returned.
 */
package redelivery;

import javax.jms.Message;

public class RedeliveryCounter implements MessageProcessor {

    public Message process(Message msg, Object connection) {
        try {
            msg.setJMSRedelivered(true);
            int count = 1;
            if (msg.propertyExists("JMSXDeliveryCount")) {
                count = msg.getIntProperty("JMSXDeliveryCount");
                count ++;
            }
            msg.setIntProperty("JMSXDeliveryCount", count);
        }
        catch (Exception ex) { }
        
        return msg;
    }

}
