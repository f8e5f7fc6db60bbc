/*
 * Reply of type 42 carrying an optional string, the reply TextRequest allocates.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class TextReply extends Reply
{
  String text;

  public TextReply()
  {
    text = null;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 42;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Presence byte 0 for null, else 1 then writeUTF; an empty string still counts as present and
    // takes 1+2 = 3 bytes.
    if (text ==null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      output.writeUTF(text); }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Any nonzero byte means a UTF string follows.
    if (input.readByte()==0)
      text = null;
    else
      text = input.readUTF();
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }
}
