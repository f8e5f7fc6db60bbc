/*
 * Request carrying one int limit after the superclass fields, passing a caller-chosen feed to the
 * superclass and expecting a LimitReply with an optional JmsMessage.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class LimitRequest extends Request
{
  int limit;

  public LimitRequest(int feed, int limit)
  {
    super(feed,true);
    this.limit = limit;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 39;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Four big-endian bytes; read must take this field back right after super.read, matching this
    // order.
    output.writeInt(limit);
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Order matches write: superclass fields, then the limit.
    limit = input.readInt();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new LimitReply();
  }

  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  public int getLimit()
  {
    return limit;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
