package entity;

/**
 * a PropertyListener is a listener for property changes
 */
public interface PropertyListener {
  /**
   * notified about a property change
   * @param attr the attribute whose property changed
   */
  void propertyChanged(Attribute2 attr);
}
