/*
 * Field-free request on feed 0 that does not override write or read, so its wire content is
 * whatever the superclass writes; it expects a HeartbeatReply.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class HeartbeatRequest
    extends Request
{
  public HeartbeatRequest()
  {
    super(0,true);
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 12;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new HeartbeatReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
