/*
 * Payload-free reply with type code 1, the one AckRequest allocates; toString prefixes "AckRep: "
 * to the superclass text.
 */
package app.wire;

import messaging.Reply;

public class AckReply
    extends Reply
{
  public AckReply()
  {
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 1;
  }

  /**
   * @return String
   */
  public String toString()
  {
    return "AckRep: "+super.toString();
  }
}
