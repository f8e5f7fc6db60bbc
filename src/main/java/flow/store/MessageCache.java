/*
 * Holds up to capacity messages in memory, keyed by the SwapKey string, in front of a MessageSwap
 * backend. store, fetch and remove try memory first and use the backend for keys not cached,
 * moving non-persistent messages between the two.
 */
package flow.store;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import javax.jms.Message;

public class MessageCache {
    volatile int capacity;
    Map messages;
    MessageSwap backend;

    private static int CONCURRENCY_LEVEL = 128;

    public MessageCache( int capacity, MessageSwap backend) {
	this.capacity = capacity;
	this.backend = backend;
	
	// Initial size leaves room under the 0.75 load factor: capacity 1000 gives 1000 / 0.75 * 1.2 =
	// 1600.
	this.messages = new ConcurrentHashMap(
	    (int)(((double)capacity / (double)0.75) * 1.2),
	    0.75f,
	    CONCURRENCY_LEVEL
	);
    }

    public void setCapacity( int capacity ) {
	this.capacity = capacity;
    }

    public int getCapacity() {
	return capacity;
    }

    public void setBackend(MessageSwap backend) {
	this.backend = backend;
    }

    public MessageSwap getBackend() {
	return backend;
    }

    public void store(SwapKey key, Message message)
    	throws Exception
    {
	if ( messages.size() < capacity || messages.containsKey(key.toString()) ) {
	    messages.put(key.toString(), message);
	} else {
	    // When full, a new non-persistent message goes to the backend instead; a persistent one is
	    // not stored here.
	    if ( !key.isPersistent() && messages.get(key.toString()) == null ) {
		backend.updateMessage(key, message);
	    }
	}
    }

    public Message fetch(SwapKey key)
	    throws Exception
    {
	Message message = (Message)messages.get(key.toString());

	if(message == null) {
	    message = backend.loadMessage(key);

	    // Only with free room is the loaded message cached, and a non-persistent one is then
	    // deleted from the backend.
	    if ( messages.size() < capacity ) {
		messages.put(key.toString(), message);
		if ( !key.isPersistent() ) backend.removeMessage(key);
	    }
	}

	return message;
    }

    public void remove(SwapKey key)
	    throws Exception
    {
	if ( messages.containsKey(key.toString()) ) {
	    messages.remove(key.toString());
	} else {
	    if ( !key.isPersistent() ) backend.removeMessage(key);
	}
    }

    public void clear() {
	messages.clear();
    }
}
