package entity;

/**
 * an EntityRemoveListener listens on an entity tree element
 * removal
 */
public interface EntityRemoveListener {
  /**
   * notify an entity removal
   * @param parent the parent entity being removed from
   * @param e the entity being removed from the tree
   */
  void entityRemoved(Entity parent, Entity e);
}
