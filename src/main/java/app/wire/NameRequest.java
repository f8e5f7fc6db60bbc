/*
 * Request on feed 0 carrying an optional name string; it expects a NameReply and dispatches to
 * MessageVisitor.visit(NameRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class NameRequest extends Request
{
  String name;

  public NameRequest(String name)
  {
    super(0,true);
    this.name = name;
  }

  /**
   * Leaves name null, so an instance built this way writes a lone 0 presence byte; read can later
   * fill the field.
   */
  public NameRequest()
  {
    super(0,true);
  }

  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Presence byte 0 for null, else 1 followed by writeUTF, which fails past 65535 encoded bytes.
    if (name == null) {
      output.writeByte(0);
    } else {
      output.writeByte(1);
      output.writeUTF(name);
    }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    if (input.readByte()==0)
      name = null;
    else
      name = input.readUTF();
  }

  public String getName() {
    return name;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 57;
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new NameReply();
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
