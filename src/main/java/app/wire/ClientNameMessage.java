package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends the client name to the server.
 *
 */
public class ClientNameMessage extends Request {
  
  /**
   * The name may be null, which is encoded as a 0 marker byte.
   */
  String clientName;
  
  public ClientNameMessage(String clientName) {
    // Sequence is fixed at 0 for this request.
    super(0, true);
    this.clientName = clientName;
  }
  
  public int getType() {
    return 31;
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // The marker byte keeps null apart from an empty name.
    if (clientName == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      stream.writeUTF(clientName);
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
      clientName = null;
    else
      clientName = stream.readUTF();
  }
  
  protected Reply allocateReply() {
    // The server acknowledges with a ClientNameAckMessage, which has no body.
    return new ClientNameAckMessage();
  }
  
  /**
   * Return the name of this client
   * @return name of this client
   */
  public String getClientName() {
    return clientName;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor)v).visit(this);
  }
}
