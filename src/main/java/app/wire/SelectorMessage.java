package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Set selector on consumer.
 *
 */
public class SelectorMessage extends Request {
  
  /**
   * The selector is optional and null is encoded as a 0 marker byte.
   */
  String selector;
  
  /**
   * Create selector message
   * @param selector the selector string
   */
  public SelectorMessage(String selector) {
    // Sequence 0 is fixed here, so callers cannot set a sequence for this request.
    super(0, true);
    this.selector = selector;
  }

  public int getType() {
    return 37;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // A null selector is written as a single 0 byte and reads back as null, not as an empty
    // string.
    if (selector == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // writeUTF limits the encoded selector to 65535 bytes.
      stream.writeUTF(selector);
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
      selector = null;
    else
      selector = stream.readUTF();
  }

  protected Reply allocateReply() {
    return new SelectorAckMessage();
  }
  
  /**
   * Set message selector string.
   * @param arg the string
   */
  public void setSelector(String arg) {
    selector = arg;
  }
  
  /**
   * Get selector string
   * @return selector string
   */
  public String getSelector() {
    return selector;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
