package entity;

/**
 * an entity listener listens on child addition and removal
 */
public interface EntityListener {
  /**
   * processes a child addition
   * @param parent the parent receiving the child
   * @param child the child being added
   */
  void childAdded(Entity parent, Entity child);

  /**
   * processes a child removal
   * @param parent the parent being removed from
   * @param child the child being removed
   */
  void childRemoved(Entity parent, Entity child);
}
