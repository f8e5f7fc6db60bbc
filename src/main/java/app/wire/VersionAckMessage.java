/*
 * The reply that VersionMessage allocates, with no fields beyond the base Reply.
 */
package app.wire;

import messaging.Reply;

/**
 * Version message reply.
 *
 */
public class VersionAckMessage extends Reply {
  
  public int getType() {
    return 65;
  }
  
}
