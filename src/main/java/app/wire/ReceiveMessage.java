/*
 * A request with no payload fields, sent with sequence 0 and answered by a ReceiveAckMessage.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

/**
 * Receive request message.
 *
 */
public class ReceiveMessage extends Request {
  
  public ReceiveMessage() {
    super(0, true);
  }
  
  public int getType() {
    return 35;
  }
  
  protected Reply allocateReply() {
    return new ReceiveAckMessage();
  }
  
  /**
   * Any visitor that is not a MessageVisitor fails this cast with a ClassCastException.
   */
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
