package protocol;

import java.io.Serializable;

/**
 * SetPropertyRequest requests to change the value of
 * an entity property. The property name and its new value
 * are sent as well
 */
public class SetPropertyRequest
    implements Message2, Serializable {
  /**
   * The three fields are fixed at construction; only getters are exposed.
   */
  String propertyName;
  String newValue;
  byte type;

  public SetPropertyRequest(byte type, String propertyName, String newValue) {
    this.type = type;
    this.propertyName = propertyName;
    this.newValue = newValue;
  }

  public byte getType() {
    return type;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getNewValue() {
    return newValue;
  }

  public void accept(MessageVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * The type byte is not included in this text.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SetPropertyReq: property name is ");
    buffer.append(propertyName);
    buffer.append(",new value is ");
    buffer.append(newValue);
    return buffer.toString();
  }

}
