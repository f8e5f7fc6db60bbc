/*
 * Payload-free reply whose only behaviour is reporting type code 48.
 */
package app.wire;

import messaging.Reply;

public class ReleaseReply extends Reply
{
  public ReleaseReply()
  {
  }

  public int getType()
  {
    return 48;
  }
}
