/*
 * Payload-free reply with type code 56, the one RangeRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class RangeReply
    extends Reply
{
  public RangeReply()
  {
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 56;
  }
}
