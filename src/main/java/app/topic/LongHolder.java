/*
 * Throttle whose delay is set directly by setValue and returned unchanged by computeDelay.
 */
package app.topic;

import app.throttle.ThrottleBase;

public class LongHolder
  extends ThrottleBase
{
  public LongHolder()
  {
  }

  public void setValue( long aValue )
  {
    delay = aValue;
  }

  public long computeDelay()
  {
    return( delay );
  }
}
