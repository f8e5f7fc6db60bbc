package event;

import java.util.EventObject;

/**
 * Queue lifecycle event: the subsystem that fired it and the name of the queue concerned.
 */
public class Event extends EventObject
{
  /**
   * Name of the queue the event concerns.
   */
  String name;

  /**
   * EventObject throws IllegalArgumentException for a null source.
   */
  public Event (Object source, String name)
  {
    super (source);
    this.name = name;
  }
}
