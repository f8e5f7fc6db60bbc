package entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entity is a node of a named tree, holding properties and children.
 */
public class Entity
    implements Serializable {

  /**
   * String name of this entity
   */
  String name;

  /**
   * display name of this entity
   */
  String displayName;

  /**
   * whether this entity is enabled
   */
  boolean enabled = false;


  /**
   * the associated user data
   */
  transient Object userData = null;

  /**
   * the parent entity of this entity
   */
  Entity parent = null;

  /**
   * property map of this entity
   */
  EntityMap properties;

  /**
   * children map of this entity
   */
  EntityMap children;


  /**
   * the add listener associated with this entity
   */
  transient EntityAddListener addListener;

  /**
   * the remove listener associated with this entity
   */
  transient EntityRemoveListener removeListener;

  /**
   * listeners associated with this entity
   */
  transient ArrayList entityListeners = null;

  /**
   * instantiates a new entity with a given name and display name
   * @param name the name
   * @param displayName the display name
   */
  public Entity(String name, String displayName) {
    this.name = name;
    this.displayName = displayName;
    children = new EntityMap(this);
    properties = new EntityMap(this);
  }

  /**
   * instantiates a new entity object without a display name.
   * @param name the entity name
   */
  public Entity(String name) {
    this(name, null);
  }

  /**
   * constructs an entity without name and display name
   */
  protected Entity() {
    this(null, null);
  }

  /**
   * enables or disable the entity
   * @param enabled true or false
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * gets the entity's enabled state
   * @return true or false
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * set the user data for this entity
   * @param userData the user data
   */
  public void setUserData(Object userData) {
    this.userData = userData;
  }

  /**
   * get the user data associated with this entity
   */
  public Object getUserData() {
    return this.userData;
  }

  /**
   * gets the entity names along the path from the root, including this one
   * @return an array of names
   */
  public String[] getPathNames() {
    ArrayList list = new ArrayList();
    Entity current = this;
    while (current != null) {
      list.add(current.getName());
      current = current.getParent();
    }
    String[] names = new String[list.size()];
    int bound = list.size() - 1;
    int count = 0;
    for (int i = bound; i >= 0; i--) {
      names[count++] = (String) list.get(i);
    }
    return names;
  }

  /**
   * gets the entity display names along the path from the root, including this one
   * @return an array of names
   */
  public String[] getPathDisplayNames() {
    ArrayList list = new ArrayList();
    Entity current = this;
    while (current != null) {
      list.add(current.getDisplayName());
      current = current.getParent();
    }
    String[] names = new String[list.size()];
    int bound = list.size() - 1;
    int count = 0;
    for (int i = bound; i >= 0; i--) {
      names[count++] = (String) list.get(i);
    }
    return names;
  }

  /**
   * sets the name of this entity
   * @param name the name of this entity
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * gets the name of this entity
   * @return the name of this entity
   */
  public String getName() {
    return name;
  }

  /**
   * sets the display name of this entity
   * @param displayName the display name of this entity
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * gets the display name of this entity
   * @return the display name of this entity
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * clears the children, the properties and the listeners of the entity
   */
  public void clear() {
    // Listeners are cleared, but the parent links of the children are not reset.
    children.clear();
    properties.clear();
    if (this.entityListeners != null) {
      entityListeners.clear();
    }
  }

  /**
   * adds a property to this entity
   * @param name the property name
   * @param property the property
   */
  public synchronized void addProperty(String name, Attribute2 property) {
    // The owner is set before the property is stored, and each current entity listener is added as
    // a property listener.
    property.setEntity(this);
    properties.put(name, property);
    if (this.entityListeners != null && entityListeners.size() > 0) {
      Iterator iter = entityListeners.iterator();
      while (iter.hasNext()) {
        // Every registered entity listener must also implement PropertyListener, or this cast
        // throws a ClassCastException.
        PropertyListener pl = (PropertyListener) iter.next();
        property.addPropertyListener(pl);
      }
    }
  }

  /**
   * remove a property from this entity given its name
   * @param name the property name
   */
  public synchronized void removeProperty(String name) {
    // Removing a name that is not present does nothing.
    properties.remove(name);
  }

  /**
   * gets a property of this entity
   * @param name the name of the property
   * @return the property
   */
  public synchronized Attribute2 getProperty(String name) {
    return (Attribute2) properties.get(name);
  }

  /**
   * gets a copy of the properties of this entity
   * @return the map containing the properties
   */
  public synchronized Map getProperties() {
    // Returns a shallow clone, so the attributes themselves are shared with this entity.
    return properties.copyMap();
  }

  /**
   * add a child to this entity
   * @param e the child
   */
  public synchronized void addChild(Entity e) {
    // The add listener is called before the child is linked, so it sees the child while its parent
    // is still unset.
    if (addListener != null) {
      addListener.entityAdded(this, e);
    }
    e.setParent(this);
    // A child with the same name replaces the old one without any remove notification.
    children.put(e.getName(), e);
    if (entityListeners != null &&
        entityListeners.size() > 0) {
      Iterator iter = entityListeners.iterator();
      while (iter.hasNext()) {
        EntityListener el = (EntityListener) iter.next();
        // The entity listeners of the parent are passed down to the new child.
        e.addEntityListener(el);
      }
    }
    this.notifyChildListeners(true, e);
  }

  /**
   * remove a child from this entity
   * @param name the name of the child
   */
  public synchronized void removeChild(String name) {
    // An unknown name returns at once, with no notification sent.
    Entity e = (Entity) children.remove(name);
    if (e == null) {
      return;
    }
    if (removeListener != null) {
      removeListener.entityRemoved(this, e);
    }
    e.setParent( (Entity) null);
    notifyChildListeners(false, e);
  }

  /**
   * gets child with the given name
   * @param name the name of the child
   * @return the child
   */
  public synchronized Entity getChild(String name) {
    return (Entity) children.get(name);
  }

  /**
   * gets the children names
   * @return names of the children, or null if there are none
   */
  public synchronized String[] getChildNames() {
    // Returns null, not an empty array, when there are no children; callers must check for it.
    if (children.size() == 0) {
      return null;
    }
    // Names come out in TreeMap key order.
    Iterator iter = children.keySet().iterator();
    String[] names = new String[children.size()];
    int count = 0;
    while (iter.hasNext()) {
      names[count++] = (String) iter.next();
    }
    return names;
  }

  /**
   * gets a copy of the children
   * @return the map containing the children
   */
  public synchronized Map getChildren() {
    return children.copyMap();
  }

  /**
   * sets the parent for this entity
   * @param parent  the parent
   */
  protected void setParent(Entity parent) {
    this.parent = parent;
  }

  /**
   * gets this entity's parent
   * @return the parent
   */
  public Entity getParent() {
    return parent;
  }

  /**
   * sets the add listener for this entity
   * @param addListener the listener
   */
  public void setAddListener(EntityAddListener addListener) {
    this.addListener = addListener;
  }

  /**
   * gets the add listener of this entity
   * @return the addListener
   */
  public EntityAddListener getAddListener() {
    return this.addListener;
  }

  /**
   * sets the remove listener for this entity
   * @param removeListener the listener to set
   */
  public void setRemoveListener(EntityRemoveListener removeListener) {
    this.removeListener = removeListener;
  }

  /**
   * gets the remove listener for this entity
   * @return the removeListener
   */
  public EntityRemoveListener getRemoveListener() {
    return this.removeListener;
  }

  /**
   * adds an entity listener
   */
  public synchronized void addEntityListener(EntityListener listener) {
    if (this.entityListeners == null) {
      entityListeners = new ArrayList();
    }
    entityListeners.add(listener);
  }

  public synchronized void removeEntityListener(EntityListener listener) {
    if (this.entityListeners != null) {
      entityListeners.remove(listener);
    }
  }

  /**
   * When e is true, childAdded is called on each listener; when false, childRemoved.
   */
  protected void notifyChildListeners(boolean e, Entity ch) {
    if (entityListeners == null) {
      return;
    }
    for (int i = 0; i < entityListeners.size(); i++) {
      EntityListener l = (EntityListener) entityListeners.get(i);
      if (e) {
        l.childAdded(this, ch);
      }
      else {
        l.childRemoved(this, ch);
      }
    }
  }

  /**
   * copies this entity with copies of its properties; children are not copied
   */
  public Entity copy() {
    Entity copy = new Entity(name, displayName );
    copy.setEnabled(this.enabled);
    // This map is created with this entity as owner rather than the copy; the children map of the
    // copy stays empty.
    copy.properties = new EntityMap(this);
    Iterator iter = properties.entrySet().iterator();
    while(iter.hasNext())
    {
      java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
      Attribute2 value = (Attribute2)entry.getValue();
      Attribute2 nprop = value.copy();
      nprop.setEntity(copy);
      // The key is the name of the copied attribute, which may differ from the original map key.
      copy.properties.put(nprop.getName(),nprop);
    }
    return copy;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    buffer.append("Entity name=");
    buffer.append(this.name);
    buffer.append("\n");
    buffer.append("displayName=");
    buffer.append(displayName);
    buffer.append(properties);
    buffer.append(children);
    return buffer.toString();
  }

  /**
   * this entity map is a simple tree map extended
   * to provide a more convenient copy method
   */
  protected static class EntityMap extends TreeMap
  {
    private final Entity owner;

    /**
     * copies this entity map by invoking the clone
     * @return the copy of this map
     */
    public TreeMap copyMap() {
      // The TreeMap clone is shallow: the keys and values are shared with this map.
      return (TreeMap) clone();
    }

    /**
     * constructs an entity map having the owner
     * @param owner the owner
     */
    protected EntityMap(Entity owner) {
      this.owner = owner;
    }
  }
}
