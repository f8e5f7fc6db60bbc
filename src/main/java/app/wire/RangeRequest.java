/*
 * Request carrying one int range on a caller-chosen feed; it expects a RangeReply and dispatches
 * to MessageVisitor.visit(RangeRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class RangeRequest
    extends Request
{
  /**
   * Set by the constructor or by read; the class offers a getter for it.
   */
  int range;

  public RangeRequest(int feed, int range)
  {
    super(feed,true);
    this.range = range;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 55;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Four big-endian bytes after the superclass fields; read consumes them in the same position.
    output.writeInt(range);
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    range = input.readInt();
  }

  public int getRange()
  {
    return range;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new RangeReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
