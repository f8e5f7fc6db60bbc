package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *    ack sequence and return integer value
 *
 */
public class AckSequenceMessage extends Reply {
  
  /**
   * Defaults to 0 when no sequence has been set.
   */
  int sequence = 0;
  
  public int getType() {
    return 22;
  }

  /**
   * Serialize message
   * @param os output serialization stream
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream os) throws IOException {
    super.write(os);
    // The sequence is written after the base reply fields as a 4-byte big-endian int.
    os.writeInt(sequence);
  }

  /**
   * Unserialize message
   * @param in input serialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput in) throws IOException {
    super.read(in);
    sequence = in.readInt();
  }

  /**
   * Set sequence.
   * @param arg the value
   */
  public void setSequence(int arg) {
    sequence = arg;
  }
  
  /**
   * Return the reply sequence.
   * @return sequence
   */
  public int getSequence() {
    return sequence;
  }
}
