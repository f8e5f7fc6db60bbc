package app.wire;

import messaging.Reply;

/**
 * Reply to an asynchronous {@link ProducerMessage}.
 *
 */
public class ProducerAckMessage extends Reply {
  
  /**
   * Type code 3 answers producer message 2.
   */
  public int getType() {
    return 3;
  }
  
}
