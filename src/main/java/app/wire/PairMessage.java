package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Generic two integer property message with sequence sent to 
 * the server. This allows sending sequenced messages with two 
 * integer properties.
 *
 */
public class PairMessage extends Request {
  
  /**
   * Both properties are plain ints sent in the order first, then second.
   */
  int first;
  int second;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param first first int property
   * @param second second int property
   */
  public PairMessage(int sequence, int first, int second) {
    
    // The client sequence is carried in the base request so the PairAckMessage can be matched.
    super(sequence, true);
    
    this.first = first;
    this.second = second;
  }

  public int getType() {
    // Type code 6 must stay unique; its reply uses 7.
    return 6;
  }

  /**
   * Returns the first integer property of this message.
   * @return value of the first property
   */
  public int getFirst () {
    return first;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // read must take first and second in this same order.
    stream.writeInt(first);
    stream.writeInt(second);
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    first = stream.readInt();
    second = stream.readInt();
  }

  protected Reply allocateReply() {
    // A pair request always gets a PairAckMessage, which has no body.
    return new PairAckMessage();
  }
  
  /**
   * Set second integer property
   * @param arg the second integer value
   */
  public void setSecond(int arg) {
    second = arg;
  }
  
  /**
   * Get the second integer property
   * @return value of the second property
   */
  public int getSecond() {
    return second;
  }
  
  /**
   * The cast requires the visitor to be a MessageVisitor, or ClassCastException is thrown.
   */
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
