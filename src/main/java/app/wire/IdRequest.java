/*
 * Request carrying one int id after the superclass fields; it expects an IdReply and dispatches to
 * MessageVisitor.visit(IdRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class IdRequest
    extends Request
{
  int id;

  public IdRequest(int id)
  {
    // Unlike the requests that take a feed argument, this one always passes feed 0 to the
    // superclass.
    super(0,true);
    this.id = id;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 8;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Four bytes after the superclass fields; read takes them back in the same position.
    output.writeInt(id);
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    id = input.readInt();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new IdReply();
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
