package app.wire;

import messaging.Reply;

/**
 * Reply to {@link RangeMessage}.
 *
 */
public class RangeAckMessage extends Reply {
  
  /**
   * Type code 54 sits directly after request code 53.
   */
  public int getType() {
    return 54;
  }
  
}
