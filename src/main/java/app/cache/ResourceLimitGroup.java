/*
 * Counts sessions, temporary queues, producers and consumers for one limit group, and throws
 * LimitException when a count has already reached its maximum. Each check tests and then
 * increments under the object's lock, and the matching release decrements, so callers must pair
 * each successful check with one release. Limits hold only while the owning SecuritySubsystem has
 * authEnabled set, but counts still rise when it is off.
 */
package app.cache;

import org.apache.log4j.Logger;

/**
 * Resource Limit Group class. 
 */
public class ResourceLimitGroup
{
	static Logger logger = Logger.getLogger("sec.ResGroup");
	
	//members
	String name;
	int maxSessions;
	int maxTempQueues;
	int maxProducers;
	int maxConsumers;
	//helpers
	int sessions=0;
	int tempQueues=0;
	int producers=0;
	int consumers=0;
	/**
	 * Its authEnabled field is read on every check, so this must not be null.
	 */
	SecuritySubsystem owner; //owning subsystem, we need to know state		

	public ResourceLimitGroup(String name, 
		int maxSessions, int maxTempQueues, int maxProducers, int maxConsumers,
		SecuritySubsystem owner)
	{
		this.name = name;
		this.maxSessions = maxSessions;
		this.maxTempQueues = maxTempQueues;
		this.maxProducers = maxProducers;
		this.maxConsumers = maxConsumers;
		this.owner  = owner;
	}

	public String getName()
	{
		return name;
	}
	
	public synchronized int getMaxSessions()
	{
		return maxSessions;
	}

	/**
	 * Changing a maximum leaves the current count alone, so lowering it below the count only
	 * refuses later checks.
	 */
	public synchronized void setMaxSessions(int maxSessions)
	{
		this.maxSessions = maxSessions;
	}

	public synchronized int getMaxTempQueues()
	{
		return maxTempQueues;
	}

	public synchronized void setMaxTempQueues(int maxTempQueues)
	{
		this.maxTempQueues = maxTempQueues;
	}

	public synchronized int getMaxProducers()
	{
		return maxProducers;
	}
	
		
	public synchronized void setMaxProducers(int maxProducers)
	{
		this.maxProducers = maxProducers;
	}
		

	public synchronized int getMaxConsumers()
	{
		return maxConsumers;
	}
	
		
	public synchronized void setMaxConsumers(int maxConsumers)
	{
		this.maxConsumers = maxConsumers;
	}
	
		
	/**
	 * Example: with maxSessions 2 and sessions 2 the call throws and the count stays 2. With auth
	 * off the count rises to 3, so after auth is turned back on new sessions are refused until
	 * releases bring it below 2.
	 */
	public synchronized void checkSessionLimit() throws LimitException
	{
		if(owner.authEnabled) {
			if(sessions >= maxSessions)
				throw new LimitException("Resource Limit Group '"+name+"': max sessions reached!");
		}
		sessions++;
	}
	
		
	public synchronized void releaseSession()
	{
		sessions--;
		// Clamped at zero, so an unmatched release cannot let a later check allow more than the
		// maximum.
		if(sessions < 0) sessions = 0;
	}
	
	public synchronized int getSessions()
	{
		return sessions;
	}
		
		
	public synchronized void checkTemporaryQueue() throws LimitException
	{
		if(owner.authEnabled) {
			if(tempQueues >= maxTempQueues)
				throw new LimitException("Resource Limit Group '"+name+"': max tempqueues reached!");
		}
		tempQueues++;
	}
	
		
	public synchronized void releaseTemporaryQueue()
	{
		tempQueues--;
		if(tempQueues < 0) tempQueues = 0;
	}
	
	public synchronized int getTempQueues()
	{
		return tempQueues;
	}
	
		
	public synchronized void checkProducerLimit() throws LimitException
	{
		if(owner.authEnabled) {
			if(producers >= maxProducers)
				throw new LimitException("Resource Limit Group '"+name+"': max producers reached!");
		}
		producers++;
	}
	
		
	public synchronized void releaseProducer()
	{
		producers--;
		if(producers < 0) producers = 0;
	}
	
	public synchronized int getProducers()
	{
		return producers;
	}
	
		
	/**
	 * validate and release are the consumer pair and follow the same test-then-increment rule.
	 */
	public synchronized void validate() throws LimitException
	{
		if(owner.authEnabled) {
			if(consumers >= maxConsumers)
				throw new LimitException("Resource Limit Group '"+name+"': max consumers reached!");
		}
		consumers++;
	}
	
	public synchronized void release()
	{
		consumers--;
		if(consumers < 0) consumers = 0;
	}
	
	public synchronized int getConsumers()
	{
		return consumers;
	}
		
}
