package entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Attribute2 is a named, typed property of an entity. Setting its value first asks the change
 * veto listeners, then notifies the property listeners.
 */
public class Attribute2
    implements Serializable {

  /**
   * name of this attribute
   */
  String name;

  /**
   * display name of this attribute
   */
  String displayName;

  /**
   * description of this attribute
   */
  String description;

  /**
   * the type of the value
   */
  Class type;

  /**
   * the current value
   */
  Object value;

  /**
   * the default value
   */
  Object defaultValue;

  /**
   * the entity owning this attribute
   */
  Entity entity;

  /**
   * property listeners of this attribute
   */
  transient ArrayList propertyListeners = null;

  /**
   * veto listeners of this attribute
   */
  transient ArrayList vetoListeners = null;

  /**
   * instantiates an attribute with the given name
   * @param name the name
   */
  public Attribute2(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setType(Class type) {
    this.type = type;
  }

  public Class getType() {
    return type;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setEntity(Entity entity) {
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }

  /**
   * Synchronized like setValue, so a reader sees a value stored under the same lock.
   */
  public synchronized Object getValue() {
    return value;
  }

  /**
   * sets the value; each veto listener may refuse the change, otherwise
   * the value is stored and every property listener is notified
   * @param newValue the new value
   * @throws VetoException if a veto listener refuses the change
   */
  public void setValue(Object newValue) throws VetoException {
    // Veto listeners run under the lock and before the value changes. The first VetoException
    // leaves the old value in place and skips the remaining veto listeners.
    Object[] listeners;
    synchronized (this) {
      if (vetoListeners != null) {
        for (int i = 0; i < vetoListeners.size(); i++) {
          ( (ChangeVetoListener) vetoListeners.get(i)).vetoChange(this, value, newValue);
        }
      }
      value = newValue;
      // A null list means no listener was ever added. That includes after deserialization, since
      // both lists are transient.
      if (propertyListeners == null) {
        return;
      }
      // Property listeners get a snapshot and run outside the lock. One may add or remove
      // listeners without changing this round, and may see a later value set by another thread.
      listeners = propertyListeners.toArray();
    }
    for (int i = 0; i < listeners.length; i++) {
      ( (PropertyListener) listeners[i]).propertyChanged(this);
    }
  }

  public synchronized void addPropertyListener(PropertyListener listener) {
    if (propertyListeners == null) {
      propertyListeners = new ArrayList();
    }
    propertyListeners.add(listener);
  }

  public synchronized void removePropertyListener(PropertyListener listener) {
    if (propertyListeners != null) {
      propertyListeners.remove(listener);
    }
  }

  public synchronized void addChangeVetoListener(ChangeVetoListener listener) {
    if (vetoListeners == null) {
      vetoListeners = new ArrayList();
    }
    vetoListeners.add(listener);
  }

  /**
   * copies this attribute without its owner and listeners
   * @return the copy
   */
  public synchronized Attribute2 copy() {
    // The new attribute shares the value and default value objects with this one.
    Attribute2 copy = new Attribute2(name);
    copy.displayName = displayName;
    copy.description = description;
    copy.type = type;
    copy.value = value;
    copy.defaultValue = defaultValue;
    return copy;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Attribute name=");
    buffer.append(name);
    buffer.append(",value=");
    buffer.append(value);
    return buffer.toString();
  }
}
