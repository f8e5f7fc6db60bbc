package entity;

/**
 * a VetoException is thrown to indicate that a value
 * change is prevented by a ChangeVetoListener
 */
public class VetoException
    extends Exception {
  /**
   * Carries only a message; there is no cause.
   */
  public VetoException(String msg) {
    super(msg);
  }
}
