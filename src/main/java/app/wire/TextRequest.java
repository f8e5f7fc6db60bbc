/*
 * Field-free request on feed 0 that sends only superclass fields, expecting a TextReply and
 * dispatching to MessageVisitor.visit(TextRequest).
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class TextRequest extends Request
{
  public TextRequest()
  {
    super(0,true);
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 41;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new TextReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
