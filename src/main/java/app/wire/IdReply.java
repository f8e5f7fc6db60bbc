/*
 * Payload-free reply with type code 9, the one IdRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class IdReply
    extends Reply
{
  public IdReply()
  {
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 9;
  }
}
