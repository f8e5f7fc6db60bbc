package listener;

/**
 * No-op MessageListener2 so subclasses override only the callbacks they need.
 */
public class ListenerAdapter implements MessageListener2
{
  public ListenerAdapter()
  {
  }

  public void onMessage (MessageEvent event)
  {
    // Do nothing
  }

  public void onStart (MessageEvent event)
  {
    // Do nothing
  }

  public void onStop (MessageEvent event)
  {
    // Do nothing
  }

  public void onError (MessageEvent event)
  {
    // Do nothing
  }
}
