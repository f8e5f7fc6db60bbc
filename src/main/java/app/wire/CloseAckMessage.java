package app.wire;

import messaging.Reply;

/**
 * Reply of a close message.
 *
 */
public class CloseAckMessage extends Reply {

  public int getType() {
    // Type code 26 answers request 25.
    return 26;
  }

}
