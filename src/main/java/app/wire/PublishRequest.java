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
 * Stream producer message that allows specifying destination.
 */
public class PublishRequest extends Request {
  
  TopicDestination destination;
  String correlationId;
  boolean persistent;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param destination destination to publish message
   * @param correlationId correlation ID
   * @param persistent for persistent messages
   */
  public PublishRequest(int sequence, TopicDestination destination, 
      String correlationId, boolean persistent) {
    
    // The second constructor argument is true here, as it is for most requests in this package;
    // ProducerMessage passes false.
    super(sequence, true);
    
    this.destination = destination;
    this.correlationId = correlationId;
    this.persistent = persistent;
  }

  public int getType() {
    return 21;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // Wire order is persistent flag, destination, then correlation ID, and read must consume them
    // in exactly this order.
    stream.writeBoolean(persistent);
    // A marker byte of 0 or 1 ahead of each optional field lets null round-trip, because the codec
    // and writeUTF are never given null.
    if (destination == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      DestinationCodec.write(destination, stream);
    }
    if (correlationId == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // writeUTF fails with an exception when the encoded string exceeds 65535 bytes.
      stream.writeUTF(correlationId);
    }
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    persistent = stream.readBoolean();
    // Any nonzero marker byte counts as present, not only 1.
    if (stream.readByte() == 0)
      destination = null;
    else
      destination = (TopicDestination)DestinationCodec.read(stream);
    if (stream.readByte() == 0)
      correlationId = null;
    else
      correlationId = stream.readUTF();
  }

  /**
   * Store persistent == true flag for this message.
   * @param arg the value
   */
  public void setPersistent(boolean arg) {
    persistent = arg;
  }
  
  /**
   * Return the persistency flag.
   * @return true if this message is persistent
   */
  public boolean isPersistent() {
    return persistent;
  }
  
  protected Reply allocateReply() {
    // The server answers a publish with an AckSequenceMessage.
    return new AckSequenceMessage();
  }
  
  /**
   * Set the destination to publish message to.
   * @param arg the destination
   */
  public void setDestination(TopicDestination arg) {
    destination = arg;
  }
  
  /**
   * Return topic destination to publish to.
   * @return topic destination
   */
  public TopicDestination getDestination() {
    return destination;
  }
  
  /**
   * Set the correlation ID on this message.
   * @param arg the value
   */
  public void setCorrelationId(String arg) {
    correlationId = arg;
  }
  
  /**
   * Return the correlation ID for this message.
   * @return correlation ID
   */
  public String getCorrelationId() {
    return correlationId;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
