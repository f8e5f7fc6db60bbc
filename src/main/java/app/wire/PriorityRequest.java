/*
 * Request carrying one int priority on a caller-chosen feed; it expects a PriorityReply and
 * dispatches to MessageVisitor.visit(PriorityRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class PriorityRequest
    extends Request
{
  int priority;

  public PriorityRequest(int feed, int priority)
  {
    super(feed,true);
    this.priority = priority;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 4;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Four big-endian bytes after the superclass fields; the value is sent as is, so any int,
    // negative included, reaches the reader unchanged.
    output.writeInt(priority);
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Reads the same four bytes back in the same position, after super.read.
    priority = input.readInt();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new PriorityReply();
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  public int getPriority()
  {
    return priority;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
