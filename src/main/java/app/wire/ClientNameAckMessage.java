package app.wire;

import messaging.Reply;

/**
 * Reply to {@link ClientNameMessage}.
 *
 */
public class ClientNameAckMessage extends Reply {
  
  /**
   * Type code 32 answers request 31.
   */
  public int getType() {
    return 32;
  }
  
}
