package app.select;

import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;

import javax.jms.Message;

import expr.Selector2;

import app.queue.ExpiryTask;
import app.queue.ProcessingException;
import app.queue.QueueHandler;
import app.queue.QueueException2;

/**
 * Provides a way to dynamically iterate over messages meeting criteria in
 * queue.
 */
public class MessageSelector extends QueueHandler {
    Selector2 filter; // filter
    SortedSet sortedMessages = null;
    Comparable lastKey = null;
    Properties properties;


    public MessageSelector(ExpiryTask queue, Selector2 filter, Properties properties) {
        super(queue);
        this.filter = filter;
        this.properties = properties;
    }

    /**
     * This finds the first key after the given one, or the first key if none is given.
     * @return the next key or null
     */
    private Comparable findNext(Comparable key) {
                // An empty set yields null, since first() on an empty SortedSet throws
                // NoSuchElementException.
                Comparable res=null;
        if( key==null ) {
            if( !sortedMessages.isEmpty() ) res=(Comparable)sortedMessages.first();
        }
        else {

            // Linear scan for the first key strictly greater than the last one, so a removed key
            // does not stop iteration.
            for( Iterator it=sortedMessages.iterator(); it.hasNext(); ) {
                Comparable k=(Comparable)it.next();
                if( k.compareTo(key)>0 ) {
                    res=k;
                    break;
                }
            }
        }
        return res;
    }

    /* returns the next message or null if
    no message matches the required criteria */
    public synchronized Message nextMessage() throws QueueException2, ProcessingException {
        checkOpen();
        boolean done=false;
        Message msg=null;
        if( sortedMessages==null ) {
            // The key snapshot is fetched once per pass; messages added later are not seen until
            // after close resets it.
            sortedMessages=session.getQueue().getPendingMessages();
        }
        while( !done ) {
            Comparable nextKey=findNext(lastKey);
            if( nextKey==null ) {
                // exhausted
                done=true;
            }
            else {
                lastKey=nextKey;
                Message amsg=session.getQueue().getMessageFromCache(nextKey);
                // A key whose message has gone is skipped; lastKey already advanced past it, so
                // the loop cannot repeat it.
                if( amsg==null ) continue;
                else {
                    // apply filter
                    if( filter==null || (filter!=null && filter.matches(amsg) ) ) {
                        msg=amsg;
                        done=true;
                    }
                }
            }
        }
        // Exhaustion closes the selector, so a further call fails in checkOpen.
        if( msg==null ) close();
        return msg;
    }

    public void close() throws QueueException2, ProcessingException {
        super.close();
        // Cleared so a reopened selector would refetch and start from the first key.
        sortedMessages=null;
        lastKey=null;
    }
}
