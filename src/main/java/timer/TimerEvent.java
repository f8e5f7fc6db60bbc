/*
 * Event carrying either an interval or a byte type from its source; whichever field the chosen
 * constructor does not set stays zero.
 */
package timer;

import java.util.EventObject;

public class TimerEvent extends EventObject
{
  byte type = 0;
  long interval = 0;

  public TimerEvent (Object source, long interval)
  {
    super(source);
    this.interval = interval;
  }

  public TimerEvent (Object source, byte type)
  {
    super(source);
    this.type = type;
  }

  public long getInterval()
  {
    return this.interval;
  }

  public byte getType()
  {
    return this.type;
  }
}
