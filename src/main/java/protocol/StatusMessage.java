package protocol;

import java.io.Serializable;

/**
 * StatusMessage is a status response carrying a single byte value
 */
public class StatusMessage
    implements Message2, Serializable {
  byte value;

  /**
   * The one byte serves as both the status value and the message type.
   */
  public StatusMessage(byte value) {
    this.value = value;
  }

  /**
   * Returns the status value itself, not a separate type code.
   */
  public byte getType() {
    return value;
  }

  public void accept(MessageVisitor visitor) {
    visitor.visit(this);
  }

  public String toString() {
    return Byte.toString(value);
  }
}
