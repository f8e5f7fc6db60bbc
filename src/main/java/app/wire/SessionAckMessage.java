package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply to session message.
 *
 */
public class SessionAckMessage extends Reply {
  
  /**
   * Defaults to 0 until the server sets an ID.
   */
  int sessionId = 0;
  
  public int getType() {
    return 18;
  }

  /**
   * Serialize message
   * @param os output serialization stream
   * @throws IOException if failed to write data
   */
  public void write(DataOutputStream os) throws IOException {
    super.write(os);
    // The ID is written as a 4-byte int after the base reply fields.
    os.writeInt(sessionId);
  }

  /**
   * Unserialize message
   * @param in input serialization stream
   * @throws IOException if failed to read data
   */
  public void read(DataInput in) throws IOException {
    super.read(in);
    // Read takes the single int that write emits.
    sessionId = in.readInt();
  }

  /**
   * Set session ID.
   * @param arg the value
   */
  public void setSessionId(int arg) {
    sessionId = arg;
  }
  
  /**
   * Return session ID for this session.
   * @return session ID
   */
  public int getSessionId() {
    return sessionId;
  }
}
