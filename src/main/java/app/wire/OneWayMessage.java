/*
 * Request on feed 0 with flag false; allocateReply gives null and accept calls no visitor.
 */
package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class OneWayMessage extends Request {

  public OneWayMessage()
  {
    super(0,false);
  }

  public int getType()
  {
    return 63;
  }

  protected Reply allocateReply()
  {
    return null;
  }

  public void accept(RequestVisitor visitor)
  {
  }
}
