package macaddress;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of messages, message keys or workers; it can be iterated while other
 * threads add and remove.
 */
public class MessageList extends CopyOnWriteArrayList
{
}
