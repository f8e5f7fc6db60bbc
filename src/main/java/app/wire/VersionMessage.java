package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message that contains three integer values that identify
 * a version.
 * <p>
 * The reply to this message is {@link VersionAckMessage}.
 *
 */
public class VersionMessage extends Request {
  
  /**
   * The three parts are sent as ints in the order major, minor, patch.
   */
  int major;
  int minor;
  int patch;

  public VersionMessage(int major, int minor, int patch) {
    super(0, true);
    
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }
  
  /**
   * The no-argument form builds version 0.0.0 before read fills the fields.
   */
  public VersionMessage() {
    this(0,0,0);
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // read must consume major, minor and patch in this order.
    stream.writeInt(major);
    stream.writeInt(minor);
    stream.writeInt(patch);
  }
  
  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    major = stream.readInt();
    minor = stream.readInt();
    patch = stream.readInt();
  }
  
  /**
   * Produce a dot separated 00.00.00 version string
   * @return version string in the dot separated form.
   */
  public String toVersionString() {
    StringBuffer buffer = new StringBuffer();
    // Single-digit parts are zero-padded, so 1, 2, 15 gives "01.02.15"; parts of 100 or more print
    // in full, as with 100 giving "100".
    if (major < 10) buffer.append('0');
    buffer.append(major);
    buffer.append('.');
    if (minor < 10) buffer.append('0');
    buffer.append(minor);
    buffer.append('.');
    if (patch < 10) buffer.append('0');
    buffer.append(patch);
    return buffer.toString();
  }
  
  public int getType() {
    return 64;
  }

  protected Reply allocateReply() {
    // A version request is answered by a VersionAckMessage, which has no body.
    return new VersionAckMessage();
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
