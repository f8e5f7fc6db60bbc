package app.topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One write to a root topic: the subscriber transactions opened while the write is dispatched
 * (one per envelope key) and whether later recipients need their own copy of the message.
 * Committing the token commits them all; releasing it rolls them all back.
 */
public class DeliveryToken
{
	int slot;
	boolean copyRequired = false;
	/**
	 * Keyed by Envelope.getKey(), the envelope's sequence number, so a write holds at most one
	 * transaction per envelope.
	 */
	HashMap transactions = new HashMap();
	
	DeliveryToken(int slot)
	{
		this.slot = slot;
	}
	
	int getSlot(){return slot;}
	
	boolean isCopyRequired(){return copyRequired;}
	
	void setCopyRequired(boolean copyRequired){this.copyRequired = copyRequired;}
	
	SubscriptionTransaction getTransaction(Object key)
	{
		return (SubscriptionTransaction)transactions.get(key);
	}
	
	/**
	 * A null transaction forgets the key.
	 */
	void setTransaction(Object key,SubscriptionTransaction txn)
	{
		if( txn == null )
			transactions.remove(key);
		else
			transactions.put(key,txn);
	}
	
	/**
	 * Commits every subscriber transaction of this write and returns the longest throttle delay
	 * the subscriber queues asked for.
	 */
	long getDeliveryId() throws Exception
	{
		long result = 0;
		Exception failure = null;
		// Emptied before committing, so a second call commits nothing and returns 0.
		ArrayList txns = new ArrayList(transactions.values());
		transactions.clear();
		// Every transaction is committed even after one fails; only the first failure is thrown,
		// once the loop is done.
		for(int i=0;i<txns.size();i++)
		{
			try
			{
				long delay = ((SubscriptionTransaction)txns.get(i)).commit();
				if( delay > result )result = delay;
			}
			catch(Exception e)
			{
				if( failure == null )failure = e;
			}
		}
		if( failure != null )throw failure;
		return result;
	}
	
	/**
	 * Rolls back every subscriber transaction of this write.
	 */
	void release() throws Exception
	{
		// Copied and cleared before rolling back, so a repeated release does nothing.
		Iterator itr = new ArrayList(transactions.values()).iterator();
		transactions.clear();
		while( itr.hasNext() )
			((SubscriptionTransaction)itr.next()).rollback();
	}
}
