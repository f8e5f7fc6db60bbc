/*
 * Storage operations a message cache can fall back on: storing, updating, loading, listing and
 * removing messages addressed by SwapKey, plus checking and removing queues.
 */
package flow.store;

import java.util.SortedSet;

import javax.jms.Message;

public interface MessageSwap {

    public SwapKey createEntry( String queueName, Message message, long expiration );

    public boolean hasQueue(String queueName);

    public SwapKey storeMessage(String queueName, Message message) throws Exception;

    public void updateMessage(SwapKey key, Message message) throws Exception;

    public void removeMessage(SwapKey key) throws Exception;

    public void removeQueue(String queue) throws Exception;

    public SortedSet listQueueKeys(String queueName) throws Exception;

    public Message loadMessage(SwapKey key) throws Exception;
}
