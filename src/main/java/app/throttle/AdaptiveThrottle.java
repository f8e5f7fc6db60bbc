package app.throttle;

/**
 * This represents a throttling applied based on the queue depth.
 * This is done for adaptively controlling the queue rate by delaying the producer given the depth
 * of the backlog.
 */
public class AdaptiveThrottle extends ThrottleBase{
    private static final long MAX_DELAY=5000;
    int threshold;
    boolean ramping=false;
    long delayStep=0;
    
    public AdaptiveThrottle(int threshold) {
        super();
        this.threshold=threshold;
    }

    public synchronized long computeDelay() {
        // No delay when measurement is stopped (state 0) or the backlog is at or below the
        // threshold; this also ends ramping.
        if( (state==0 || queueDepth<=threshold) ) {
            delay=0;
            ramping=false;
        } else if( totalDuration==0 ) {
            // this is the first time
            // we do not have any readings to base on.
            if( ramping ) {
                // Without duration readings the delay grows by 10 ms per call while over the
                // threshold, e.g. 10, 20, 30, capped at MAX_DELAY.
                delayStep+=10;
            }
            else {
                delayStep=10;
            }
            delay=Math.min(MAX_DELAY,delayStep);
            ramping=true;
        }
        else if( startTime!=0 ) {
            ramping=false;
            int diff=queueDepth-threshold;
            long elapsed=System.currentTimeMillis()-startTime;
            // compute the rate and apply up until maxDelay.
            double startRate=elapsed/(double)initialSize;
            double rate=(elapsed/(double)totalDuration)-startRate;
            // d1 scales the rate by bytes per recorded event; pendingSize is clamped to 1 to avoid
            // dividing by zero.
            long d1=(long)(rate*(initialSize/Math.max(pendingSize,1)));
            long d2=(long)(rate*diff);
            // Negative sums give 0; the result never exceeds 5000 ms.
            delay=Math.min(MAX_DELAY,Math.max(0,d1+d2));
            // reset the start time
            startTime=System.currentTimeMillis();
        }
        return delay;
    }
}
