package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;
import com.garridex.synchroflow.synchromq.jms.DestinationCodec;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Generic request message sent to the server carrying
 * an optional topic destination.
 *
 */
public class DestinationMessage extends Request {
  
  /**
   * Optional; null is encoded as a 0 marker byte.
   */
  TopicDestination destination = null;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param destination the destination
   */
  public DestinationMessage(int sequence, TopicDestination destination) {
    super(sequence, true);
    this.destination = destination;
  }

  public int getType() {
    return 29;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // The marker byte means DestinationCodec is never handed null.
    if (destination == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // Here the destination goes through DestinationCodec, not its string form.
      DestinationCodec.write(destination, stream);
    }
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    // Any nonzero marker counts as present.
    if (stream.readByte() == 0)
      destination = null;
    else
      destination = (TopicDestination)DestinationCodec.read(stream);
  }

  protected Reply allocateReply() {
    return new IntValueNode();
  }
  
  /**
   * Set the destination of this request.
   * @param arg the value
   */
  public void setReply(TopicDestination arg) {
    // Replaces the destination that write will send.
    destination = arg;
  }
  
  /**
   * Return the destination to bind for this message.
   * @return destination
   */
  public TopicDestination getDestination() {
    return destination;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
