package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subscribe request.
 *
 */
public class SubscribeMessage extends Request {
  
  /**
   * Neither value is validated, so prefetch is sent as given, even when it is zero or negative.
   */
  boolean noLocal;
  int prefetch;
  
  /**
   * Create subscription request
   * @param noLocal no local option
   * @param prefetch prefetch size
   */
  public SubscribeMessage(boolean noLocal, int prefetch) {
    // Sequence is fixed to 0 for subscribe requests.
    super(0, true);
    this.noLocal = noLocal;
    this.prefetch = prefetch;
  }
  
  public int getType() {
    return 33;
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    // Order on the wire is the noLocal flag, then the 4-byte prefetch.
    stream.writeBoolean(noLocal);
    stream.writeInt(prefetch);
  }
  
  
  /**
   * Unserialize message.
   * @param stream input deserialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput stream) throws IOException {
    super.read(stream);
    
    noLocal = stream.readBoolean();
    prefetch = stream.readInt();
  }
  
  protected Reply allocateReply() {
    // A subscribe request is answered by SubscribeAckMessage, which carries the acknowledge mode.
    return new SubscribeAckMessage();
  }
  
  
  /**
   * Set no local option
   * @param arg the value
   */
  public void setNoLocal(boolean arg) {
    noLocal = arg;
  }
  
  /**
   * Return the noLocal value
   * @return noLocal value
   */
  public boolean isNoLocal() {
    return noLocal;
  }
  
  /**
   * Set prefetch value for this consumer
   * @param arg the value
   */
  public void setPrefetch(int arg) {
    prefetch = arg;
  }
  
  /**
   * Return prefetch size value
   * @return prefetch size value
   */
  public int getPrefetch() {
    return prefetch;
  }
  
  public void accept(RequestVisitor v) {
    ((MessageVisitor)v).visit(this);
  }
}
