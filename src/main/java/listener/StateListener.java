package listener;

import java.util.EventListener;

/**
 * Told when the management subsystem is activated or deactivated (AbstractListenerSupport.notifyListeners).
 */
public interface StateListener extends EventListener
{
  /**
   * No argument names the subsystem, so a listener must already hold it.
   */
  public void activated ();
  public void deactivated ();
}
