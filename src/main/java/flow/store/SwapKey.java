/*
 * Identifies a swapped message by queue name, priority, timestamp, expiration, sequence number and
 * persistence, and keeps a $-separated string form of these fields in key. Both constructors and
 * every field setter except setDirty rebuild key through buildKey, so toString, compareTo and
 * hashCode follow fields set through them. The parsing constructor turns a stored string back into
 * fields and then rebuilds the string, so its form is normalised.
 */
package flow.store;

import java.text.DecimalFormat;

/**
 * Key of a swapped message, ordered by its string form.
 */
public class SwapKey
  implements Comparable {

    public static final String PERSISTENT_MARK = "P";
    public static final String NON_PERSISTENT_MARK = "NP";


    String queueName;
    int priority;
    long timestamp;
    boolean persistent;
    boolean dirty;
    long sequenceNumber;
    long expiration;

    /**
     * Shared formatter padding the sequence number to twelve digits, so 7 becomes 000000000007;
     * DecimalFormat is not thread-safe, so buildKey synchronizes on it.
     */
    static DecimalFormat KEY_FORMAT = new DecimalFormat("000000000000");

    String key;

    /**
     * Parses a key of the form
     * queueName$priority$timestamp$expiration$sequenceNumber$mark,
     * reading the parts from the end.
     *
     * @param key
     */
    public SwapKey(String key) {
        StringBuffer sb = new StringBuffer();

	int delimCount = 0;
	boolean requiredDelims = false;

        // Scans from the end and handles a part at each $: for orders$4$1000$0$000000000007$P it
        // sets persistent true, sequence 7, expiration 0, timestamp 1000 and priority 4, stopping
        // at the fifth $; a mark other than P means non-persistent.
        for( int keyLen = key.length(), idx = keyLen - 1; idx >=0 && !requiredDelims; idx-- ) {

	    char c = key.charAt(idx);

	    if ( c != '$' ) {
		sb.append(c);
	    } else {
		String part = sb.reverse().toString();
		sb = new StringBuffer();

		switch ( delimCount ) {

		    case 0:
			persistent = part.equals(PERSISTENT_MARK);
			break;

		    case 1:
			sequenceNumber = Long.parseLong(part);
			break;

		    case 2:
			expiration = Long.parseLong(part);
			break;


		    case 3:
			timestamp = Long.parseLong(part);
			break;

		    case 4:
			priority = Integer.parseInt(part);
        		// Everything before the fifth $ from the end becomes the queue name, so the name
        		// may itself contain $; with fewer than five $ it stays null.
        		queueName = key.substring(0, idx);
			requiredDelims = true;
                	break;
		}

		delimCount++;
            }
        }

	buildKey();
    }

    public SwapKey(String queueName, boolean persistent, int priority,long timestamp) {
	this(queueName, persistent, priority, timestamp, 0, 0);
    }

    public SwapKey(String queueName, boolean persistent, int priority, long timestamp, long seqn, long expiration) {
        this.queueName = queueName;
        this.persistent = persistent;
        this.priority = priority;
        this.timestamp = timestamp;
        this.sequenceNumber = seqn;
        this.expiration = expiration;
        this.dirty = false;
	this.key = null;
	buildKey();
    }

    public void setQueueName(String queueName ) {
	this.queueName = queueName;
	buildKey();
    }

    public String getQueueName() {
        return queueName;
    }

    public void setPriority( int priority ) {
	this.priority = priority;
	buildKey();
    }

    public int getPriority() {
        return priority;
    }

    public void setTimestamp( long timestamp ) {
	this.timestamp = timestamp;
	buildKey();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPersistent( boolean persistent ) {
	this.persistent = persistent;
	buildKey();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setDirty( boolean dirty ) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setSequenceNumber( long seqn ) {
	this.sequenceNumber = seqn;
	buildKey();
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setExpiration( long expiration ) {
	if ( this.expiration != expiration ) {
	    this.expiration = expiration;
	    buildKey();
	}
    }

    public long getExpiration() {
        return expiration;
    }

    private void buildKey() {
	StringBuffer sb = new StringBuffer(40);
	sb.append(queueName);
        sb.append('$');
        sb.append(priority);
        sb.append('$');
        sb.append(timestamp);
        sb.append('$');
        sb.append(expiration);
        sb.append('$');
	synchronized (KEY_FORMAT) {
	    sb.append(KEY_FORMAT.format(sequenceNumber));
	}
	sb.append('$');
        sb.append(persistent ? PERSISTENT_MARK : NON_PERSISTENT_MARK);
	key = sb.toString();
    }

    public String toString() {
        return key;
    }

    /**
     * Compares the string forms, so order is lexical: within one queue priority 10 sorts before
     * priority 9 because '1' precedes '9'.
     */
    public int compareTo(Object obj) {
        return toString().compareTo(((SwapKey)obj).toString());
    }


    /**
     * The dirty flag takes no part in equality, as it takes no part in the key string that
     * hashCode uses.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        SwapKey c = (SwapKey)o;
        return
	    c.queueName.equals(queueName)
	    && c.priority == priority
	    && c.timestamp == timestamp
	    && c.expiration == expiration
	    && c.sequenceNumber == sequenceNumber
	    && c.persistent == persistent;
    }

    public int hashCode() {
	return key.hashCode();
    }
}
