package entity;

/**
 * a ChangeVetoListener listens on whether an attribute may
 * change to a new value, or may veto a value change.
 */
public interface ChangeVetoListener {
  /**
   * vetoes a change from an old value to a new value
   * @throws VetoException if the change is vetoed
   * @param attr the attribute whose change will occur
   * @param oldVal the old value
   * @param newVal the new value
   */
  void vetoChange(Attribute2 attr, Object oldVal, Object newVal) throws VetoException;
}
