package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Receive reply message.
 * <p>
 * This is the reply to {@link ReceiveMessage}.
 *
 */
public class ReceiveAckMessage extends Reply {
  
  /**
   * Optional; null is encoded as a 0 marker byte.
   */
  String text;
  
  public int getType() {
    return 36;
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    
    // The marker byte lets null and the empty string be told apart on the wire.
    if (text == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // writeUTF limits the encoded text to 65535 bytes.
      stream.writeUTF(text);
    }
  }
  
  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    
    if (stream.readByte() == 0)
      text = null;
    else
      text = stream.readUTF();
  }
  
  /**
   * Set text string of this message
   * @param arg the text
   */
  public void setText(String arg) {
    text = arg;
  }
  
  /**
   * Return text
   * @return text
   */
  public String getText() {
    return text;
  }
}
