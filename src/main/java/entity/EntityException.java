package entity;

/**
 * EntityException is an exception class for entity operations
 */
public class EntityException
    extends Exception {

  /**
   * Carries only a message; there is no cause.
   */
  public EntityException(String msg) {
    super(msg);
  }
}
