package app.wire;

import messaging.Reply;

/**
 * Reply to {@link PairMessage}.
 *
 */
public class PairAckMessage extends Reply {
  
  /**
   * Reply type 7 follows request type 6.
   */
  public int getType() {
    return 7;
  }
  
}
