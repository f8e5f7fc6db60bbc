/*
 * Runs the broker's management service: it owns an administration queue, executes management
 * requests that arrive on it, and pushes batched changes of the entity tree to clients that hold
 * leases. init looks up the kernel subsystems and creates the queue. It opens the receiver only
 * once the naming subsystem connects. ManagementListener takes each message and hands itself to
 * the manager pool; its run method dispatches on the "mgrmsgtype" property to lease, command or
 * broker-route handling, and otherwise passes a protocol message to CommandHandler. The first
 * lease starts the timers and entity listeners, and UpdateCollector batches changes for
 * ServerInfoSender to deliver. A timer check drops expired leases and stops everything when none
 * remain.
 */
package entity;

import I18N.I18NTools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import config.Config;
import app.cache.SecuritySubsystem;
import app.events.MessageAdapter;
import app.events.MessageEvent;
import app.queue.MessageHandler;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.threadpool.Task;
import app.topic.TopicManager;
import event.Event;
import event.EventListener2;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;
import event.TimeoutEvent;
import event.TimeoutListener;
import jms.message.ObjectMessageImpl;
import jms.message.TextMessageImpl;
import listener.ListenerAdapter;
import listener.MessageListener2;
import protocol.AddEntityRequest;
import protocol.Message2;
import protocol.MessageVisitor;
import protocol.RemoveEntityRequest;
import protocol.SetPropertyRequest;
import protocol.StatusMessage;
import routing.EventSource;
import routing.RouteTarget;
import subscription.TimerSubscriber;
import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

/**
 *	This Subsystem is designed to monitor the status of the broker and inform the client (manager) of any update.
 *	It also provides method to handle client's query. It uses tree structure to manage entities and could response
 *	client's "lease request" which inform broker that the client want to know some kind of subscriber changes. Broker
 *	will frequently notify that subscriber for any entity change. If broker does not hear anything from the subscriber
 *	for a long time, it will remove that subscriber.
 *
 * @see			entity.EntityChangeEvent
 */

public class ManagerSubsystem extends AbstractListenerSupport implements TimeoutListener, EntityListener, PropertyListener
{
	static Logger logger = Logger.getLogger("mgr.Subsystem");

	/**
	 * Period handed to the timer for UpdateCollector. stopTimers must unsubscribe with this same
	 * value.
	 */
	final static long   defaultDelay = 500;	// client notify stuff

	Config					config;							// system configuration
	/**
	 * Maps a client reply queue name to its Lease. It is a plain HashMap, so every iteration and
	 * update synchronizes on the map itself, both here and in the timer and sender threads.
	 */
	Map						queueSubscribers = new HashMap();
	/**
	 * Maps a reply queue name to its BrokerRoutingListener. The map is synchronized because
	 * listeners remove their own entries from routing and queue callbacks.
	 */
	Map						brokerRequests = Collections.synchronizedMap(new HashMap());

	ManagedPool				threadPool = null;
	/**
	 * Both fields are looked up with the pool name "MgrPOOL", so request processing and update
	 * sending run in the same pool.
	 */
	Pool					mgrPool = null, infoPool = null;// thread pools
	TimerSubscriber			timer = null;
	NamingSubsystem			naming = null;
	TopicManager	topicManager = null;
	QueueSubsystem			queueManager = null;
	SecuritySubsystem		security = null;
	/**
	 * Assigned only when the routing subsystem connects, and null until then.
	 * BrokerRoutingListener's constructor depends on it.
	 */
	EventSource				routing = null;

	/**
	 * Receiver on the administration queue. It is opened in the naming connect callback and closed
	 * in shutdown.
	 */
	ConsumerSession		consumer = null;				// management nq session
	/**
	 * Replaced after every processed message by ManagementListener.run, which creates a new
	 * consumer to receive the next request.
	 */
	ProducerTransaction messageConsumer = null;

	/**
	 * Non-null exactly while monitoring is running. stopTimers and the entity callbacks use it as
	 * the running flag.
	 */
	UpdateCollector			updateCollector  = null;		// entity update collector
	ManagementListener		managementListener = null;		// queue message listener

	/**
	 * Called once at startup. The subsystems fetched directly must already be active. Routing and
	 * naming are picked up later through connect callbacks, so work that depends on them starts
	 * only once they exist.
	 */
	protected void init( Config config ) throws ServiceException
	{
		if (logger.isDebugEnabled())
        {
			logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq",
             											"LOG.2"));
        }

		this.config = config;
		threadPool = (ManagedPool)SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
		mgrPool = threadPool.getPool("MgrPOOL");
		infoPool = threadPool.getPool("MgrPOOL");
		queueManager = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		timer = (TimerSubscriber)SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
		topicManager = (TopicManager)SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
		security = (SecuritySubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$security");
        //  Create the manager queue for administration
		try
		{
			// The queue is created only when absent, so a queue left from an earlier run is reused
			// rather than making createQueue fail.
			if ( !queueManager.queueExists("ilinkmgrq") )
			{
				queueManager.createQueue("ilinkmgrq", null);
			}
		}
		catch ( Exception ex )
		{
			// Only the message text of the cause survives in the ServiceException.
			throw new ServiceException( ex.getMessage());
		}

		//  listen the dependent subsystem, avoiding calling them' methods directly
		try
		{
			// A failure in this callback is swallowed and leaves routing null, so later broker
			// requests fail inside BrokerRoutingListener.
			SubsystemManager.getInstance().addSubsystemListener("kernel$routing", new MessageAdapter()
			{
				public void onConnect(MessageEvent e)
				{
					try
					{
						routing = (EventSource)SubsystemManager.getInstance().getActiveSubsystem("kernel$routing");
					}
					catch ( Exception ex )
					{
					}
				}
			}
			);
			// The receiver is opened here rather than in init, so no management message is
			// consumed before naming exists. CommandHandler calls naming for alias changes.
			SubsystemManager.getInstance().addSubsystemListener("kernel$naming", new MessageAdapter()
			{
				public void onConnect(MessageEvent e)
				{
					try
					{
						naming = (NamingSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");
						managementListener = new ManagementListener();
						consumer = queueManager.openReceiver("ilinkmgrq", null, null);
						messageConsumer = consumer.createConsumer(false);
						// From here on, each message on the administration queue reaches
						// ManagementListener.onMessage.
						messageConsumer.setAsyncListener(managementListener);
					}
					catch ( Exception ex )
					{
					}
				}
			}
			);
		}
		catch ( Exception ex )
		{
			throw new ServiceException( ex.getMessage());
		}
	}

	/**
	 * Tears down in dependency order: it detaches from the entity tree and timers, closes each
	 * lease producer and broker listener, and then closes the receiver and deletes the queue. Each
	 * close failure is ignored, so shutdown always continues to the end.
	 */
	protected void shutdown() throws ServiceException
	{
        if (logger.isDebugEnabled())
        {
			logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq",
						                         "LOG.21"));
        }

		// Stopping first detaches the entity listeners, so no new updates are queued while leases
		// are being closed.
		stopTimers();
		clearListeners();
		timer.unsubscribe( 120000, this );
		// The entries are copied to an array before the loop, so closing producers works on a
		// snapshot of the map.
		Object[] leases = queueSubscribers.entrySet().toArray();
		for ( int i=0; i<leases.length; i++ )
		{
			// The owner is the ProducerSession that handleLeaseRequest opened for this lease's
			// queue.
			Lease lease = (Lease)((Map.Entry)leases[i]).getValue();
			ProducerSession prod = (ProducerSession)lease.getOwner();
			try
			{
				prod.close();
			}
			catch ( Exception ex )
			{
			}
		}
		queueSubscribers.clear();

		//  Clean up all brokers requests
		leases = brokerRequests.entrySet().toArray();
		for ( int i=0; i<leases.length; i++ )
		{
			BrokerRoutingListener request =  (BrokerRoutingListener)((Map.Entry)leases[i]).getValue();
			request.close();
		}
		brokerRequests.clear();

		try
		{
			// If naming never connected, consumer is still null, and the resulting exception is
			// swallowed like any other close failure.
			consumer.close();
		}
		catch ( Exception ex )
		{
		}
		try
		{
			queueManager.deleteQueue("ilinkmgrq", false);
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Lease check driven by the timer subscription made in startTimers. Each lease whose isExpired
	 * is true for the current time loses its producer and its map entry.
	 */
	public void handle( TimeoutEvent ev )
	{
		Lease		lease;
		long       now = System.currentTimeMillis();
		Iterator	iterator;

		// Uses the same lock as handleLeaseRequest and sendServerInfoUpdate, so a renewal cannot
		// interleave with this expiry pass.
		synchronized( queueSubscribers )
		{
			iterator = queueSubscribers.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				lease = (Lease)((Map.Entry)iterator.next()).getValue();
				if ( lease.isExpired(now) )
				{
					ProducerSession prod = (ProducerSession)lease.getOwner();
					try
					{
						prod.close();	// close the correspondent message producer
					}
					catch ( Exception ex )
					{
					}
					// The entry is removed through the iterator, which is the only way to drop it
					// during iteration without ConcurrentModificationException.
					iterator.remove();
				}
			}
		}

		// When the last lease expires, monitoring stops. A later lease request restarts it through
		// startTimers.
		if ( queueSubscribers.size() == 0 )  //  timer should be stopped
			stopTimers();
	}

	/**
	 * Sends one batch to every lease whose isAdministrator is true. Non-administrator leases
	 * receive nothing here and stay until they expire. Any failure to build or send the message
	 * closes that lease's producer and drops the lease at once, rather than waiting for expiry.
	 */
	private void sendServerInfoUpdate( EntityChangeEvent[] updates )
	{
		Lease				lease;
		Iterator				iterator;
		boolean				timerStopNeeded = false;
		String serverName;

		serverName = SubsystemManager.getInstance().getServerName();
		synchronized( queueSubscribers )
		{
			iterator = queueSubscribers.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				lease = (Lease)((Map.Entry)iterator.next()).getValue();
				if ( lease.isAdministrator() )
				{
					ProducerSession	prod = null;
					try
					{
						// A fresh message is built for each lease because the destination differs
						// per client. The payload is the same shared updates array each time.
						ObjectMessageImpl om = new ObjectMessageImpl();
						om.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
						om.setStringProperty("broker_name", serverName);
						om.setStringProperty("mgrmsgtype", "mgr_update");
						om.setObject(updates);
						om.setJMSDestination(lease.getQueue());
						prod = (ProducerSession)lease.getOwner();
						// Each send gets its own producer and is committed immediately, so one
						// client's failure does not hold back messages already sent to others.
						ConsumerTransaction mp = prod.createProducer();
						mp.send(om);
						mp.commit();
					}
					catch ( Exception ex )
					{
						try
						{
							// If the failure came before prod was assigned, this close throws and
							// is ignored. The lease is removed either way.
							prod.close();
						}
						catch ( Exception ignore )
						{
						}
						iterator.remove();
					}
				}
			}
			// The decision is taken under the lock, but stopTimers runs after the lock is
			// released.
			timerStopNeeded = (queueSubscribers.size() == 0);
		}

		if ( timerStopNeeded )
			stopTimers();
	}

	/**
	 * Starts monitoring. It is called from handleLeaseRequest, under the queueSubscribers lock,
	 * when the first lease arrives. Exceptions are swallowed, so a partial start can leave
	 * updateCollector set with only some listeners registered.
	 */
	private void startTimers()
	{
		try
		{
		    // The collector exists before any listener is attached, so callbacks that fire during
		    // registration find it non-null and queue their events.
		    updateCollector = new UpdateCollector();
			timer.subscribe(defaultDelay, updateCollector, true);

			// The root is added on its own because registerListeners attaches entity listeners
			// only to the children of the entity it is given, not to that entity itself.
			RootEntityHolder.getRoot().addEntityListener(this);
			registerListeners( true, RootEntityHolder.getRoot() );
			// 120000 ms is the lease check period. stopTimers and shutdown unsubscribe with the
			// same value.
			timer.subscribe( 120000, this, true);		// check leases every 2 minutes

			// Tells this subsystem's own listeners that monitoring started. stopTimers sends
			// false.
			notifyListeners(true);
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Synchronized and guarded by the null check, so the several paths that call it stop
	 * monitoring at most once until the next start.
	 */
	private synchronized void stopTimers()
	{
		if ( updateCollector == null )
			return;

		RootEntityHolder.getRoot().removeEntityListener(this);
		registerListeners( false, RootEntityHolder.getRoot() );
		timer.unsubscribe(defaultDelay, updateCollector);   // remove the collector
		// Once this is null, childAdded, childRemoved and propertyChanged stop queuing events,
		// even if a callback is still in flight.
		updateCollector = null;
		timer.unsubscribe( 120000, this);
		notifyListeners(false);
	}

	/**
	 * The listener is attached to the new subtree whether or not monitoring is running. While the
	 * collector exists, an add event (type 0) is queued, followed by one property event for each
	 * property of the new entity, so the client receives its initial values. Properties of deeper
	 * descendants produce no events here.
	 */
	public void childAdded( Entity mparent, Entity entity )
	{
		registerListeners( true, entity );  		// register all children

		if ( updateCollector != null )
		{
			// 0: entity added
			updateCollector.addUpdate( new EntityChangeEvent(0,
			            mparent.getPathNames(), entity.getName(), null) );
			Map map = entity.getProperties();
			Iterator iterator = map.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				Attribute2 attr = (Attribute2)((Map.Entry)iterator.next()).getValue();
				propertyChanged( attr );
			}
		}
	}

	public void childRemoved( Entity mparent, Entity entity )
	{
		// Detaching the removed subtree stops its later property changes from reaching the
		// collector.
		registerListeners( false, entity );  		// unregister all children

		if ( updateCollector != null )
		{
			// 1: entity removed
			updateCollector.addUpdate( new EntityChangeEvent(1,
		    				mparent.getPathNames(), entity.getName(), null) );
		}
	}

	/**
	 * The parameter is the attribute that changed. The event carries the path of its owning
	 * entity, its name and its current value.
	 */
	public void propertyChanged(Attribute2 entity)
	{
		if ( updateCollector != null )
		{
			// 2: property set
			updateCollector.addUpdate( new EntityChangeEvent(2,
			    	entity.getEntity().getPathNames(), entity.getName(), entity.getValue()) );
		}
	}

	/**
	 * Recursive walk that adds (action true) or removes (action false) this object as a listener.
	 * It covers every property of parent, plus the entity listener and whole subtree of each
	 * child. For example, root with child A that has property p: root's properties, then A's
	 * entity listener, then p through the recursive call. parent's own entity listener is left to
	 * the caller.
	 */
	private void registerListeners(boolean action, Entity parent)
	{
		Map				map = parent.getProperties();
		Attribute2	attr;
		Entity		entity;
		Iterator			iterator;
		Map.Entry		mapEntry;

		if ( map.size() > 0 )
		{
			iterator = map.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				mapEntry = (Map.Entry)iterator.next();
				attr = (Attribute2)mapEntry.getValue();
				if ( action )
					attr.addPropertyListener(this);
				else
					attr.removePropertyListener(this);
			}
		}

		map = parent.getChildren();
		if ( map.size() > 0 )
		{
			iterator = map.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				mapEntry = (Map.Entry)iterator.next();
				entity = (Entity)mapEntry.getValue();
				if ( action )
					entity.addEntityListener(this);
				else
					entity.removeEntityListener(this);
				registerListeners( action, entity);
			}
		}

	}

	/**
	 * The payload is the client's Lease object, keyed by the name of its queue. For a new name, a
	 * sender is opened as the owner and the start time is stamped. For a known name, only the
	 * stored lease's start time is renewed, and the incoming object is discarded. Any failure,
	 * such as a bad payload, is only logged.
	 */
	private void handleLeaseRequest( ObjectMessageImpl msg )
	{
		try
		{
			synchronized ( queueSubscribers )
			{
				Lease request = (Lease)msg.getObject();
				String qname = ((QueueDestination)request.getQueue()).getQueueName();
				Lease newlease = (Lease)queueSubscribers.get(qname);
				if ( newlease == null )
				{
					// Checking the size before the put means only the first subscriber starts the
					// timers. That works because the check and the put happen under the same lock.
					if ( queueSubscribers.size() == 0 )
						startTimers();		//  start sending updates
					// This sender is used by sendServerInfoUpdate, and it is closed on expiry, on
					// send failure and in shutdown.
					request.setOwner(queueManager.openSender( qname, null ));
					request.setLeaseStart(System.currentTimeMillis());
					queueSubscribers.put( qname, request );
				}
				else
				{
					newlease.setLeaseStart(System.currentTimeMillis());
				}
			}
		}
		catch ( Exception ex)
		{
			if (logger.isEnabledFor(Priority.WARN))
				logger.error("Exception: "+ex.getMessage() );
		}
	}

	/**
	 * Expects a payload of Object[] {String command, String[] parameters}, with the answer going
	 * to JMSReplyTo. Only "get_configuration" is recognised, and it replies with the whole entity
	 * tree from its root as one object message. Anything else, including a malformed payload, only
	 * produces an error log and no reply.
	 */
	private void handleCommand( ObjectMessageImpl msg )
	{
		try
		{
			//  get the reply queue
			QueueDestination dest = (QueueDestination)msg.getJMSReplyTo();
			ProducerSession prod = queueManager.openSender( dest.getQueueName(), null );
			ConsumerTransaction mp = prod.createProducer();

			ObjectMessageImpl om = new ObjectMessageImpl();
			Object[]	fields = (Object[])msg.getObject();
			String cmd = (String)fields[0];
			String[]	parms = (String[])fields[1];
			if ( cmd.equals("get_configuration") )
			{
				//  retrieve the configuration info
				Entity entity = RootEntityHolder.getRoot();
				om.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				om.setObject(entity);
				om.setJMSDestination(dest);
				mp.send(om);
				mp.commit();
				prod.close();
			}
			else
			{
				throw new Exception("Invalid Command");
			}
		}
		catch ( Exception ex )
		{
			//  don't send any exception to the client automatically.
			if ( logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception thrown: "+ex.getMessage());
		}
	}

	/**
	 * The payload is the client's reply queue. A second request for a queue that already has a
	 * listener is rejected and only logged. A constructor failure leaves no entry in
	 * brokerRequests.
	 */
	private void handleBrokersRequest(ObjectMessageImpl msg)
	{
		try
		{
			//  open the reply queue
			QueueDestination dest = (QueueDestination)msg.getObject();
			if ( brokerRequests.get(dest.getQueueName() ) != null )
				throw new Exception( "server request error" );
			brokerRequests.put(dest.getQueueName(), new BrokerRoutingListener(dest));
		}
		catch ( Exception ex )
		{
			//  don't send any exception to the client automatically.
			if ( logger.isEnabledFor(Priority.ERROR) )
				logger.error("Exception thrown: "+ex.getMessage());
		}
	}

	/**
	 * Restarts or shuts down the system on a pool thread, so the management handler that submitted
	 * it can return first.
	 */
	private class RebooterTask implements Task
	{
		boolean restart;

		RebooterTask( boolean restart )
		{
			this.restart = restart;
		}
		public boolean canRun()
		{
			return true;   //  always run it.
		}

		public boolean isLongTask()
		{
			return false;
		}

		public String getPoolName()
		{
			return "SystemPOOL";
		}

		public String getCategory()
		{
			return "MgrSubsystem rebooter thread";
		}

		public void cancel()
		{
		}

		/**
		 * restart true calls restart(), and false calls shutdownSoon().
		 */
		public void run()
		{
			if ( restart )
				SubsystemManager.getInstance().restart();
			else
				SubsystemManager.getInstance().shutdownSoon();
		}
	}

	/**
	 * Visitor for protocol request messages. ManagementListener creates a new instance per message
	 * and sets replyTo before accept. Each visit validates the request, writes config keys built
	 * from '#'-separated path segments, applies the change live through the owning subsystem, and
	 * replies with a text report that is "ok" or an error description.
	 */
	private class CommandHandler extends MessageVisitor
	{
		QueueDestination replyTo = null;

		void setReplyTo( QueueDestination dest )
		{
			replyTo = dest;
		}

		/**
		 * A break inside a case's try leaves the whole switch with descr already set, so
		 * validation failures still reach the reply below. The type codes are the protocol's
		 * entity identifiers, each noted at its case.
		 */
		public void visit(AddEntityRequest msg)
		{
			byte	type = msg.getType();
			String descr = "ok", keyname;
			Properties info;

			switch ( type )
			{
				case 1 : 		//  add demon (server)
					try
					{
						info = msg.getProperties();
						String demon = (String)info.getProperty("demon");
						String port = (String)info.getProperty("port");
						String addr = (String)info.getProperty("host");
						String socktype = (String)info.getProperty("sockettype");
						String allowhosts = (String)info.getProperty("allowedhosts");
						String spbuffer = (String)info.getProperty("ssendbuffer");
						String srbuffer = (String)info.getProperty("sreceivebuffer");
						String cpbuffer = (String)info.getProperty("csendbuffer");
						String crbuffer = (String)info.getProperty("creceivebuffer");
						if ( Config.exists("server#demons#"+demon ) )
						{
							descr = "The demon has been defined!";
							break;
						}
						if ( port == null )
						{
							descr = "The demon port should be defined!";
							break;
						}
						String[] ports;
						boolean find = false;
						int i = 0;
						// Rejects a port already used by another demon. For example, if
						// "server#demons#d1#port" holds "8080" and the request asks for "8080",
						// find becomes true and i stays at d1's index. The comparison is on
						// strings, so "08080" would not match.
						ports = config.listKeys("server#demons");
						if ( ports != null )
						{
							for ( i = 0; i < ports.length; i++ )
							{
								if ( port.equals(config.getValue("server#demons#"+ports[i]+"#port", null)) )
								{
									find = true;
									break;
								}
							}
						}
						if ( find )
						{
							// i still points at the matching demon because the loop broke there.
							descr = "Demon "+ports[i]+" has allocated this port!";
							break;
						}
						String key1 = "server#demons#"+demon+"#port";
						String key2 = "server#demons#"+demon+"#bindaddress";
						String key3 = "server#demons#"+demon+"#sockettype";
						String key4 = "server#demons#"+demon+"#allowedhosts";
						String key5 = "server#demons#"+demon+"#socketbuffer#server#sendbuffer";
						String key6 = "server#demons#"+demon+"#socketbuffer#server#receivebuffer";
						String key7 = "server#demons#"+demon+"#socketbuffer#client#sendbuffer";
						String key8 = "server#demons#"+demon+"#socketbuffer#client#receivebuffer";

						config.setValue(key1, port);
						// bindaddress is written even when no host was given, unlike the optional
						// keys that follow.
						config.setValue(key2, addr);
						if ( socktype != null )
							config.setValue(key3, socktype);
						if ( allowhosts != null )
							config.setValue(key4, allowhosts);
						if ( spbuffer != null )
							config.setValue(key5, spbuffer);
						if ( srbuffer != null )
							config.setValue(key6, srbuffer);
						if ( cpbuffer != null )
							config.setValue(key7, cpbuffer);
						if ( crbuffer != null )
							config.setValue(key8, crbuffer);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 8 : 			//  jndi entry
					try
					{
						info = msg.getProperties();
						// The property key really is spelled "aliase".
						String alias = (String)info.getProperty("aliase");
						if ( config.exists("jndi#alias#"+alias ) )
						{
							descr = "The aliase has been defined!";
							break;
						}
						keyname = "jndi#alias#"+alias+"#ref";
						// The client supplies this value under the full config key
						// "jndi#alias#<alias>#ref", not a short name.
						String demon = (String)info.getProperty(keyname);
						if ( demon != null )
						{
							if ( !config.exists("server#demons#"+demon) )
							{
								descr = "The connection factory's maping demon is not defined!";
								break;
							}
							config.setValue(keyname, demon);
							// The config value is written before bindAlias, so the mapping is in
							// place when the alias is bound.
							naming.bindAlias(alias);			//  bind name on the fly
						}
						else
						{
							descr = "Not define the aliase's mapping!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 11 :			//  user group
					try
					{
						String group = (String)msg.getProperties().getProperty("group");
						if ( config.exists("auth#groups#"+group ) )
						{
							descr = "The group has been defined!";
							break;
						}
						if ( group != null )
						{
							// The group node is written with no value before the security
							// subsystem is told about the group.
							config.setValue("auth#groups#"+group, null);
							security.createUserGroup(group);		//  create group on the fly
						}
						else
						{
							descr = "Not define the group's name!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 13 :		// grant group for a queue
					try
					{
						info = msg.getProperties();
						String group = (String)info.getProperty("group");
						String qname = (String)info.getProperty("queue");
						String browse = (String)info.getProperty("browse");
						String send = (String)info.getProperty("send");
						String recv = (String)info.getProperty("receive");
						if ( config.exists("auth#groups#"+group+"#accessedqueues#"+qname ) )
						{
							descr = "The queue grant has been defined!";
							break;
						}
						if ( (group != null) && (qname != null) )
						{
							// Layout is auth#groups#<group>#accessedqueues#<queue>, with optional
							// browse, send and receive values stored as the strings given.
							config.setValue("auth#groups#"+group+"#accessedqueues#"+qname, null);
							if ( browse != null )
								config.setValue("auth#groups#"+group+"#accessedqueues#"+qname+"#browse", browse);
							if ( send != null )
								config.setValue("auth#groups#"+group+"#accessedqueues#"+qname+"#send", send);
							if ( recv != null )
								config.setValue("auth#groups#"+group+"#accessedqueues#"+qname+"#receive", recv);
							security.addQueueAccess(group, qname);			//  add queue grant to the group on the fly
						}
						else
						{
							descr = "Not define the group's name or the queue grant name!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 18 : 		//  grant group for a topic
					try
					{
						info = msg.getProperties();
						String group = (String)info.getProperty("group");
						String tname = (String)info.getProperty("topic");
						String publish = (String)info.getProperty("publish");
						String subscribe = (String)info.getProperty("subscribe");
						String durable = (String)info.getProperty("durable");
						if ( config.exists("auth#groups#"+group+"#accessedtopics#"+tname ) )
						{
							descr = "The topic grant has been defined!";
							break;
						}
						if( (group != null) && ( tname != null) )
						{
							// Same layout as queue grants, under accessedtopics, with optional
							// publish, subscribe and durable values.
							config.setValue("auth#groups#"+group+"#accessedtopics#"+tname, null);
							if ( publish != null )
								config.setValue("auth#groups#"+group+"#accessedtopics#"+tname+"#publish", publish);
							if ( subscribe != null )
								config.setValue("auth#groups#"+group+"#accessedtopics#"+tname+"#subscribe", subscribe);
							if ( durable != null )
								config.setValue("auth#groups#"+group+"#accessedtopics#"+tname+"#durable", durable);
							security.addTopicAccess(group, tname);			//  add topic grant to the group on the fly
						}
						else
						{
							descr = "Not define the group's name or the topic grant name!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 23 : 		//  resource container
					try
					{
						info = msg.getProperties();
						// The client property names (maxsession, maxtmpqueue and so on) differ
						// from the config key names written below (maxsessions, maxtempqueues and
						// so on).
						String group = (String)info.getProperty("resourcegroup");
						String maxSession = (String)info.getProperty("maxsession");
						String maxTmpQueue = (String)info.getProperty("maxtmpqueue");
						String maxProducer = (String)info.getProperty("maxproducer");
						String maxConsumer = (String)info.getProperty("maxconsumer");
						if ( config.exists("auth#resourcegroups#"+group ) )
						{
							descr = "The resource group has been defined!";
							break;
						}
						if ( group != null)
						{
							config.setValue("auth#resourcegroups#"+group, null);
							if ( maxSession != null )
								config.setValue("auth#resourcegroups#"+group+"#maxsessions", maxSession);
							if ( maxTmpQueue != null )
								config.setValue("auth#resourcegroups#"+group+"#maxtempqueues", maxTmpQueue);
							if ( maxProducer != null )
								config.setValue("auth#resourcegroups#"+group+"#maxproducers", maxProducer);
							if ( maxConsumer != null )
								config.setValue("auth#resourcegroups#"+group+"#maxconsumers", maxConsumer);
							security.createResourceGroup(group);			//  create resouce group on the fly
						}
						else
						{
							descr = "Not define the resource group's name!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 29 :			//  user
					try
					{
						info = msg.getProperties();
						String user = (String)info.getProperty("user");
						String pass = (String)info.getProperty("password");
						String group = (String)info.getProperty("group");
						String rgroup = (String)info.getProperty("resourcegroup");
						String hosts = (String)info.getProperty("allowedhosts");
						if ( config.exists("auth#users#"+user ) )
						{
							descr = "The user has been defined!";
							break;
						}
						// A user may reference only a group and a resource group that the security
						// subsystem already knows. Checks run in order: existing user, then group,
						// then resource group, then a missing user name.
						if ( (group != null) && (!security.hasUserGroup(group)) )
						{
							descr = "The user's group does not exist!";
							break;
						}
						if ( (rgroup != null) && (!security.hasResourceGroup(rgroup)) )
						{
							descr = "The user's resource group does not exist!";
							break;
						}
						if ( user != null )
						{
							config.setValue("auth#users#"+user, null);
							if ( pass != null )
								config.setValue("auth#users#"+user+"#password", pass);
							if ( group != null )
								config.setValue("auth#users#"+user+"#group", group);
							if ( rgroup != null )
								config.setValue("auth#users#"+user+"#resourcegroup", rgroup);
							if ( hosts != null )
								config.setValue("auth#users#"+user+"#allowedhosts", hosts);
							security.createUser(user);				//  create user on the fly
						}
						else
						{
							descr = "Not define the user's name!";
						}
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 42 :			//  queue
					try
					{
						info = msg.getProperties();
						String qname = (String)info.getProperty("queue");
						// The client properties for a queue are keyed by these full config key
						// strings, and each optional value is copied only when present. The queue
						// is created live after its config node is written.
						String cachesize = "queues#queuedef#"+qname+"#cachesize";
						String cleanup = "queues#queuedef#"+qname+"#cleanupinterval";
						String maxtime = "queues#queuedef#"+qname+"#maxmessages";
						String mode = "queues#queuedef#"+qname+"#mode";
						String startsize = "queues#queuedef#"+qname+"#flowcontrolstartsize";
						String parm1 = (String)info.getProperty(cachesize);
						String parm2 = (String)info.getProperty(cleanup);
						String parm3 = (String)info.getProperty(maxtime);
						String parm4 = (String)info.getProperty(mode);
						String parm5 = (String)info.getProperty(startsize);
						if ( config.exists("queues#queuedef#"+qname ) )
						{
							descr = "The queue has been defined!";
							break;
						}
						config.setValue("queues#queuedef#"+qname, null);
						if ( parm1 != null )
							config.setValue(cachesize, parm1);
						if ( parm2 != null )
							config.setValue(cleanup, parm2);
						if ( parm3 != null )
							config.setValue(maxtime, parm3);
						if ( parm4 != null )
							config.setValue(mode, parm4);
						if ( parm5 != null )
							config.setValue(startsize, parm5);
						queueManager.createQueue(qname, null);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 51 :			//  topic
					try
					{
						info = msg.getProperties();
						String tname = (String)info.getProperty("topic");
						if ( config.exists("topics#topicdef#"+tname ) )
						{
							descr = "The topic has been defined!";
							break;
						}
						config.setValue("topics#topicdef#"+tname, null);
						topicManager.defineTopic(tname);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				default :
					descr = "Wrong protocol type indentifier";
			}
			// Every add request's report goes back as one non-persistent text message at priority
			// 9 through a sender opened and closed here. A send failure is ignored, and there is
			// no reply when replyTo is null.
			if ( replyTo != null )
			{
				//  reply text message that contains report string
				try
				{
					ProducerSession session = queueManager.openSender( replyTo.getQueueName(), null );
					ConsumerTransaction mp = session.createProducer();
					TextMessageImpl msg2 = new TextMessageImpl();
					msg2.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					msg2.setJMSDestination(replyTo);
					msg2.setJMSPriority(9);
					msg2.setText(descr);
					mp.send(msg2);
					mp.commit();
					session.close();
				}
				catch ( Exception ex )
				{
				}
			}
		}

		/**
		 * Removes an entity and replies in the same way as adds. For most types the live object
		 * goes first and its config key after, so a failed live removal keeps the config entry.
		 * The server type removes only config, and the jndi type removes config before the alias.
		 */
		public void visit(RemoveEntityRequest msg)
		{
			byte	type = msg.getType();
			String name, fields, descr = "ok";

			switch ( type )
			{
				case 2 : 	// server
					try
					{
						name = msg.getEntityName();
						config.removeKey("server#demons#"+name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 9 : 		// jndi entry
					try
					{
						name = msg.getEntityName();
						String alias = "jndi#alias#"+name;
						config.removeKey(alias);
						naming.removeAlias(name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 12 :		// user group
					try
					{
						name = msg.getEntityName();
						security.removeUserGroup(name);
						config.removeKey("auth#groups#"+name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 14 : 	// group visit to queue
					try
					{
						name = msg.getEntityName();
						// The entity name has the form "group:queue", split at the first colon.
						// For example, "admins:orders" gives group "admins" and queue "orders".
						// Without a colon, substring(0, -1) throws, and the exception text becomes
						// the report.
						fields = name.substring( 0, name.indexOf(':'));
						String qname = name.substring( name.indexOf(':')+1);
						security.removeGroupEntry(fields, qname);
						config.removeKey("auth#groups#"+fields+"#accessedqueues#"+qname);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 19 :		// group visit to topic
					try
					{
						name = msg.getEntityName();
						// The same "group:topic" split as the queue grant case.
						fields = name.substring( 0, name.indexOf(':'));
						String tname = name.substring( name.indexOf(':')+1);
						security.removeTopicAccess(fields, tname);
						config.removeKey("auth#groups#"+fields+"#accessedtopics#"+tname);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 24 : 		// resource group
					try
					{
						name = msg.getEntityName();
						security.removeResourceGroup(name);
						config.removeKey("auth#resourcegroups#"+name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 30 : 		// user
					try 
					{ 
						name = msg.getEntityName();
						security.removeUser(name);
						config.removeKey("auth#users#"+name);
					}
					catch (Exception ex) 
					{ 
						descr = "Exception occurred: " + ex.getMessage(); 
					}

					break;
				case 43 :		// queue
					try
					{
						name = msg.getEntityName();
						queueManager.deleteQueue(name, false);
						config.removeKey("queues#queuedef#"+name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				case 52 :		// topic
					try
					{
						name = msg.getEntityName();
						topicManager.removeTopic(name);
						config.removeKey("topics#topicdef#"+name);
					}
					catch ( Exception ex )
					{
						descr = "Exception occurred: "+ex.getMessage();
					}
					break;
				default :
					descr = "Wrong protocol type indentifier";
			}

			if ( replyTo != null )
			{
				//  reply text message that contains report string
				try
				{
					ProducerSession session = queueManager.openSender( replyTo.getQueueName(), null );
					ConsumerTransaction mp = session.createProducer();
					TextMessageImpl om = new TextMessageImpl();
					om.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					om.setJMSDestination(replyTo);
					om.setJMSPriority(9);
					om.setText(descr);
					mp.send(om);
					mp.commit();
					session.close();
				}
				catch ( Exception e )
				{
				}
			}
		}

		/**
		 * Only type 10 is supported. The new value must be exactly "true" or "false"
		 * (case-sensitive) and is applied to security before being written to "auth#enabled". A
		 * null value throws, and the exception is reported in descr.
		 */
		public void visit(SetPropertyRequest msg)
		{
			byte	type = msg.getType();
			String pname = msg.getNewValue(), descr = "ok";

			msg.getPropertyName();
			try
			{
				switch ( type )
				{
					case 10 : 	// enable or disable authentication
						if ( pname.equals("true") || pname.equals("false"))
						{
							security.setEnabled(Boolean.valueOf(pname).booleanValue());
							config.setValue("auth#enabled", pname);
						}
						else
						{
							descr = "The value must be a boolean value(true or false)";
							break;
						}
						break;
					default :
						descr = "Wrong protocol type indentifier";
				}
			}
			catch ( Exception ex )
			{
				descr = "Exception occurred: "+ex.getMessage();
			}
			if ( replyTo != null )
			{
				//  try to reply text message that contains report string
				try
				{
					ProducerSession session = queueManager.openSender( replyTo.getQueueName(), null );
					ConsumerTransaction mp = session.createProducer();
					TextMessageImpl om = new TextMessageImpl();
					om.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					om.setJMSDestination(replyTo);
					om.setJMSPriority(9);
					om.setText(descr);
					mp.send(om);
					mp.commit();
					session.close();
				}
				catch ( Exception ex )
				{
				}
			}
		}

		/**
		 * Type 59 returns the configuration file's text, with each line ending in the platform
		 * line separator. If reading fails, an error text is appended after any lines already
		 * read. Types 61 and 62 queue a RebooterTask and send no reply. Other types are ignored.
		 */
		public void visit(StatusMessage msg)
		{
			switch ( msg.getType() )
			{
				case 59 :
					//  return the content of configuration fie to management tool
					StringBuffer buffer = new StringBuffer( 4096 );
					try
					{
						String line;
						BufferedReader reader = new BufferedReader(new FileReader(config.getFilePath()));
						while ( (line=reader.readLine()) != null)
						{
							buffer.append(line);
							buffer.append(System.getProperty("line.separator"));
						}
						reader.close();
					}
					catch ( FileNotFoundException ex )
					{
						buffer.append( "Server configuration file can not be found!" );
					}
					catch ( IOException ex )
					{
						buffer.append( "Exception occurred in reading server configuration file!" );
					}
					if ( replyTo != null )
					{
						//  The reply is an text message that contains the content of the configuration file
						try
						{
							ProducerSession session = queueManager.openSender( replyTo.getQueueName(), null );
							ConsumerTransaction mp = session.createProducer();
							TextMessageImpl om = new TextMessageImpl();
							om.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
							om.setJMSDestination(replyTo);
							om.setJMSPriority(9);
							om.setText(buffer.toString());
							mp.send(om);
							mp.commit();
							session.close();
						}
						catch ( Exception ex )
						{
						}
					}
					break;
				case 61 :
					//  It return immediately and then shutting down the system
					mgrPool.submit(new RebooterTask(false));
					break;
				case 62 : 
					// It return immediately and then restarting the system
					mgrPool.submit(new RebooterTask(true));
					break;
			}
		}
	}

	/**
	 * Keeps one client informed about broker reachability through its reply queue. The constructor
	 * opens a sender, closes itself when the queue listener fires, and sends an initial list of
	 * this server and its direct routes. After that, routing events are forwarded as
	 * "broker_reachable <text>" on stop and "broker_unreachable <text>" on error, and any send
	 * failure closes the listener.
	 */
	private class BrokerRoutingListener
	{
		QueueDestination	request;
		String				queueName;
		ProducerSession		queueSession;
		EventListener2      queueListener;
		MessageListener2    routeListener;

		BrokerRoutingListener( QueueDestination request ) throws Exception
		{
			this.request = request;
			queueName = request.getQueueName();
			queueSession = queueManager.openSender( queueName, null );

			queueListener =
				new EventListener2()
			{
				public void onEvent(Event ev)
				{
					BrokerRoutingListener.this.close();
				}
			};
			queueManager.addQueueListener( queueName, queueListener );

			// Example: server "A" with targets B and C direct and D not direct gives
			// "broker_reachable A B C". A null routing field makes this line throw, failing the
			// request.
			RouteTarget[] targets = routing.getRouteEntries();
			StringBuffer buf = new StringBuffer();
			buf.append("broker_reachable");
			buf.append(' ');
			buf.append(SubsystemManager.getInstance().getServerName());
			if ( targets != null )
			{
				for ( int i=0; i<targets.length; i++ )
				{
					if ( targets[i].isDirect() )
					{
						buf.append(' ');
						buf.append(targets[i].getName());
					}
				}
			}
			routeListener = new ListenerAdapter()
			{
				public void onStop(listener.MessageEvent e)
				{
					try
					{
						BrokerRoutingListener.this.sendReply("broker_reachable "+e.getMessage());
					}
					catch ( Exception ex )
					{
						if ( logger.isEnabledFor(Priority.WARN) )
							logger.error("Exception thrown on sending routing info: "+ ex.getMessage());
						BrokerRoutingListener.this.close();
					}
				}

				public void onError(listener.MessageEvent e)
				{
					try
					{
						BrokerRoutingListener.this.sendReply("broker_unreachable "+e.getMessage());
					}
					catch ( Exception ex )
					{
						if ( logger.isEnabledFor(Priority.WARN))
							logger.error("Exception thrown on sending routing info: "+ ex.getMessage());
						BrokerRoutingListener.this.close();
					}
				}
			};
			routing.addListener(routeListener);
			// The initial report is sent last. If it throws, the constructor fails and
			// handleBrokersRequest never stores the listener.
			sendReply(buf.toString());
		}

		/**
		 * Each reply uses a new producer on the shared session and is committed at once.
		 */
		private void sendReply( String info ) throws Exception	//  may throw Exception
		{
			TextMessageImpl msg = new TextMessageImpl();
			msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			msg.setStringProperty("mgrmsgtype", "brokers_response");
			msg.setJMSDestination(request);
			msg.setText(info);
			ConsumerTransaction mp = queueSession.createProducer();
			mp.send(msg);
			mp.commit();
		}

		String getQueueName2()
		{
			return queueName;
		}

		/**
		 * Runs its steps in order inside one try: it removes its own map entry, detaches both
		 * listeners and closes the session. A failure in one step skips the steps after it and is
		 * ignored.
		 */
		public void close()
		{
			try
			{
				brokerRequests.remove(queueName);
				routing.removeListener(routeListener);
				queueManager.removeQueueListener( queueName, queueListener );
				queueSession.close();
			}
			catch ( Exception ex )
			{
			}
		}
	}

	/**
	 * Accumulates entity change events between timer ticks. A property event (type 2) replaces, in
	 * its existing position, any pending event that EntityChangeEvent.equals matches, so only the
	 * latest value is sent. Add and remove events are always appended. For example, p set to 1 and
	 * then 2 before a tick leaves one event carrying 2.
	 */
	private class UpdateCollector implements TimeoutListener
	{
		ArrayList pending = null;

		public synchronized void addUpdate( EntityChangeEvent event )
		{
			boolean find;
			if ( pending == null )
				pending = new ArrayList();
			if ( event.getType() == 2 )	// check property update
			{
				find = false;
				for ( int i=0; i<pending.size(); i++ )
				{
					if ( ((EntityChangeEvent)pending.get(i)).equals(event) )
					{
						pending.set(i, event);
						find = true;
						break;
					}
				}
				if ( !find )
					pending.add(event);
			}
			else
			{
				pending.add(event);
			}
		}

		/**
		 * Takes the pending batch under the lock and submits it outside it, so the timer thread
		 * never waits on client sends.
		 */
		public void handle( TimeoutEvent ev )
		{
			EntityChangeEvent[] updates = null;
			synchronized (this)
			{
				if ( (pending != null) && (pending.size() > 0) )
				{
					updates = (EntityChangeEvent[])pending.toArray(new EntityChangeEvent[pending.size()]);
					pending.clear();
					// After the swap, the next addUpdate starts a fresh list. Ticks with no
					// changes submit nothing.
					pending = null;
				}
			}
			if ( updates != null )
			{
				infoPool.submit(new ServerInfoSender(updates));
			}
		}
	}

	/**
	 * Pool task carrying one batch into sendServerInfoUpdate.
	 */
	class ServerInfoSender implements Task
	{
		EntityChangeEvent[] updates;

		public ServerInfoSender( EntityChangeEvent[] updates )
		{
			this.updates = updates;
		}

		public boolean canRun()
		{
			return true;
		}

		public boolean isLongTask()
		{
			return false;
		}

		public String getPoolName()
		{
			return "MgrPOOL";
		}

		public String getCategory()
		{
			return "Server Info Update Sender";
		}

		public void cancel()
		{
		}

		public void run()
		{
			sendServerInfoUpdate( updates );
		}
	}

	/**
	 * A single instance is used as both the async listener and the pool task. onMessage stores the
	 * message in a field and submits this instance. run commits, dispatches, and then in finally
	 * creates a fresh consumer with itself as listener to receive the next request.
	 */
	private class ManagementListener extends MessageHandler
	{
		ObjectMessageImpl message = null;

		ManagementListener()
		{
		}

		public boolean canRun()
		{
			return true;
		}

		public void onMessage( String name, Message msg )
		{
			try
			{
				// A message that is not an object message is stored as null, so run only commits
				// it.
				message = (msg instanceof ObjectMessageImpl) ? (ObjectMessageImpl)msg : null;
				mgrPool.submit(this);		//  process command request in mgrPool
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}

		public void onError( Exception ex )
		{
		}

		public boolean isLongTask()
		{
			return true;
		}

		public String getPoolName()
		{
			return "MgrPOOL";
		}

		public String getCategory()
		{
			return "Management listener queue request handler";
		}

		public void cancel()
		{
		}

		public void run()
		{
			try
			{
				//  remove the message from queue
				messageConsumer.commit();
				if ( message == null )
					return;		//  not an object message, nothing to process

				// Known types are "lease_request", "command" and "brokers_request". Any other
				// value is consumed and dropped silently.
				String msgtype = message.getStringProperty("mgrmsgtype");
				if ( msgtype != null )
				{
					if ( msgtype.equals("lease_request") )
					{
				  		handleLeaseRequest( message );
				  	}
				  	else if ( msgtype.equals("command") )
				  	{
				  		handleCommand( message );
				  	}
				  	else if ( msgtype.equals("brokers_request") )
				  	{
				  		handleBrokersRequest( message );
				  	}
				}
				else   //  use protocol messages to process management needs
				{
					// Without the property, the payload must be a protocol Message2. accept then
					// calls the matching CommandHandler.visit overload.
					Message2 msg = (Message2)message.getObject();
					CommandHandler handler = new CommandHandler();
					handler.setReplyTo((QueueDestination)message.getJMSReplyTo());
					msg.accept( handler );
				}
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			finally
			{
				// The field is cleared before the listener is set up again, so a stale message is
				// not processed twice.
				message = null;

				//  proceed to process the other messages
				try
				{
					messageConsumer = consumer.createConsumer(false);
					messageConsumer.setAsyncListener(this);
				}
				catch ( Exception ex )
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
