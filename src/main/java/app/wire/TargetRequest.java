/*
 * Request carrying an optional queue destination on a caller-chosen feed, sent as text rather than
 * through DestinationHelper; it dispatches to MessageVisitor.visit(TargetRequest) and allocates an
 * IntValueMessage as its reply.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class TargetRequest extends Request
{
  com.garridex.synchroflow.synchromq.jms.QueueDestination target;

  public TargetRequest(int feed, com.garridex.synchroflow.synchromq.jms.QueueDestination target)
  {
    super(feed,true);
    this.target = target;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 27;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    if (target == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      // The destination travels as its toString() form, so the round trip holds only if the
      // QueueDestination constructor accepts that same string; writeUTF limits it to 65535 encoded
      // bytes.
      output.writeUTF(target.toString()); }
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Any nonzero presence byte leads to a new QueueDestination built from the UTF string.
    if (input.readByte() == 0)
      target = null;
    else
      target = new com.garridex.synchroflow.synchromq.jms.QueueDestination(input.readUTF());
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new IntValueMessage();
  }

  public void setTarget(com.garridex.synchroflow.synchromq.jms.QueueDestination target)
  {
    this.target = target;
  }


  public com.garridex.synchroflow.synchromq.jms.QueueDestination getTarget()
  {
    return target;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
