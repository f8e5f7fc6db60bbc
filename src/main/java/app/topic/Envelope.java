package app.topic;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import app.cache.CacheItem;
import app.queue.QueueSubsystem;
import app.session.ProducerSession;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import expr.Selector2;

/**
 * A subscriber of a root topic, kept in the root's predicate node for its destination.
 * A local envelope (made by TopicManager.addConsumer) feeds the subscriber's queue; a remote
 * envelope (made from a TopicInfo of another server, "persistent" in RootTopic's terms) feeds the
 * root queue of that server. Remote envelopes are equal when owner and destination are equal.
 */
public class Envelope
{
	static Logger log = Logger.getLogger("topic.Envelope");
	
	/**
	 * Stays -1 for a remote envelope.
	 */
	int index = -1;
	String destination;
	String[] path;
	boolean noLocal = false;
	Selector2 selector = null;
	CacheItem citem = null;
	String name;
	RootTopic root = null;
	boolean sharing = false;
	/**
	 * Set through setSequence; getKey turns it into the key of this envelope's transaction within
	 * one write.
	 */
	int sequence;
	boolean persistent = false;
	String owner;
	
	ProducerSession sender = null;
	ArrayList transactions = new ArrayList();
	boolean closed = false;
	
	/**
	 * Local subscriber feeding the queue of the given name
	 */
	public Envelope(int index,String destination,String[] path,boolean noLocal,
			Selector2 selector,CacheItem citem,String name)
	{
		this.index = index;
		this.destination = destination;
		this.path = path;
		this.noLocal = noLocal;
		this.selector = selector;
		this.citem = citem;
		this.name = name;
		// A local envelope is its own owner: the owner is its queue name.
		this.owner = name;
	}
	
	/**
	 * Subscriber of another server, announced by the given info
	 */
	public Envelope(TopicInfo info,RootTopic root)
	{
		this.root = root;
		this.destination = info.getDestination();
		this.path = info.getPath();
		this.owner = info.getTopic();
		this.persistent = true;
		// Example: root "r1" and owner "srvB" give the queue name "root$r1@srvB".
		this.name = "root$"+root.getRootName()+"@"+owner;
	}
	
	public int getIndex(){return index;}
	public String getDestination(){return destination;}
	public String[] getPath(){return path;}
	public boolean isNoLocal(){return noLocal;}
	public Selector2 getSelector(){return selector;}
	public String getOwner(){return owner;}
	public boolean isPersistent(){return persistent;}
	
	public void setRoot(RootTopic root){this.root = root;}
	public void setSharing(boolean sharing){this.sharing = sharing;}
	
	/**
	 * getKey makes a new Integer each call; equal values still find the same map entry.
	 */
	void setSequence(int sequence){this.sequence = sequence;}
	int getSequence(){return sequence;}
	
	/**
	 * Key of this envelope's transaction within one write
	 */
	Object getKey(){return new Integer(sequence);}
	
	/**
	 * A shared envelope (the multicast forwarder) counts as already delivered for a message that
	 * came in from the multicast stream, so such a message is not sent back out.
	 */
	boolean isDelivered(){return sharing;}
	
	/**
	 * The local subscriber this envelope stands for; null for a remote one
	 */
	Envelope getOrigin(){return persistent ? null : this;}
	
	/**
	 * Client id of the local subscriber
	 */
	String getId(){return citem == null ? null : citem.getLabel();}
	
	/**
	 * Opens a transaction sending to this envelope's queue; the sender is opened on first use
	 */
	synchronized SubscriptionTransaction createTransaction() throws Exception
	{
		// Once closed, no transaction can be opened, and the sender is never reopened.
		if( closed )throw new TopicException("subscription is closed: "+name);
		if( sender == null )
		{
			// Opened lazily under this lock, so concurrent writes share one sender.
			QueueSubsystem queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
			sender = queue.openSender(name,null);
		}
		SubscriptionTransaction txn = new SubscriptionTransaction(this,sender.createProducer(),destination);
		transactions.add(txn);
		return txn;
	}
	
	/**
	 * Called by a transaction once committed or rolled back
	 */
	synchronized void finish(SubscriptionTransaction txn)
	{
		transactions.remove(txn);
	}
	
	/**
	 * Removes the envelope from its root and closes its sender
	 */
	public void close()
	{
		// The root is told before this envelope's lock is taken; the lock covers only this
		// envelope's own state.
		if( root != null )root.acknowledge(this);
		synchronized(this)
		{
			closed = true;
			if( sender != null )
			{
				try{sender.close();}
				catch(Exception e){if( log.isDebugEnabled() )log.debug("close: "+e);}
				sender = null;
			}
			// Transactions still open are dropped from the list, not rolled back.
			transactions.clear();
		}
	}
	
	public boolean equals(Object o)
	{
		if( this == o )return true;
		if( !(o instanceof Envelope) )return false;
		Envelope e = (Envelope)o;
		// A local envelope equals only itself; two remote ones are equal when owner and
		// destination match.
		return persistent && e.persistent && owner.equals(e.owner) && destination.equals(e.destination);
	}
	
	public int hashCode()
	{
		// Kept in step with equals: the identity hash for local envelopes, owner and destination
		// for remote ones.
		return persistent ? owner.hashCode()^destination.hashCode() : System.identityHashCode(this);
	}
}
