/*
 * Reply of type 58 carrying an optional name, the one NameRequest allocates.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class NameReply extends Reply {
  String name = null;

  public NameReply() {
  }

  public int getType() {
    return 58;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // A null name is sent as a lone 0 byte; otherwise 1 then writeUTF with its two-byte length
    // prefix.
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
    // Any nonzero byte means a name follows.
    if (input.readByte()==0)
      name = null;
    else
      name = input.readUTF();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
