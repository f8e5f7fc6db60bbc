/*
 * Request carrying one int count after the superclass fields, passing a caller-chosen feed to the
 * superclass and expecting a CountReply.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class CountRequest extends Request
{
  int count;

  public CountRequest(int feed, int count)
  {
    super(feed,true);
    this.count = count;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 49;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Always four bytes, big-endian as DataOutputStream writes ints; read must take this field
    // back in the same position.
    output.writeInt(count);
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Read order matches write: superclass fields first, then the count.
    count = input.readInt();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new CountReply();
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public int getCount()
  {
    return count;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
