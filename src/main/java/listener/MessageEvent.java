/*
 * Event from an EventSource that carries a text message for MessageListener2 callbacks.
 */
package listener;

import java.util.EventObject;

import routing.EventSource;

public class MessageEvent extends EventObject
{
  String message;

  public MessageEvent (EventSource source, String message)
  {
    super (source);

    this.message = message;
  }

  public String getMessage ()
  {
    return this.message;
  }
}
