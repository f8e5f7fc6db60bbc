/*
 * Field-free request on feed 0 with no write or read override, so only superclass fields go on the
 * wire; it expects a SessionReply.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class SessionRequest extends Request
{
  public SessionRequest()
  {
    super(0,true);
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 43;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new SessionReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
