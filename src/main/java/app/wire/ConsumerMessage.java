package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This message represents a consumer request.
 *
 */
public class ConsumerMessage extends Request {
  
  /**
   * The destination travels as its toString form and is rebuilt with the QueueDestination
   * constructor, so that constructor must accept what toString produces.
   */
  QueueDestination destination;
  String name;
  
  /**
   * Create consumer message
   * @param sequence the sequence of this message
   * @param destination the destination
   * @param name the name of consumer
   */
  public ConsumerMessage(int sequence, QueueDestination destination, String name) {
    super(sequence, true);
    this.destination = destination;
    this.name = name;
  }

  /**
   * Type code 19; its reply ConsumerAckMessage uses 20.
   */
  public int getType() {
    return 19;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    
    // Each optional field has a 0 or 1 marker byte so that null is preserved.
    if (destination == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // Unlike PublishRequest, this uses the string form rather than DestinationCodec.
      stream.writeUTF(destination.toString());
    }
    
    if (name == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      stream.writeUTF(name);
    }
  }

  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    
    // Fields are read in the order destination, then name, matching write.
    if (stream.readByte() == 0)
      destination = null;
    else
      destination = new QueueDestination(stream.readUTF());
    
    if (stream.readByte() == 0)
      name = null;
    else
      name = stream.readUTF();
  }

  protected Reply allocateReply() {
    // A consumer request is answered with a ConsumerAckMessage carrying a count.
    return new ConsumerAckMessage();
  }
  
  /**
   * Set the destination of this consumer
   * @param arg the destination
   */
  public void setDestination(QueueDestination arg) {
    destination = arg;
  }
  
  /**
   * Returns the destination of this consumer
   * @return destination to bind consumer to
   */
  public QueueDestination getDestination() {
    return destination;
  }
  
  /**
   * Set the name of this consumer
   * @param arg the name of this consumer
   */
  public void setName(String arg) {
    name = arg;
  }
  
  /**
   * Return the name of this consumer.
   * @return name of this consumer
   */
  public String getName() {
    return name;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
