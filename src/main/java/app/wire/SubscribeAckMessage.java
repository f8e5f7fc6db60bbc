package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subscribe server reply.
 *
 */
public class SubscribeAckMessage extends Reply {
  
  /**
   * Defaults to 0 when no mode is set; the meaning of each value is decided by the code that reads
   * it.
   */
  int ackMode = 0;
  
  public int getType() {
    return 34;
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // The mode is written as a 4-byte int after the base reply fields.
    stream.writeInt(ackMode);
  }
  
  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    // Read takes the same single int that write emits.
    ackMode = stream.readInt();
  }
  
  /**
   * Set the acknowledge mode for this consumer reply.
   * @param arg the acknowledge mode
   */
  public void setAckMode(int arg) {
    ackMode = arg;
  }
  
  /**
   * Get the acknowledge mode for this consumer
   * @return acknowledge mode
   */
  public int getAckMode() {
    return ackMode;
  }
}
