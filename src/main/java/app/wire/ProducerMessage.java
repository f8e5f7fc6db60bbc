package app.wire;

import jms.message.JmsMessage;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream producer message.
 */
public class ProducerMessage extends Request {
  
  /**
   * The producer ID is always written, even when there is no payload.
   */
  int producerId;
  JmsMessage payload;
  
  /**
   * Create new serialized message
   * @param sequence client sequence
   * @param id the producer ID of this message
   * @param payload the payload of this message
   */
  public ProducerMessage(int sequence, int id, JmsMessage payload) {
    // False here differs from the other requests; together with isAsync it decides whether a reply
    // is allocated.
    super(sequence, false);
    this.producerId = id;
    this.payload = payload;
  }

  public int getType() {
    return 2;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    stream.writeInt(producerId);
    if (payload == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // The payload is expected to write its own leading int type, because read takes an int
      // before creating the message.
      payload.writeTo(stream);
    }
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    producerId = stream.readInt();
    if (stream.readByte() == 0)
      payload = null;
    else {
      // The leading int picks the concrete message class, and readFrom then reads the remaining
      // payload fields.
      int jmship = stream.readInt();
      payload = JmsMessage.createMessage(jmship);
      payload.readFrom(stream);
    }
  }

  protected Reply allocateReply() {
    // Only asynchronous sends get a ProducerAckMessage; otherwise null means no reply object is
    // allocated.
    return isAsync() ? new ProducerAckMessage() : null;
  }
  
  
  /**
   * Set producer ID
   * @param id producer id
   */
  public void setProducerId(int id) {
    producerId = id;
  }
  
  /**
   * Return the producer ID of this message.
   * @return producer ID
   */
  public int getProducerId() {
    return producerId;
  }
  
  /**
   * Set the payload for this message.
   * @param arg the payload
   */
  public void setPayload(JmsMessage arg) {
    payload = arg;
  }
  
  /**
   * Get payload for this message
   * @return payload value
   */
  public JmsMessage getPayload() {
    return payload;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
