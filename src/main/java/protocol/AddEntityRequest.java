package protocol;

import java.io.Serializable;
import java.util.Properties;

/**
 * AddEntityRequest requests adding an entity of the given protocol type
 * with the given properties
 */
public class AddEntityRequest
    implements Message2, Serializable {
  /**
   * The map is stored by reference and handed out as is by getProperties, so changes made by the
   * caller show through.
   */
  Properties properties;
  byte type;

  /**
   * instantiates a add entity request instance of the given type and
   * properties.
   * @param type the protocol type of the entity being created
   * @param properties the properties of the entity
   */
  public AddEntityRequest(byte type, Properties properties) {
    this.type = type;
    this.properties = properties;
  }

  public byte getType() {
    return type;
  }

  public Properties getProperties() {
    return properties;
  }

  public void accept(MessageVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Fails with a NullPointerException when the request was built with null properties.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("AddEntityReq: ");
    buffer.append("protocol type=");
    buffer.append(this.type);
    buffer.append(",properties=");
    buffer.append(properties.toString());
    return buffer.toString();
  }

}
