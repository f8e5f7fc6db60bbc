package timer;

/**
 * Timer thread of TimerRegistry keyed by a type byte; the type gives the interval in seconds, and
 * its events carry the type instead of the interval.
 */
public class ByteTimer extends TimerThread
{
  byte type;

  public ByteTimer (byte type)
  {
    // Type 5 gives a 5000 ms interval.
    super (type * 1000L);
    this.type = type;
  }

  void notifyListeners (TimerEvent timerEvent)
  {
    // The incoming event is dropped; listeners get one carrying the type.
    super.notifyListeners (new TimerEvent (this, this.type));
  }
}
