/*
 * Describes one change in the entity tree as a serializable record: a type code, the path of
 * entity names, one entity name and an optional value. equals treats only property-change events
 * as comparable and ignores the value, so two changes to the same property on the same path
 * compare equal.
 */
package entity;

import java.io.Serializable;

/**
 * EntityChangeEvent describes an entity addition, an entity removal
 * or a property change
 */
public class EntityChangeEvent
    implements Serializable {
  /**
   * These three codes are the only types toString labels; any other int prints just a trailing
   * space.
   */
  public final static int ENTITY_ADD = 0;
  public final static int ENTITY_REMOVE = 1;
  public final static int PROPERTY_CHANGE = 2;
  int type;
  String[] entityNames;
  String entityName;
  Object value;

  public EntityChangeEvent(int type, String[] entityNames, String entityName,
                           Object value) {
    this.type = type;
    this.entityNames = entityNames;
    this.entityName = entityName;
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public String[] getEntityNames() {
    return entityNames;
  }

  public String getEntityName() {
    return entityName;
  }

  public Object getValue() {
    return value;
  }

  /**
   * only property change events can be equal; they are equal when
   * the entity name and the entity path names match
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof EntityChangeEvent == false) {
      return false;
    }
    EntityChangeEvent ano = (EntityChangeEvent) o;
    if (this.type != ano.getType()) {
      return false;
    }
    // Once the types match, any type other than PROPERTY_CHANGE returns false, so add and remove
    // events never equal anything, not even themselves.
    if (this.type != PROPERTY_CHANGE) {
      return false;
    }
    // This event's entityName must be non-null because it is dereferenced; a null name on the
    // other event simply gives false.
    if (this.entityName.equals(ano.getEntityName()) == false) {
      return false;
    }
    String[] anoNames = ano.getEntityNames();
    if (entityNames == null && anoNames != null) {
      return false;
    }
    if (entityNames != null && anoNames == null) {
      return false;
    }
    // Two null paths count as equal; otherwise the lengths and then each element must match, e.g.
    // [root, a] equals [root, a] but not [root].
    if (entityNames == null) {
      return true;
    }
    if (entityNames.length != anoNames.length) {
      return false;
    }
    for (int i = 0; i < entityNames.length; i++) {
      if (entityNames[i].equals(anoNames[i]) == false) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    switch (type) {
      case ENTITY_ADD:
        buffer.append("ENTITY_ADD ");
        buffer.append(entityName);
        break;
      case ENTITY_REMOVE:
        buffer.append("ENTITY_REMOVE ");
        buffer.append(entityName);
        break;
      case PROPERTY_CHANGE:
        buffer.append("PROPERTY_CHANGE ");
        buffer.append(entityName);
        break;
    }
    buffer.append(" ");
    return buffer.toString();
  }
}
