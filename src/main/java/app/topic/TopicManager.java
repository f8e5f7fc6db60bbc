/*
 * Manages topics as a tree of roots, where each root is a queue keyed "root$<first name part>"
 * that this manager creates through its own queue factory callback. Subscribers become Envelopes
 * held in an indexed consumer list, and durable subscriptions also get their own queue and are
 * persisted through the abstract load, save and delete hooks. Topic events go out through an
 * advisory broadcaster, which exists only after the routing subsystem connects, so earlier events
 * are buffered in pendingInfos. Incoming events arrive on an internal queue and are handled one at
 * a time by TopicTask, which re-arms its consumer after each message. init must run first: it
 * wires the subsystems, loads config and restores durable subscriptions.
 */
package app.topic;

import I18N.I18NTools;

import net.melroro.Connection2;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import expr.Selector2;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.SubsystemException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import app.queue.QueueException2;
import app.queue.AbstractQueue;
import app.queue.QueueSubsystem;
import app.queue.SwapException;
import app.queue.QueueExistsException;
import app.cache.CacheException;
import app.cache.CacheItem;
import app.cache.SecuritySubsystem;
import app.events.MessageAdapter;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.session.ConsumerSession;
import callback.MessageHandler;
import entity.Entity;
import entity.RootEntityHolder;
import listener.MessageEvent;
import listener.MessageListener2;
import macaddress.ConsumerList;
import macaddress.FileUtil;
import net.config.BoundListenerConfig;
import queue.core.QueueFactory;
import routing.EventSource;
import routing.RouteTarget;
import transaction.ProducerTransaction;
import jms.message.ObjectMessageImpl;
import config.Config;

/**
 * Implementation of topic internal manager
 */
public abstract class TopicManager extends AbstractSubscriber implements QueueFactory, MessageListener2  {
	static Logger log = Logger.getLogger("topic.Sub");   
	
	Config config = null;

						// root entry objects
	HashMap roots = new HashMap();			
 
	/**
	 * Consumer ids returned by addConsumer index this list, and closeConsumer sets a slot to null
	 * instead of removing it, so the ids of other consumers stay valid.
	 */
	ConsumerList consumers = new ConsumerList();  
	/**
	 * Keyed by DurableSubscription.keyOf(client label, subscription name), and that same key is
	 * used as the queue name and the stored name.
	 */
	HashMap durableSubscriptions = new HashMap(); 
		
					// session and consumers
	ConsumerSession consumerSession = null;
	/**
	 * Consumer on the internal queue. TopicTask replaces it with a new one after every message.
	 */
	ProducerTransaction session = null;
	String internalQueueName = null;
	AdvisoryTopic advisory = null;	
	TopicTask listener = null; 
	 	
						// info objects dispatched before 
						// the advisory is running    
	ArrayList pendingInfos = new ArrayList();
	
	/**
	 * Both multicast values come from config. The port defaults to 6869, and no multicast is
	 * joined while the address is blank.
	 */
	String multicastAddress = null; // address to bind
	int multicastPort = 0; 			// port to bind
	
	BoundListenerConfig boundListener = null;
	MulticastTopicHandler multicastHandler = null;
	String[] multicastTopics = null;
	
	QueueSubsystem queueManager = null;
	com.garridex.synchroflow.synchromq.net.NetSubsystemBase network = null;
	SecuritySubsystem security = null;	
	com.garridex.synchroflow.synchromq.naming.NamingSubsystem naming = null;
	EventSource routing = null;
	ManagedPool threadPool = null;
	/**
	 * Pool named "TopicPOOL" in which TopicTask processes each incoming message.
	 */
	Pool topicPool = null; 
	
	/**
	 * Read from "topics#enableflowcontrol" (default true). When true, each new root gets a
	 * LongHolder listener in createQueue.
	 */
	boolean flowControlEnabled = true; 

	/**
	 * Parent entity, with one child added per defined topic and removed again by removeTopic.
	 */
	Entity topicEntity;

	/**
	 * Queue factory callback
	 */
	public AbstractQueue createQueue(String name) throws QueueException2 {
		// Splits on both '$' and '@' and takes the second token as the root name. For example
		// "root$sales" gives tokens "root" and "sales", so the root "sales" is stored under
		// "root$sales". A name with fewer than two tokens makes nextToken throw.
		StringTokenizer tkz = new StringTokenizer(name,"$@");
		 
		tkz.nextToken();
		String nm = tkz.nextToken();
		
		RootTopic root = new RootTopic(this,nm);		
		roots.put("root$"+nm,root);
		if( flowControlEnabled )root.setListener( new LongHolder() );
		return root;
	}
	
	/**
	 * Joins IP multicast
	 */
	private void joinMulticast(String address, int port)
		throws Exception
	{
		// Resolves the host name and rejects anything that is not a multicast address before a
		// listener is registered.
		InetAddress inet = InetAddress.getByName(address);
		if( !inet.isMulticastAddress() )throw new Exception(inet+" is not multicast address");
		ConnectionListener listener = new ConnectionListener();
		// ConnectionListener receives deliver when the connection opens and acknowledge when it
		// closes.
		boundListener = new BoundListenerConfig(inet,port,this,listener);		
		network.addListener(boundListener);		
	}
	
	/**
	 * Network callback, called when multicast connection is closed 
	 */
	private synchronized void onDisconnect(Connection2 conn)
	{
		// Undoes what ConnectionListener.deliver set up: the handler it created and the
		// StreamReceiver it attached as the connection pump.
		boundListener = null;
		if( multicastHandler != null )
			{multicastHandler.close();multicastHandler = null;}
			
		StreamReceiver receiver = (StreamReceiver)conn.getPump();
		if( receiver != null )receiver.close();	
	}
	
	/**
	 * Loads configuration
	 */
	private void loadConfig() 
		throws Exception	
	{
		flowControlEnabled = Config.getBoolean("topics#enableflowcontrol",true);
		
							// load topic definitions
		String[] topicdefs = Config.getStringArray("topics#topicdef");
		// Each definition is validated and then defined in turn. A duplicate makes defineTopic
		// throw, which aborts loadConfig and with it init.
		if( topicdefs != null )
		{
			for( int i=0;i<topicdefs.length;i++)	
							// verify if the definition is valid
				{FileUtil.validateTopic(topicdefs[i]);defineTopic(topicdefs[i]);}
		}
							// load multicast topics
		multicastTopics = Config.getStringArray("topics#multicast#includetopic");	
		// Collects multicast topics that match no topic definition. They are only reported, on the
		// log and on stdout, and are still passed to the multicast handler later.
		List notdefined = FileUtil.findUnmatched(topicdefs,multicastTopics);
		
		if( notdefined.size() > 0 )
		{
			String strnotdefined = FileUtil.joinNames((String[])notdefined.toArray(new String[0]));
			
			if( log.isEnabledFor(Priority.WARN))
				log.warn(strnotdefined+
						I18NTools.getString(
							"com.garridex.synchroflow.synchromq","LOG.94")); 
	
			System.out.println(strnotdefined+
							I18NTools.getString(
								"com.garridex.synchroflow.synchromq","LOG.94")); 
		}								
		
		String strmulticasts = FileUtil.joinNames(multicastTopics);
						
							// get multicasting parameters
		multicastAddress = Config.getString("topics#multicast#address",null);
		multicastPort = Config.getInt("topics#multicast#port",6869);				
		
		// Multicast is joined only when the address is non-blank, the port is positive and at
		// least one multicast topic is configured.
		if( multicastAddress != null && multicastAddress.trim().length() > 0 
				&& multicastPort > 0 && multicastTopics.length > 0 )
		{											
							// joins multicast
			joinMulticast(multicastAddress,multicastPort);			
			System.out.println(I18NTools.getString(
									"com.garridex.synchroflow.synchromq","LOG.95")+
									multicastAddress+":"+multicastPort+":"+strmulticasts+
									I18NTools.getString(
									"com.garridex.synchroflow.synchromq","LOG.96")); 		
		}									
	}
	
	/**
	 * Creates subsystem
	 */
	protected void init(Config conf) 
		throws SubsystemException 
	{	
		// The network, queue, security and thread pool subsystems are fetched as already active,
		// while routing and naming are picked up later through listeners.
		config = conf;
		network = (com.garridex.synchroflow.synchromq.net.NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");		
		queueManager = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");	
		security = (SecuritySubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$security");			
				
		threadPool = (ManagedPool)com.garridex.synchroflow.synchromq.SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
		topicPool = threadPool.getPool("TopicPOOL");
		
		topicEntity = new Entity("topic_entity","主题");		
		RootEntityHolder.getRoot().addChild(topicEntity);
		
							// watch for routing subsystem startup
		try
		{	SubsystemManager.getInstance().addSubsystemListener(
				"kernel$routing",new MessageAdapter(){
					// Runs when routing comes up. The advisory is created here, so every dispatch
					// before this point lands in pendingInfos.
					public void onConnect(app.events.MessageEvent me)
					{
						try
						{	routing = (EventSource)SubsystemManager.getInstance().getActiveSubsystem("kernel$routing");
				
							advisory = new AdvisoryTopic(); // create advisory broadcaster
	
										// advise routing targets to receive broadcasts	
							RouteTarget[] targets = routing.getRouteEntries();
							if( targets != null )
							{
								// Every known route target is asked to subscribe before the
								// buffered events are replayed, so the targets exist when those
								// events are sent.
								for(int i=0;i<targets.length;i++)	
									advisory.enqueue(new Object[]{
										AdvisoryTopic.OP_SUBSCRIBE,targets[i].getName(),targets[i].getHost()});				
										
										
									
								// Replays buffered events in dispatch order: a null group is
								// broadcast, otherwise the event is sent to that group.
								for(int i=0;i<pendingInfos.size();i++)	
								{
									TopicInfo info = (TopicInfo)pendingInfos.get(i);
									
									if( info.getGroup() == null )
										advisory.enqueue(new Object[]{
											AdvisoryTopic.OP_BROADCAST,info});				
									else
										advisory.enqueue(new Object[]{
											AdvisoryTopic.OP_SEND,info.getGroup(),info});
								}					
								
								pendingInfos.clear();
							}							
	
	
							// Registered only after advisory is assigned, so the onMessage,
							// onStart and onStop callbacks always find a non-null advisory.
							routing.addListener(TopicManager.this);
							threadPool.submit(advisory);
						}
						catch(Exception e){if( log.isEnabledFor(Priority.WARN))
							log.warn("Exception:"+e.getMessage());}
					}
				});	}
					catch(Exception e)
						{throw new SubsystemException(e.getMessage());}	
	
		
							// watch for naming subsystem startup
		try
		{	SubsystemManager.getInstance().addSubsystemListener(
				"kernel$naming",new MessageAdapter(){
					// Topics defined before naming came up were not bound by defineTopic, because
					// naming was null then. This binds every subscription name of every existing
					// root.
					public void onConnect(app.events.MessageEvent me)
					{
						try
						{	naming = (com.garridex.synchroflow.synchromq.naming.NamingSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");
						
							Iterator itr = roots.entrySet().iterator();
							while( itr.hasNext() )
							{
								Map.Entry	ent = (Map.Entry)itr.next();											
								RootTopic root = (RootTopic)ent.getValue(); 
								String[] topics = root.getSubscriptionNames();
								
								for(int i=0;i<topics.length;i++)
									naming.bind(topics[i],new com.garridex.synchroflow.synchromq.jms.TopicDestination(topics[i]));
							}	
						}				
							catch(Exception e){}
					}
				});
		}catch(Exception e)
			{throw new SubsystemException(e.getMessage());}	
			
		
		// Runs after both listeners are registered, and may define topics and join multicast. A
		// failure is printed and rethrown as SubsystemException.
		try
			{loadConfig();}
		catch(Exception e)
			{e.printStackTrace();throw new SubsystemException(e.getMessage());}
							
							
		// One internal queue per server, for example "internal$tpc@<server name>".
		internalQueueName = "internal$tpc"+"@"+SubsystemManager.getInstance().getServerName();
		
		
		try
		{
			// The queue is created only if missing, so a queue that already exists is reused.
			if( !queueManager.queueExists(internalQueueName) )
				queueManager.createQueue(internalQueueName,(CacheItem)null);						
				
			consumerSession = queueManager.openReceiver(
				internalQueueName,null,null);
		}
			catch(Exception e)					
				{throw new SubsystemException(e.getMessage());}
			
	
		try
		{
			// The consumer is non-transacted in name, but TopicTask.run still calls commit on it
			// once per message.
			session = consumerSession.createConsumer(false);	
			listener = new TopicTask();
			
			session.setAsyncListener(listener);	
		}
			catch(Exception e)
				{throw new SubsystemException(e.getMessage());}
		
							// restore durable subscriptions		
		try
			{durableSubscriptions = loadDurableSubscriptions();}
		catch(IOException e)
			{throw new SubsystemException("exception occured during loading durable subscriptions: "+e);}
			
		// Each restored subscription gets its queue recreated, its topic defined and a new
		// consumer whose name is the durable key. The resulting Envelope is attached so a later
		// unsubscribe can close it.
		Iterator itr = durableSubscriptions.keySet().iterator();
		while( itr.hasNext() )
		{
			String key = (String)itr.next();
			DurableSubscription dsub = (DurableSubscription)durableSubscriptions.get(key);

				durableSubscriptions.put(dsub.getName(),dsub);
	
			try
			{
				queueManager.createQueue(dsub.getName(),(CacheItem)null);
				
				com.garridex.synchroflow.synchromq.jms.TopicDestination tdest =
					new com.garridex.synchroflow.synchromq.jms.TopicDestination(getRootName(dsub.getTopicName()),dsub.getTopicName());
				
				// Errors are ignored because the topic may already be defined by the config loaded
				// above.
				try{defineTopic(tdest.getTopicName());}catch(Exception e){}
				                   
				// The "DURABLE" namespace makes addConsumer skip grantAccess for this restored
				// subscriber.
				CacheItem citem = security.createItem(
									dsub.getClientId(),"DURABLE");	
				citem.setLabel(dsub.getClientId());									
																		
				int consID = subscribeDestination(tdest,
									dsub.getSelector(),dsub.isNoLocal(),dsub.getName(),citem);	
			
				dsub.setConsumer((Envelope)consumers.get(consID));	
			}
			catch(Exception e)
				{e.printStackTrace();throw new SubsystemException(e.getMessage());}	
		}
	}	
	
	/**
	 * Shutdowns all
	 */
	protected void shutdown() 
		throws SubsystemException 
	{
		// Teardown runs in this order: advisory, multicast listener, consumers, internal queue,
		// root queues, then local maps and the entity tree.
		if( log.isDebugEnabled() )
			log.debug(I18NTools.getString(
				"com.garridex.synchroflow.synchromq","LOG.97")); 
				
	   	// The advisory exists only if the routing startup created it; if routing never connected
	   	// there is nothing to shut down.
	   	if( advisory != null )
	   		advisory.enqueue(new Object[]{AdvisoryTopic.OP_SHUTDOWN});
	   	
		if( boundListener != null )
			network.removeListener(boundListener);
	   	
	  	// Only open slots are closed. Null slots come from consumers that were already closed.
	  	for(int i=0;i<consumers.size();i++)
	   	{
	   		if( consumers.get(i) != null )
	   			closeConsumer(i);
	   	}
	   	
	   	consumers.clear();
	   	if( durableSubscriptions != null )
	   		durableSubscriptions.clear();
	   	
	   	// Marking the task closed first makes any message still being delivered skip processing.
	   	// Errors while closing are ignored so that shutdown continues.
	   	try{if(listener != null)listener.markClosed();consumerSession.close();}catch(Exception e){}	   	
		try{queueManager.deleteQueue(internalQueueName,false);}catch(Exception e){}	   		  
		
		Iterator itr = roots.entrySet().iterator();
		while( itr.hasNext() )
		{
			Map.Entry	ent = (Map.Entry)itr.next();										
			RootTopic	root = (RootTopic)ent.getValue(); 
		
			// Root queues are deleted by rebuilding the same "root$" key used when they were
			// registered.
			try{queueManager.deleteQueue("root$"+root.getRootName(),false);}catch(Exception e){}		
		}	
			
	   	roots.clear();
	   	
		pendingInfos.clear();	   	
	   		   
		topicEntity.clear();
	}
	
	/**
	 * Dispatch topic to the system
	 */
	protected void dispatch(TopicInfo info)
	{
		// Before routing connects the advisory is null, so the event is buffered and replayed by
		// the routing onConnect listener.
		if( advisory != null )
		{
			if( info.getGroup() == null )
					advisory.enqueue(new Object[]{
						AdvisoryTopic.OP_BROADCAST,info});				
			else
				advisory.enqueue(new Object[]{
					AdvisoryTopic.OP_SEND,info.getGroup(),info});
		}
	
		else
			pendingInfos.add(info);
	}	
	
	/**
	 * Adds new topic
	 */
	public synchronized void defineTopic(String name)
		throws TopicException
	{
		// Duplicates are rejected. The first dot-separated part picks the root: "sales.eu.orders"
		// uses key "root$sales".
		if( topicExists(name))
			throw new TopicException("Topic: '"+name+"' is already defined");	
		
		String[] tokens = tokenize(name,".");
		String key = "root$"+tokens[0];
		RootTopic root = (RootTopic)roots.get(key);
		
		if( root == null )
		{
			// Registering the root queue with this factory is what makes the queue subsystem call
			// createQueue back, which stores the new root; the map is read again afterwards because
			// the root only exists once that callback has run.
			try{queueManager.registerQueue(key,this);}
				catch(Exception e)				
					{throw new TopicException(e.getMessage());}
			// The root is stored by the createQueue callback that registerQueue triggers.
			root = (RootTopic)roots.get(key);
		}
		
		// Adds the full name and its parts under the root, which topicExists then finds through
		// findMatchingName.
		root.subscribe(name,tokens);
		
		// Bound only when naming is already up. Otherwise the naming onConnect listener binds it
		// later.
		if( naming != null )
			naming.bind(name,
				new com.garridex.synchroflow.synchromq.jms.TopicDestination(name));
				
		Entity ent = new Entity(name,name);
		topicEntity.addChild(ent);
	}
	 
	/** 
	 * Removes topic
	 */
	public synchronized void removeTopic(String name) 
		throws TopicException 
	{
		// Unknown names are rejected before the root lookup, so root is non-null when unsubscribe
		// runs.
		if( !topicExists(name))
			throw new TopicException("Topic '"+name+"' is unknown");	
		
		String[] tokens = tokenize(name,".");
		String key = "root$"+tokens[0];
		
		RootTopic root = (RootTopic)roots.get(key);
		root.unsubscribe(name,tokens);
		
		if( naming != null )
			naming.unbind(name);
			
		topicEntity.removeChild(name);
	}	

	/**
	 * Returns true if given topic is defined
	 */
	public synchronized boolean topicExists(String name)
	{
		// The name must contain at least one non-dot character, because an empty token array makes
		// tokens[0] throw. A missing root means the topic is not defined.
		String[] tokens = splitName(name);
		RootTopic root = (RootTopic)roots.get("root$"+tokens[0]);
		
		if( root != null )
			return (root.findMatchingName(tokens) != null);
		
		return false;
	}		
	
	/**
	 * Returns map with saved durable subscriptions; 
	 *	has to be implemented in derived classes 
	 */
	protected abstract HashMap loadDurableSubscriptions()
		throws IOException;
		
	/**
	 * Saves durable subscription object on storage; 
	 *	has to be implemented in derived classes 
	 */
	protected abstract void saveDurableSubscription(String subname, Serializable subscription)
		throws IOException;
		
	/**
	 * Deletes durable subscription object from storage; 
	 *	has to be implemented in derived classes 
	 */
	protected abstract void deleteDurableSubscription(String subname)
		throws IOException;	
		
	/**
	 * Checks for queue topic existence and returns proper topic destination
	 */
	public synchronized com.garridex.synchroflow.synchromq.jms.TopicDestination ensureTopicDestination(
		com.garridex.synchroflow.synchromq.jms.TopicDestination tdest) 
		throws JMSException, InvalidDestinationException
	{
		// Defines the topic if its root or name is missing, ignoring any error, and fills in the
		// root key as the queue name when none is set. The same destination object is returned.
		String[] tokens = splitName(tdest.getTopicName());
		String key = "root$"+tokens[0];
		
		RootTopic root = (RootTopic)roots.get(key);
		if(root == null || root.findMatchingName(tokens) == null )
		{
			try{defineTopic(tdest.getTopicName());}
				catch(Exception e){}
		}
		
		if(tdest.getQueueName() == null )
			tdest.setQueueName(key);
		return tdest;	
	}
	
	/**
	 * Returns name joined to string
	 */
	protected static String joinTokens(String[] names)
	{
		// ["a","b","c"] gives "a.b.c", and an empty array gives "".
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<names.length;i++)
		{	if( i != 0 )sb.append(".");
			sb.append(names[i]);}
			
		return sb.toString();
	}
	
	/**
	 * Returns root name which contain given topic
	 */
	public static String getRootName(String name)
	{	String[] tokens = tokenize(name,".");
		
		// Returns null when the name has no tokens, for example "" or "...". Otherwise it returns
		// "root$" plus the first part.
		String res = null;
		if( tokens != null && tokens.length > 0 )
			res = "root$"+tokens[0];
			
		return res;	
	}
	
	/**
	 * Splits string by the given delimiters
	 */
	private static String[] tokenize(String name,String delim)
	{
		// StringTokenizer drops empty tokens, so "a..b" gives ["a","b"]. The array is sized by
		// countTokens.
		StringTokenizer tkz = new StringTokenizer(name,delim);		 
		
		String[] tokens = new String[tkz.countTokens()];
		int i=0;
		while( tkz.hasMoreTokens() )tokens[i++] = tkz.nextToken();
		return tokens;
	}
	
	/**
	 * Splits topic name into its dot-separated parts
	 */
	public static String[] splitName(String name)
	{
		return tokenize(name,".");
	}
	
	/**
	 * Subscribes application to topic
	 */ 
	public synchronized int subscribeFull(
			String topic,Selector2 selector, boolean noLocal,String name,boolean shared) 
		throws CacheException 
	{
		// The subscribe variants all build a destination whose queue name is the root key and
		// delegate to addConsumer. They differ only in the cache item and the shared flag passed
		// on.
		com.garridex.synchroflow.synchromq.jms.TopicDestination destination =
			new com.garridex.synchroflow.synchromq.jms.TopicDestination(getRootName(topic),topic);
					
		return addConsumer(destination,selector,noLocal,name,null,shared);
	}
	
	/**
	 * Subscribes application to topic
	 */ 
	public synchronized int subscribeSimple(String topic,Selector2 selector, boolean noLocal,String name) 
		throws CacheException 
	{
		com.garridex.synchroflow.synchromq.jms.TopicDestination destination =
			new com.garridex.synchroflow.synchromq.jms.TopicDestination(getRootName(topic),topic);
					
		return addConsumer(destination,selector,noLocal,name,null,false);
	}
	
	/**
	 * Subscribes application to topic
	 */ 
	public synchronized int subscribeWithOptions(String topic,Selector2 selector, boolean noLocal,String name,CacheItem citem)
		throws CacheException 
	{
		com.garridex.synchroflow.synchromq.jms.TopicDestination destination =
			new com.garridex.synchroflow.synchromq.jms.TopicDestination(getRootName(topic),topic);
				
		return addConsumer(destination,selector,noLocal,name,citem,false);
	}

	/**
	 * Subscribes to the given topic destination
	 */
	public synchronized int subscribeDestination(com.garridex.synchroflow.synchromq.jms.TopicDestination tdest,
			Selector2 selector, boolean noLocal, String name,CacheItem citem) 
		throws CacheException
	{
		return addConsumer(tdest,selector,noLocal,name,citem,false);
	}

	/**
	 * Adds new envelope
	 */
	public synchronized int addConsumer(com.garridex.synchroflow.synchromq.jms.TopicDestination tdest,
			Selector2 selector, boolean noLocal,String name,CacheItem citem,boolean shared) 
		throws CacheException 
	{		
		// A JMSException here leaves root or topicname null. A null root then finds no RootTopic.
		int result = 0;
		
		String root = null;
		String topicname = null;
	
		try
		{
			root = tdest.getQueueName();
			topicname = tdest.getTopicName();
		}
			catch(JMSException jmse)
			{}
	
		// Access is granted only for non-durable cache items, and a null cache item skips the
		// check entirely.
		if( citem != null && !citem.getNamespace().equals("DURABLE")  )
						// check for access level   
			security.grantAccess(topicname,citem.getValue());
	
		// The destination's queue name must be a registered root key such as "root$sales", which
		// ensureTopicDestination or getRootName provide.
		RootTopic rt = (RootTopic)roots.get(root);			
		// The slot is reserved before the Envelope exists, because the Envelope carries its own
		// index, which closeConsumer later uses.
		result = consumers.allocate(null);
		
		Envelope ev = new Envelope(result,topicname,
						tokenize(topicname,"."),noLocal,selector,citem,name);
						
		ev.setRoot(rt);
		ev.setSharing(shared);									
			
		consumers.set(result,ev);
		// The Envelope is stored before it is published, so it is reachable by id by the time the
		// root holds it.
		rt.publish(ev);	
	
		return result;
	}

	/**
	 * Subscribe durable topic
	 */
	public synchronized String subscribeDurable(
			String name, com.garridex.synchroflow.synchromq.jms.TopicDestination tdest,
			Selector2 selector, boolean noLocal,CacheItem citem) 
		throws CacheException, QueueException2, QueueExistsException, SwapException, TopicException
	{
		String ttopic = null;
		
		try
			{ttopic = tdest.getTopicName();}
				catch(JMSException e)
					{}
	
		// Here the access is only checked, not granted, and citem must be non-null because its
		// value and label are read.
		security.checkAccess(ttopic,citem.getValue());		            
		String dName = DurableSubscription.keyOf(citem.getLabel(),name);
		DurableSubscription dsub = (DurableSubscription)durableSubscriptions.get(dName);
		// When a subscription with the same key has another topic, selector or noLocal, it is torn
		// down and built again, dropping its queue and stored state before the new one is created.
		if( dsub != null && !dsub.matches(ttopic,selector,noLocal) )
		{
							// need to be canceled first
			closeConsumer(dsub.getConsumer().getIndex());
			// The queue is released before it is deleted, the same order used in
			// unsubscribeDurable.
			queueManager.releaseQueue(dName);
			queueManager.deleteQueue(dName,false);
			
			durableSubscriptions.remove(dName);
			
			// dsub is cleared only after the stored copy is deleted, so the block below builds the
			// replacement.
			try
				{deleteDurableSubscription(dName);dsub = null;}
					catch(Exception e)
						{throw new TopicException("error deleting durable subscription: "+e);}	
		}		
		
		// Reached for a new key or after a mismatch teardown. An unchanged existing subscription
		// skips this and keeps its current consumer.
		if( dsub == null )
		{
			dsub = new DurableSubscription(citem.getLabel(),name,ttopic,selector,noLocal);
			durableSubscriptions.put(dName,dsub);
			
			// The subscription is persisted before its queue and consumer are created.
			try
				{saveDurableSubscription(dName,dsub);}
					catch(Exception e)
						{throw new TopicException("Saving durable subscription exception: "+e);}
	
				// create the durable queue
			queueManager.createQueue(dName,(CacheItem)null);		
			
				// the durable key is used as the consumer name
			int consID = subscribeDestination(tdest,
							selector,noLocal,dName,citem);
							
			// Storing the Envelope lets a later mismatch or unsubscribe close it through its
			// index.
			dsub.setConsumer((Envelope)consumers.get(consID));
		}
		// The same key is returned whether the subscription was reused or created.
		return dName;
	}
	
	/**
	 * Unsubscribes durable topic
	 */
	public synchronized void unsubscribeDurable(
			String name, CacheItem citem) 
		throws InvalidDestinationException, QueueException2, SwapException, TopicException
	{
		// An unknown key throws InvalidDestinationException. Otherwise the subscription is removed
		// in this order: consumer, queue, map entry, then storage.
		String dName = DurableSubscription.keyOf(citem.getLabel(),name);

		DurableSubscription dsub = (DurableSubscription)durableSubscriptions.get(dName);		
		if( dsub == null )throw new InvalidDestinationException(
			"No this durable subscriber: "+dName);
		
		closeConsumer(dsub.getConsumer().getIndex());
		queueManager.releaseQueue(dName);
		queueManager.deleteQueue(dName,false);
					
		durableSubscriptions.remove(dName);
		try
			{deleteDurableSubscription(dName);}
				catch(IOException e)
					{throw new TopicException("error deleting durable subscription: "+e);}
	}	
	
	/**
	 * Closes topic envelope 
	 */
	public synchronized void closeConsumer(int id)
	{
		// Out-of-range ids and already closed slots are ignored, so closing twice does nothing.
		if( id < consumers.size() )
		{
			Envelope ev = (Envelope)consumers.get(id);
			if( ev != null )
			{
				ev.close();
				consumers.set(id,null);
			}
		}	
	}
	
	/**
	 * Returns configured topics 
	 */
	public String[] getTopicDefs()
	{
		// Reads the config on every call rather than using the values loaded at init.
		return Config.getStringArray("topics#topicdef");
	}
	
	/**
	 * Redispatch topic to other server
	 */
	private void redispatchTopic(String server)
	{
		// Re-sends the entries each root holds for the given server through the advisory, using
		// the same broadcast-or-group rule as dispatch.
		Iterator itr = roots.entrySet().iterator();
		while( itr.hasNext() )
		{
			Map.Entry	ent = (Map.Entry)itr.next();								
			RootTopic root = (RootTopic)ent.getValue();									
			ArrayList strings = root.getEntries(server);				
		
			for( int i=0;i<strings.size();i++)
			{
				TopicInfo ti = (TopicInfo)strings.get(i);
				
				if( ti.getGroup() == null )
					advisory.enqueue(new Object[]{
						AdvisoryTopic.OP_BROADCAST,ti});
				else		
					advisory.enqueue(new Object[]{
						AdvisoryTopic.OP_SEND,ti.getGroup(),ti});
			}
		}
	}
		
	/**
	 * Advises the routing target of the given host to receive broadcasts
	 */
	public synchronized void onMessage(MessageEvent me)
	{																			
		// Looks up the route target for the host in the event and asks the advisory to subscribe
		// it.
		RouteTarget target = routing.getRouteEntry(me.getMessage());
		advisory.enqueue(new Object[]{
			AdvisoryTopic.OP_SUBSCRIBE,target.getName(),target.getHost()});		
	}			
	 
	/**
	 * Unsubscribes the given host and purges its entries from all roots
	 */
	public synchronized void onStart(MessageEvent me)
	{
		// The host is unsubscribed from the advisory and then purged from every root, so no root
		// keeps entries for it.
		advisory.enqueue(new Object[]{
			AdvisoryTopic.OP_UNSUBSCRIBE,me.getMessage()});		
			
		Iterator itr = roots.entrySet().iterator();
		while( itr.hasNext() )
		{
			Map.Entry	ent = (Map.Entry)itr.next();	
			((RootTopic)ent.getValue()).purge(me.getMessage());
		}						
	}	
	
	/**
	 * Redispatches the topics of the given host
	 */
	public synchronized void onStop(MessageEvent me)
	{
		// Exceptions are printed and not rethrown to the routing caller.
		try
			{redispatchTopic(me.getMessage());}
		catch(Exception e){e.printStackTrace();}							
	}	
	
	/**
	 * Handles error 
	 */ 
	public synchronized void onError(MessageEvent me)
	{}

	/**
	 * Gets topic name, representing particular durable subscription 
	 */
	public String getDurableTopic(String dName,CacheItem citem)
	{
		// Uses the same label-and-name key as subscribeDurable, and returns null when no such
		// subscription exists.
		DurableSubscription dsub = 
			(DurableSubscription)durableSubscriptions.get(DurableSubscription.keyOf(citem.getLabel(),dName));

		if( dsub != null )
			return dsub.getTopicName();
		
		return null;
	}

	/**
	 * Handles opening and closing of the multicast connection
	 */
	private class ConnectionListener implements MessageHandler
	{
		/**
		 * Locks the manager, as onDisconnect does, so opening and closing the multicast connection
		 * never interleave.
		 */
		public void deliver(Connection2 dto)
		{	
			synchronized(TopicManager.this)
			{
			try{
				// Every non-null configured multicast topic is subscribed. The StreamReceiver set
				// as pump is closed again in onDisconnect.
				multicastHandler = new MulticastTopicHandler(TopicManager.this,dto);
				
				for( int j=0;j<multicastTopics.length;j++)
					if( multicastTopics[j] != null )multicastHandler.subscribe(multicastTopics[j]);
							
							// attach a stream receiver to the connection
				dto.setPump(new StreamReceiver(TopicManager.this));
				}
			catch(Exception e)
				{if( log.isEnabledFor(Priority.ERROR))log.error("Exception:"+e.getMessage());}									
			}
		}
		
		/**
		 * Called when the multicast connection closes.
		 */
		public void acknowledge(Connection2 dto)
		{
			onDisconnect(dto);
		}
	}
	
	/** 
	 * Runnable to handle incoming topics
	 */
	private class TopicTask extends app.queue.MessageHandler
	{
		/**
		 * Holds the single message being processed. It is safe to keep only one because the
		 * consumer is re-armed only at the end of run.
		 */
		ObjectMessageImpl omi = null;
		boolean closed_ = false;
		
		void markClosed(){closed_ = true;}

		public boolean canRun(){return !closed_;}
		
		public void onMessage(String destination,Message message)
		{			
			// Hands the message to the topic pool instead of processing it on the delivering
			// thread. After markClosed, messages are dropped.
			if( !closed_ )
			{
				omi = (ObjectMessageImpl)message;
				topicPool.submit(this);
			}
		}		
		
		public void onError(Exception e)
			{omi = null;}
		
		public boolean isLongTask()
			{return false;}	
		
		public String getPoolName()
			{return "TopicPOOL";}	
					
		public String getCategory()
			{ return "process message from "+internalQueueName;}
		
		public void cancel()
			{markClosed();}
		
		/**
		 * Commits first to take the message off the internal queue, then routes the event to its
		 * root, then creates a new consumer so the next message arrives.
		 */
		public void run()
		{
			if( closed_ )return;
			
			try
        	{  				
				TopicInfo ti = (TopicInfo)omi.getObject();
				
				session.commit();		

				// The first path part picks the root. For example a path ["sales","eu"] gives
				// "root$sales".
				String root = "root$"+ti.getPath()[0];	
				RootTopic rt = (RootTopic)roots.get(root);
				
				if( rt == null )	// root unknown, define the topic first
				{
					// An event for an unknown root defines its destination topic here, whose
					// registerQueue callback creates the root.
					defineTopic(ti.getDestination());
					rt = (RootTopic)roots.get(root);											
				}
	
						// dispatch specified info object
				rt.handleEvent(ti);	

								// restore consumer
				session = consumerSession.createConsumer(false);
				session.setAsyncListener(this);		
			}	
			catch(Exception e)
				{
				if( log.isEnabledFor(Priority.ERROR))log.error("Exception:"+e.getMessage());
				// On failure the internal queue is released and a fresh consumer is armed anyway,
				// so one bad message does not stop later delivery.
				try{queueManager.releaseQueue(internalQueueName);}catch(Exception e2){}
				try
				{
					session = consumerSession.createConsumer(false);
					session.setAsyncListener(this);
				}
				catch(Exception e3)
					{if( log.isEnabledFor(Priority.ERROR))log.error("Exception:"+e3.getMessage());}
				}		
		}		
	}
 }
