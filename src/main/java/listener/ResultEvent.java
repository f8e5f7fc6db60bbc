/*
 * Event whose source is a Connection2 and which carries a RoutingConnection result, delivered to
 * ResultListener callbacks.
 */
package listener;

import java.util.EventObject;

import net.melroro.Connection2;
import routing.RoutingConnection;

public class ResultEvent extends EventObject
{
  RoutingConnection result;

  public ResultEvent (Connection2 source, RoutingConnection result)
  {
    super (source);

    this.result = result;
  }

  public RoutingConnection getResult()
  {
    return this.result;
  }
}
