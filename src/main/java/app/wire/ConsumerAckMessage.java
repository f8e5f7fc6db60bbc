package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This acknowledges consumer message.
 *
 */
public class ConsumerAckMessage extends Reply {
  
  /**
   * Count defaults to 0 when the server sets none.
   */
  int count = 0;
  
  public int getType() {
    return 20;
  }

  /**
   * Serialize message
   * @param os output serialization stream
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream os) throws IOException {
    super.write(os);
    // The count is a 4-byte int written after the base reply fields.
    os.writeInt(count);
  }

  /**
   * Unserialize message
   * @param in input serialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput in) throws IOException {
    super.read(in);
    // Read mirrors write, taking one int after the base fields.
    count = in.readInt();
  }

  /**
   * Set message count contained in this message
   * @param arg the value
   */
  public void setCount(int arg) {
    count = arg;
  }
  
  /**
   * Return message count
   * @return message count
   */
  public int getCount() {
    return count;
  }
}
