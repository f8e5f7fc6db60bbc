package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request range of messages to be fetched from server.
 *
 */
public class RangeMessage extends Request {
  
  /**
   * All three ints are sent exactly as given, with no check that start is not greater than end or
   * that count is nonnegative.
   */
  int start;
  int end;
  int count;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param start start index
   * @param end end index
   * @param count message count
   */
  public RangeMessage(int sequence, int start, int end, int count) {
    
    // The sequence passed in is the client sequence the reply is matched against.
    super(sequence, true);
    
    this.start = start;
    this.end = end;
    this.count = count;
  }

  public int getType() {
    return 53;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // Order on the wire is start, end, count, and read depends on that order.
    stream.writeInt(start);
    stream.writeInt(end);
    stream.writeInt(count);
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    start = stream.readInt();
    end = stream.readInt();
    count = stream.readInt();
  }

  protected Reply allocateReply() {
    // A range request is answered by a RangeAckMessage, which has no body.
    return new RangeAckMessage();
  }
  
  /**
   * Set start index for range.
   * @param arg the value
   */
  public void setStart(int arg) {
    start = arg;
  }
  
  /**
   * Returns the start index for range messaging.
   * @return start index
   */
  public int getStart() {
    return start;
  }
  
  /**
   * Set end index for range.
   * @param arg the value
   */
  public void setEnd(int arg) {
    end = arg;
  }
  
  /**
   * Returns the end index for the range
   * @return end index
   */
  public int getEnd() {
    return end;
  }
  
  /**
   * Set message count.
   * @param arg the value
   */
  public void setCount(int arg) {
    count = arg;
  }
  
  /**
   * Return message count.
   * @return message count
   */
  public int getCount() {
    return count;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
