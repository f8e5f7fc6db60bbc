package app.throttle;

/**
 * This provides an interface for providing a throttling operation.
 */
public abstract class ThrottleBase{
    protected int  state=0;
    protected int queueDepth=0;
    /**
     * Volatile so getDelay can read without locking.
     */
    protected volatile long delay=0;
    protected long initialSize=0;
    protected long pendingSize=0;
    protected long totalDuration=0;
    protected long count=0;
    protected long startTime=0;

    /**
     * This sets the Queue depth
     */
    public synchronized void setQueueDepth(int depth) {
        queueDepth=depth;
    }

    /**
     * Sets the state: 0 resets all readings, a positive state after 0 starts a new measurement.
     */
    public synchronized void setState(int status) {
        // State 0 clears all readings so recordDuration and recordSize ignore input until a new
        // measurement starts.
        if( status==0 ) {
            startTime=0;
            initialSize=pendingSize=totalDuration=count=0;
        }
        else if( state==0 && status>0 ) {
            startTime= System.currentTimeMillis();
            // Both sizes start at the current depth, so recordSize adds bytes to initialSize but
            // counts events in pendingSize.
            initialSize=pendingSize=queueDepth;
        }
        state=status;
    }

    /**
     * this is used for recording the duration of a transaction
     */
    public synchronized void recordDuration(int val) {
        // discard any result if no measurement has been started.
        if( startTime!=0) {
            // Durations are summed, not averaged; count tracks how many were added.
            totalDuration+=val;
            count++;
        }
    }

    /**
     * This method is used to record the size of an incoming event.
     */
    public synchronized void recordSize(int val) {
        if( startTime!=0 ) {
            initialSize+=val;
            pendingSize++;
        }
    }
  
    /**
     * This computes the delay.
     */
    public abstract long computeDelay();

    public long getDelay() {
        return delay;
    }
}
