/*
 * Sends a request out, and reports failures as a JMSException.
 */
package messaging;

import javax.jms.JMSException;

public interface Transport {
    public void send(Request request) throws JMSException;
}
