/*
 * Payload-free reply with type code 5, the one PriorityRequest allocates.
 */
package app.wire;

import messaging.Reply;

public class PriorityReply extends Reply {
  public int getType() {
    return 5;
  }
}
