package callback;

import connection.ConnectionException;

import net.melroro.Connection2;

/**
 * Contract for an object that can send itself over a Connection2 and later be told the send was
 * acknowledged.
 */
public interface MessageHandler
{
  /**
   * Deliver a message over the given connection.
   * @param conn The connection for which the message will be delivered
   * @throws ConnectionException thrown if conn has problems with
   * sending the message.
   */
  public void deliver (Connection2 conn) throws ConnectionException;
  /**
   * Acknowledge a delivered message.
   * @param conn The connection for which the message was delivered
   */
  public void acknowledge (Connection2 conn);
}
