/*
 * Reply of type 24 carrying one int value, the reply DestinationRequest allocates; its body after
 * the superclass fields is exactly four bytes.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class IntReply extends Reply
{
  int value;

  public IntReply()
  {
    // A reply that never had setValue called writes and reports 0.
    value = 0;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 24;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    output.writeInt(value);
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    // Reads the value after super.read, matching the order write uses.
    value = input.readInt();
  }

  public void setValue(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }
}
