/*
 * Request carrying one optional string after the superclass fields, on a caller-chosen feed; it
 * expects an AckReply and dispatches itself to MessageVisitor.visit(AckRequest).
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class AckRequest
    extends Request
{
  String text;

  public AckRequest(int feed,String text)
  {
    super(feed,true);
    this.text = text;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 0;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // A presence byte comes before the string: 0 for null, or 1 then writeUTF, which adds a
    // two-byte length and throws UTFDataFormatException past 65535 encoded bytes.
    if (text == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      output.writeUTF(text); }
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Mirrors write, but any nonzero presence byte, not only 1, is taken to mean a string follows.
    if (input.readByte() == 0)
      text = null;
    else
      text = input.readUTF();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new AckReply();
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
