package app.wire;

import jms.message.JmsMessage;
import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply to {@link TimedMessage} that carries an optional message payload.
 *
 */
public class TimedPayloadMessage extends Reply {

  /**
   * Null means the reply carries no message, encoded as a 0 marker byte.
   */
  JmsMessage payload = null;
  
  public int getType() {
    return 16;
  }
  
  /**
   * Serialize message
   * @param stream where to write data
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream stream) throws IOException {
    super.write(stream);
    
    // The marker byte tells read whether a type int and payload follow.
    if (payload == null)
      stream.writeByte(0);
    else {
      stream.writeByte(1);
      // writeTo must emit the leading int type that read consumes before readFrom.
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
    
    if (stream.readByte() == 0)
      payload = null;
    else {
      // The type int chooses the concrete class that createMessage instantiates before its fields
      // are read.
      int jmship = stream.readInt();
      payload = JmsMessage.createMessage(jmship);
      payload.readFrom(stream);
    }
  }
  
  /**
   * Set payload for this message
   * @param arg the payload arg
   */
  public void setPayload(JmsMessage arg) {
    payload = arg;
  }
  
  /**
   * Get the payload of this message 
   * @return message payload
   */
  public JmsMessage getPayload() {
    return payload;
  }
}
