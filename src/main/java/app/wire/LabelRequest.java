/*
 * Request on feed 0 carrying an optional label string; it allocates a LabelReply and dispatches to
 * MessageVisitor.visit(LabelRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class LabelRequest extends Request
{
  String label;

  public LabelRequest(String label)
  {
    super(0,true);
    this.label = label;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 59;
  }

  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // A null label is sent as a single 0 byte; otherwise 1 then writeUTF, which fails with
    // UTFDataFormatException beyond 65535 encoded bytes.
    if (label == null)
      output.writeByte(0);
    else {
      output.writeByte(1);
      output.writeUTF(label);
    }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Any nonzero byte is taken to mean a UTF string follows.
    if (input.readByte()==0)
      label = null;
    else
      label = input.readUTF();
  }

  public String getLabel() {
    return label;
  }

  protected Reply allocateReply()
  {
    return new LabelReply();
  }

  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
