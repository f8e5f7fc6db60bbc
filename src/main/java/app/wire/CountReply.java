/*
 * Payload-free reply with type code 50, the one CountRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class CountReply extends Reply
{
  public CountReply()
  {
  }

  public int getType()
  {
    return 50;
  }
}
