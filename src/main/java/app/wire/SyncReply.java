/*
 * Payload-free reply with type code 14, the one SyncRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class SyncReply extends Reply
{
  public SyncReply()
  {
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 14;
  }
}
