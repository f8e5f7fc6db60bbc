/*
 * The reply that SelectorMessage allocates, with no fields beyond the base Reply.
 */
package app.wire;

import messaging.Reply;

/**
 * Selector acknowledge message.
 *
 */
public class SelectorAckMessage extends Reply {
  
  public int getType() {
    return 38;
  }
  
}
