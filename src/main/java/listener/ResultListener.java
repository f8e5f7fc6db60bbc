/*
 * Two callbacks, for success and for failure, each receiving a ResultEvent.
 */
package listener;

import java.util.EventListener;

public interface ResultListener extends EventListener
{
  public void onSuccess (ResultEvent event);
  public void onFailure (ResultEvent event);
}
