/*
 * Payload-free reply with type code 66, the one HeartbeatRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class HeartbeatReply
    extends Reply
{
  public HeartbeatReply()
  {
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 66;
  }
}
