/*
 * Field-free request on feed 0 that sends only superclass fields, expects a SyncReply and
 * dispatches to MessageVisitor.visit(SyncRequest).
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class SyncRequest extends Request
{
  public SyncRequest()
  {
    super(0,true);
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 13;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new SyncReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
