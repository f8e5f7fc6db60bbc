package entity;

/**
 * an EntityAddListener listens on entity addition events
 */
public interface EntityAddListener {
  /**
   * notified about an entity addition
   * @param parent the parent which the child is being added to
   * @param child the child to be added to the parent
   */
  void entityAdded(Entity parent, Entity child);
}
