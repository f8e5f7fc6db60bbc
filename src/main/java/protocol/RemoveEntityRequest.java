package protocol;

import java.io.Serializable;

/**
 * RemoveEntityRequest requests to remove an entity.
 * The name of the entity to be removed is sent as well
 */
public class RemoveEntityRequest
    implements Message2, Serializable {
  /**
   * Both fields are fixed at construction; the class exposes getters and no setters.
   */
  String entityName;
  byte type;

  /**
   * instantiates a remove entity request instance of the given type and name.
   * @param type the protocol type
   * @param entityName the entity name
   */
  public RemoveEntityRequest(byte type, String entityName) {
    // No check is made on either argument, so a null name is stored as it stands and printed as
    // "null" by toString.
    this.type = type;
    this.entityName = entityName;
  }

  public byte getType() {
    return type;
  }

  public String getEntityName() {
    return entityName;
  }

  public void accept(MessageVisitor visitor) {
    visitor.visit(this);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("RemoveEntityReq: entity name is ");
    buffer.append(entityName);
    return buffer.toString();
  }
}
