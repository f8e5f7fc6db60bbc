package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *    Return single integer value
 *
 */
public class IntValueMessage extends Reply {
  
  /**
   * Defaults to 0, so a reply that is written without a call to setValue carries 0.
   */
  int value = 0;
  
  /**
   * Type code 28 identifies this reply on the wire, and it must stay unique among message types.
   */
  public int getType() {
    return 28;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // The value follows the base reply fields, and read consumes it in the same position.
    stream.writeInt(value);
  }

  /**
   * unserialize message
   * @param in input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput in) throws IOException {
    super.read(in);
    value = in.readInt();
  }

  /**
   * Set integer attribute 'value'
   * @param arg the integer attribute
   */
  public void setValue(int arg) {
    value = arg;
  }
  
  /**
   * Get integer attribute 'value'
   * @return value the integer attribute
   */
  public int getValue() {
    return value;
  }
}
