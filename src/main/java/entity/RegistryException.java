package entity;

/**
 * a RegistryException signals a registry error
 */
public class RegistryException
    extends Exception {
  /**
   * Carries only a message; there is no cause.
   */
  public RegistryException(String msg) {
    super(msg);
  }
}
