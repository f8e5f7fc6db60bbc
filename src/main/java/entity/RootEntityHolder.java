package entity;

/**
 * this class is the singular holder for the root entity
 */
public class RootEntityHolder {
  /**
   * Lazily created; getRoot and clearRoot are not synchronized, so two threads calling at once
   * could each see a null root.
   */
  private static Entity root = null;

  /**
   * prevents instantiation
   */
  private RootEntityHolder() {
  }

  /**
   * gets the root entity, creating it on first use
   * @return the root entity object
   */
  public static Entity getRoot() {
    if(root == null)
      root = new Entity("root","root");
    return root;
  }

  /**
   * clears the root, clearing all its members
   */
  public static void clearRoot()
  {
    // After clearing, the next getRoot call creates a fresh, empty root.
    if(root != null)
    {
      root.clear();
      root = null;
    }
  }
}
