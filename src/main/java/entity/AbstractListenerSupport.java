package entity;

import java.util.ArrayList;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import listener.StateListener;

/**
 * This is an abstract class maintaining a list of state listeners
 */
public abstract class AbstractListenerSupport
    extends AbstractSubscriber {
  /**
   * Every access is synchronized on this object.
   */
  ArrayList listeners = new ArrayList();

  /**
   * adds a listener
   * @param listener the listener
   */
  public synchronized void addListener(StateListener listener) {
    listeners.add(listener);
  }

  /**
   * removes a listener
   * @param listener the listener
   */
  public synchronized void handle(StateListener listener) {
    listeners.remove(listener);
  }

  /**
   * clears all listeners
   */
  protected synchronized void clearListeners() {
    listeners.clear();
  }

  /**
   * notifies all listeners
   * @param handle true to call activated, false to call deactivated
   */
  public synchronized void notifyListeners(boolean handle) {
    for (int i = 0; i < listeners.size(); i++) {
      StateListener listener = (StateListener) listeners.get(i);
      if (handle) {
        listener.activated();
      }
      else {
        listener.deactivated();
      }
    }
  }
}
