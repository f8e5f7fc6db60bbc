/*
 * A reply with no fields of its own, identified by type code 62.
 */
package app.wire;

import messaging.Reply;

public class PingMessage extends Reply {
  
  public int getType() {
    return 62;
  }
  
}
