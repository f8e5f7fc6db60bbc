package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This message represents a session request.
 *
 */
public class SessionMessage extends Request {
  
  /**
   * Sent in string form and rebuilt through the QueueDestination constructor on read.
   */
  QueueDestination destination;
  String name;
  
  /**
   * Create session message
   * @param sequence the sequence of this message
   * @param destination the destination
   * @param name the name of session
   */
  public SessionMessage(int sequence, QueueDestination destination, String name) {
    // The sequence identifies which SessionAckMessage belongs to this request.
    super(sequence, true);
    this.destination = destination;
    this.name = name;
  }

  public int getType() {
    // Type code 17; its reply SessionAckMessage uses 18.
    return 17;
  }

  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    
    // Each optional field carries a 0 or 1 marker so that null survives the round trip.
    if (destination == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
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
    
    // read follows the write order, destination then name.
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
    // The reply returns the ID assigned to the session.
    return new SessionAckMessage();
  }
  
  /**
   * Store destination of this session.
   * @param arg destination to store
   */
  public void setDestination(QueueDestination arg) {
    destination = arg;
  }
  
  /**
   * Returns the destination to bind 
   * @return destination
   */
  public QueueDestination getDestination() {
    return destination;
  }
  
  /**
   * Set the name of this session.
   * @param arg name to use
   */
  public void setName(String arg) {
    name = arg;
  }
  
  /**
   * Return the name
   * @return name to reference by this session
   */
  public String getName() {
    return name;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor) v).visit(this);
  }
}
