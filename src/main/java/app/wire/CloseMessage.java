package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Close request message carrying an optional reason.
 *
 */
public class CloseMessage extends Request {
  
  /**
   * The reason is optional, and null is encoded as a 0 marker byte.
   */
  String reason;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param reason reason for the close
   */
  public CloseMessage(int sequence, String reason) {
    
    super(sequence, true);
    
    this.reason = reason;
  }

  public int getType() {
    return 25;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    
    // The marker keeps a null reason apart from an empty one.
    if (reason == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // writeUTF limits the encoded reason to 65535 bytes.
      stream.writeUTF(reason);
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
      reason = null;
    else
      reason = stream.readUTF();
  }

  protected Reply allocateReply() {
    // A close is always answered by a CloseAckMessage, which has no body.
    return new CloseAckMessage();
  }
  
  
  /**
   * Set the reason for the close.
   * @param arg the reason for the close
   */
  public void setReason(String arg) {
    reason = arg;
  }
  
  /**
   * Return the reason for the close.
   * @return the reason
   */
  public String getReason() {
    return reason;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
