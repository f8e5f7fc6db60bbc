package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request message carrying a timeout, a durable flag and a timestamp.
 * <p>
 * The reply is a {@link TimedPayloadMessage}.
 *
 */
public class TimedMessage extends Request {
  
  /**
   * Timeout is a 4-byte int and timestamp an 8-byte long, and both are sent as given without
   * checks.
   */
  int timeout;
  boolean durable;
  long timestamp;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param timeout timeout value
   * @param durable set to true if message is durable
   * @param timestamp timestamp
   */
  public TimedMessage(int sequence, int timeout, boolean durable, long timestamp) {
    
    // The client sequence is carried in the base request so the reply can be matched.
    super(sequence, true);
    
    this.timeout = timeout;
    this.durable = durable;
    this.timestamp = timestamp;
  }

  public int getType() {
    return 15;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // Order on the wire is timeout, durable, then timestamp, and read must match it.
    stream.writeInt(timeout);
    stream.writeBoolean(durable);
    // writeLong stores all 64 bits, so the full timestamp is preserved.
    stream.writeLong(timestamp);
  }
  
  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    timeout = stream.readInt();
    durable = stream.readBoolean();
    timestamp = stream.readLong();
  }

  protected Reply allocateReply() {
    // The reply is a TimedPayloadMessage whose payload may be null.
    return new TimedPayloadMessage();
  }
  
  /**
   * Set the timeout value
   * @param arg the timeout value
   */
  public void setTimeout(int arg) {
    timeout = arg;
  }
  
  /**
   * Return message timeout value
   * @return timeout value
   */
  public int getTimeout() {
    return timeout;
  }
  
  /**
   * Set if this message is durable.
   * @param arg the value
   */
  public void setDurable(boolean arg) {
    durable = arg;
  }
  
  /**
   * Returns true if this message is durable
   * @return true for a durable message
   */
  public boolean isDurable() {
    return durable;
  }
  
  /**
   * Set timestamp for this message
   * @param arg the value
   */
  public void setTimestamp(long arg) {
    timestamp = arg;
  }
  
  /**
   * Returns the timestamp for this message
   * @return timestamp value
   */
  public long getTimestamp() {
    return timestamp;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
