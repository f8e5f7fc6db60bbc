/*
 * Connects this broker node to peer nodes and keeps a shared table of which remote nodes can be
 * reached through which connection. init takes the thread pool, network and queue subsystems,
 * creates the node's internal route queue and the unroutable queue, and registers manual routes.
 * It then starts a RouteAnnouncer task, registers the configured TCP listeners and outbound
 * connectors, and attaches an InboundConsumer to the route queue. Connection results arrive
 * through onSuccess and onFailure, and route updates arrive through InboundConsumer; each of these
 * changes route entries and queue aliases under the shared lock, then queues announcement jobs.
 * The RouteAnnouncer turns those jobs into RouteInfo messages sent to the route queues of peer
 * nodes.
 */
package routing;

import I18N.I18NTools;

import config.Config;

import app.cache.CacheItem;
import app.cache.CacheKeyGenerator;
import app.queue.MessageHandler;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.threadpool.Task;
import app.wire.QueryRequest;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import connection.ConnectionException;

import entity.Attribute2;
import entity.Entity;
import entity.RootEntityHolder;

import jms.message.ObjectMessageImpl;

import listener.ResultEvent;
import listener.ResultListener;

import macaddress.LimitConfig;
import macaddress.SubsystemBase;

import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;
import net.melroro.Connection2;
import net.melroro.ConnectionPool;

import transaction.ProducerTransaction;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Receives connection outcomes as a ResultListener; each link learned this way becomes a route
 * entry plus a queue alias "%@<node>" that points at "proxy$<node>@<this node>".
 */
public class RoutingSubsystem extends EventSource implements ResultListener
{
	static Logger log = Logger.getLogger("routing.Subsystem");
	
	final String normalSocketFactoryName="com.garridex.synchroflow.synchromq.net.sf.NormalSocketFactory";
	final String jsseSocketFactoryName="com.garridex.synchroflow.synchromq.net.sf.JSSESocketFactory";
	/**
	 * Only a sockettype of "jmps", in any letter case, picks the JSSE factory; a missing key or
	 * any other value falls back to the plain factory.
	 */
	final String jmpSocketType="jmp";
	final String jmpsSocketType="jmps";
	/**
	 * init creates this queue when it does not exist yet.
	 */
	public static String unroutableQueueName = "unroutable";
	
	Config config;
	
	/**
	 * Static and replaced on every init, so package code reaching it through getRouteManager sees
	 * the manager of the most recent init.
	 */
	static RouteManager routeManager;
	
	NetSubsystemBase network = null;
	ManagedPool threadPool = null;
	Pool systemPool = null;
	QueueSubsystem queue = null;
	
	SocketFactory socketFactory;
	CacheKeyGenerator messageIdGenerator = null;
	/**
	 * True only when routing#algorithm is exactly "roundrobin"; the default "shortest" and any
	 * other value give false. The value is passed to every RouteEntry created here.
	 */
	boolean roundRobin;
	boolean started = false;
	
	/**
	 * Receiver opened on routeQueueName in init; consumerSession is the transactional consumer
	 * created from it, committed after each route update and then recreated by
	 * InboundConsumer.run.
	 */
	ConsumerSession connectionFactory = null;
	ProducerTransaction consumerSession = null;
	String routeQueueName = null;
	
	RouteAnnouncer announcer;
	InboundConsumer inboundConsumer = null;
	
	ConnectionAcceptor connectionAcceptor = null;
	
	/**
	 * Guards every change to route entries and their queue aliases, so an entry and its alias are
	 * added or removed together.
	 */
	Object lock = new Object();
	
	String nodeName = null;
    /**
     * Maps each listener or connector config to its configured password, which may be null;
     * ConnectionAcceptor looks it up by the connection's handler when a connection arrives.
     */
    Map socketBindings = Collections.synchronizedMap(new HashMap());
	/**
	 * Accepted Connection2 objects; their count is checked against the connection limit in
	 * ConnectionAcceptor.deliver.
	 */
	Set connections = Collections.synchronizedSet(new HashSet());
	/**
	 * Listener configs keyed by demon name and connector configs keyed by connector name, kept so
	 * shutdown can remove them from the network.
	 */
	Hashtable listenerMap = new Hashtable();
	Hashtable connectorMap = new Hashtable();
    
    
    /**
     * Management node "routing_entity", added under the root in init with one child per listener
     * and connector, and cleared in shutdown.
     */
    Entity entity;
	
	/*package*/ String getNodeName()
	{
		return this.nodeName;
	}
	
	/*package*/
	static RouteManager getRouteManager()
	{
	    return routeManager;
	}
	
	private void registerManualRoutes() throws ServiceException
	{
		String[]routes=config.getStrings("routing#manualrouting",null,",");
			
		if(routes!=null)
		{
			for(int i=0;i<routes.length;i++)
			{
				synchronized(lock)
				{
					RouteEntry entry=new RouteEntry(this,routes[i],true,roundRobin);
					addRouteEntry(entry);
					try {
						this.queue.setQueueAlias("%@" + routes[i], "proxy$" + routes[i]+'@'+this.getNodeName());
					}
					catch(Exception ex) {
						throw new ServiceException(ex.getMessage());
					}
					
				}
			}
		}
	}

    /**
     * Reads the comma-separated key routing#demons#<demon>#allowedhosts; a missing or empty list
     * leaves the listener's allowed hosts unchanged.
     */
    private void configureAllowedHosts(String demonName, TcpListenerConfig listener)
    { 
        String allowedHosts =
			new StringBuffer().append("routing#demons#").append(demonName).append("#allowedhosts").
			toString();
            
        String[] hosts = config.getStrings(allowedHosts, null, ",");
        if ((hosts != null) && (hosts.length > 0)) {
			for (int i = 0; i < hosts.length; i++)
			{
                listener.addAllowedHost(hosts[i]);
			}            
        }
    }
    
	/**
	 * Builds one TCP listener from the keys under routing#demons#<demon>, registers it with the
	 * network, and adds a management child that shows its settings.
	 */
	private TcpListenerConfig createListener(String demonName) throws ServiceException
	{
		String portName =
			new StringBuffer().append("routing#demons#").append(demonName).append("#port").
			toString();
		int port = config.getInt(portName,-1);
		// A missing port and an explicit value of -1 are both rejected, because -1 is the default
		// returned for a missing key.
		if(port==-1) throw new ServiceException(" Listener port is not set or is a invalid value!");
		String socketFactoryName=normalSocketFactoryName;
		String socketTypeName=
			new StringBuffer().append("routing#demons#").append(demonName).append("#sockettype").
			toString();
		if(config.getString(socketTypeName,jmpSocketType).equalsIgnoreCase(jmpsSocketType)) socketFactoryName=jsseSocketFactoryName;
		String pingIntervalName =
			new StringBuffer().append("routing#demons#").append(demonName).append("#pinginterval").
			toString();
		// Ping interval defaults to 60000 ms, that is 60 * 1000.
		long pingInterval=config.getLong(pingIntervalName,60*1000l);
		InetAddress bindAddress=null;
		
		try {
			String bindAddressName =
				new StringBuffer().append("routing#demons#").append(demonName).append("#bindaddress").
				toString();
			String bindAddressString=config.getString(bindAddressName,(String)null);
			// A missing bindaddress binds to the local host address; a failed name lookup becomes
			// a ServiceException.
			if(bindAddressString!=null) bindAddress=InetAddress.getByName(bindAddressString);
			else bindAddress=InetAddress.getLocalHost();
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
		String passwordName =
			new StringBuffer().append("routing#demons#").append(demonName).append("#password").
			toString();
		String password=config.getString(passwordName,(String)null);

		/* get TCP socket options */
		String receiveBufferName = "routing#demons#" + demonName + "#socketbuffer#receivebuffer";
		// Buffer sizes default to -1 and are passed to the config unchanged.
		int receive_buffer_size = config.getInt(receiveBufferName, -1);
		String sendBufferName = "routing#demons#" + demonName + "#socketbuffer#sendbuffer";
		int send_buffer_size = config.getInt(sendBufferName, -1);
		
		// Takes this object as the result listener and connectionAcceptor as the handler, so init
		// must create connectionAcceptor before it calls createListeners.
		TcpListenerConfig listenerConfig=new TcpListenerConfig(bindAddress,port,this,pingInterval,socketFactoryName,this.connectionAcceptor);
		listenerConfig.setTag(demonName);
		listenerConfig.setReceiveBufferSize(receive_buffer_size);
		listenerConfig.setSendBufferSize(send_buffer_size);
		configureAllowedHosts(demonName, listenerConfig);

		try {
			// The password binding is stored before the listener is added to the network, so it is
			// in place when ConnectionAcceptor looks it up.
			socketBindings.put(listenerConfig,password);
			network.addListener(listenerConfig);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}

        // Management attributes are filled in only after the listener is registered; an exception
        // here is printed and the listener stays in use.
        Entity child = new Entity(demonName,demonName);
        entity.addChild(child); 
        try
        {
            Attribute2 attr = new Attribute2("binding_address");
            child.addProperty(attr.getName(),attr);     
            attr.setType(String.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1571"));
            attr.setValue(bindAddress.toString());
            
            attr = new Attribute2("port");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1586"));
            attr.setValue(new Integer(port));
            
            attr = new Attribute2("password");
            child.addProperty(attr.getName(),attr);     
            attr.setType(String.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1587"));
            attr.setValue(password);
            
            attr = new Attribute2("receive_buffer_size");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1588"));
            attr.setValue(new Integer(receive_buffer_size));        
            
            attr = new Attribute2("send_buffer_size");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1589"));
            attr.setValue(new Integer(send_buffer_size));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
		
		return listenerConfig;
	}
	
	/**
	 * Creates one listener for each sub key of routing#demons; if there are no sub keys, nothing
	 * is created. The first failure aborts, and listeners created before it remain registered.
	 */
	private void createListeners() throws ServiceException
	{
		String[]demons=config.getSubKeys("routing#demons");
		if(demons!=null)
		{
			for(int i=0;i<demons.length;i++)
			{
				String demonName=demons[i];
				listenerMap.put(demonName,createListener(demonName));
			}
		}
	}
	
	/**
	 * Builds one outbound connector from the keys under routing#connectors#<connector>. Both the
	 * destination and the port are required; a missing value for either gives a ServiceException.
	 */
	private NamedListenerConfig createConnector(String connectorName) throws ServiceException
	{
		String destinationName =
			new StringBuffer().append("routing#connectors#").append(connectorName).append("#destination").
			toString();
		String destination=config.getString(destinationName,(String)null);
		if(destination==null) throw new ServiceException(" Connector destination is not set!");
		String portName =
			new StringBuffer().append("routing#connectors#").append(connectorName).append("#port").
			toString();
		int port = config.getInt(portName, -1);
		if(port==-1) throw new ServiceException(" Connector port is not set or is a invalid value!");
		String socketFactoryName=normalSocketFactoryName;
		String socketTypeName=
			new StringBuffer().
			append("routing#connectors#").append(connectorName).append("#sockettype").toString();
		if(config.getString(socketTypeName,jmpSocketType).equalsIgnoreCase(jmpsSocketType)) socketFactoryName=jsseSocketFactoryName;
		String retryIntervalName =
			new StringBuffer().
			append("routing#connectors#").append(connectorName).append("#retryinterval").toString();
		// Retry interval defaults to 60000 ms.
		long retryInterval=config.getLong(retryIntervalName,60*1000);
		String passwordName =
			new StringBuffer().append("routing#connectors#").append(connectorName).append("#password").
			toString();
		String password=config.getString(passwordName,(String)null);
		
		/* get TCP socket options */
		String receiveBufferName = "routing#connectors#" + connectorName + "#socketbuffer#receivebuffer";
		int receive_buffer_size = config.getInt(receiveBufferName, -1);
		String sendBufferName = "routing#connectors#" + connectorName + "#socketbuffer#sendbuffer";
		int send_buffer_size = config.getInt(sendBufferName, -1);
		 
		NamedListenerConfig listenerConfig=new NamedListenerConfig(destination,port,retryInterval,this,-1,
										socketFactoryName,this.connectionAcceptor);
		listenerConfig.setTag(connectorName);
		listenerConfig.setReceiveBufferSize(send_buffer_size);
		listenerConfig.setSendBufferSize(receive_buffer_size);
		
		try {
			// As with listeners, the password is bound before the connector is handed to the
			// network.
			socketBindings.put(listenerConfig,password);
			network.addConnector(listenerConfig);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
		
        Entity child = new Entity(connectorName,connectorName);
        entity.addChild(child); 
        try
        {
            Attribute2 attr = new Attribute2("host");
            child.addProperty(attr.getName(),attr);     
            attr.setType(String.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.15611"));
            attr.setValue(destination);
            
            attr = new Attribute2("port");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1586"));
            attr.setValue(new Integer(port));         
            
            attr = new Attribute2("password");
            child.addProperty(attr.getName(),attr);     
            attr.setType(String.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1587"));
            attr.setValue(password);
            
            attr = new Attribute2("receive_buffer_size");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1588"));
            attr.setValue(new Integer(receive_buffer_size));        
            
            attr = new Attribute2("send_buffer_size");
            child.addProperty(attr.getName(),attr);     
            attr.setType(Integer.class);
            attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1589"));
            attr.setValue(new Integer(send_buffer_size));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
		// Prints the connector's destination and port to standard output.
		System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.18")+destination+" : "+port);
		
		return listenerConfig;
	}
	
	/**
	 * Creates one connector for each sub key of routing#connectors; if there are no sub keys,
	 * nothing is created.
	 */
	private void createConnectors() throws ServiceException
	{
		String[]connectors=config.getSubKeys("routing#connectors");
		if(connectors!=null)
		{
			for(int i=0;i<connectors.length;i++)
			{
				String connectorName=connectors[i];
				connectorMap.put(connectorName,createConnector(connectorName));
			}
		}
	}
	
	/**
	 * The order of steps matters. The route queue and its receiver must exist before the consumer
	 * is created, the route manager must be registered before manual routes and connections use
	 * it, and the announcer must be running before any callback queues jobs. The acceptor must
	 * exist before listeners and connectors reference it.
	 */
	protected void init(Config config) throws ServiceException
	{
		this.config=config;
		
		nodeName=SubsystemManager.getInstance().getServerName();
		threadPool=(ManagedPool)SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
		network=(NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		queue=(QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		systemPool=threadPool.getPool("SystemPOOL");
        entity = new Entity("routing_entity",I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.181"));
        RootEntityHolder.getRoot().addChild(entity);		
		if (log.isDebugEnabled())
            log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.62") );
		
		roundRobin=(config.getString("routing#algorithm","shortest").equals("roundrobin"));
		
		messageIdGenerator = new CacheKeyGenerator();
		
		// Peers address this node through this name; for node "a" it is "internal$route@a", the
		// same pattern the announcer uses for peers.
		routeQueueName="internal$route@"+nodeName;
		
		try {
			// Creating the queue only if it is missing lets init reuse a queue that already
			// exists.
			if(!queue.queueExists(routeQueueName)) queue.createQueue(routeQueueName,(CacheItem)null);
			connectionFactory=queue.openReceiver(routeQueueName,null,null);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
		
		try {
			if(!queue.queueExists(unroutableQueueName)) queue.createQueue(unroutableQueueName,(CacheItem)null);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
		
		try {
		    // A fresh manager on every init, stored in the static field.
		    routeManager=new RouteManager();
		    routeManager.register(this);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
		
		registerManualRoutes();
		try {
			this.announcer=new RouteAnnouncer();
			threadPool.submit(announcer);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
							
		// Must be created before createListeners and createConnectors pass it into their configs.
		connectionAcceptor=new ConnectionAcceptor();
		createListeners();
		createConnectors();
		
		try {
			// The consumer is attached last, so route updates are handled only after the route
			// manager, announcer and connections are all in place.
			consumerSession=connectionFactory.createConsumer(false);
			inboundConsumer=new InboundConsumer();
			consumerSession.setAsyncListener(inboundConsumer);
		}
		catch(Exception ex) {
			throw new ServiceException(ex.getMessage());
		}
				
	}
	
	/**
	 * Tears down in roughly the reverse order of init: routes and connections are closed first,
	 * then connectors and listeners are removed from the network. After that the announcer stops
	 * and the route manager is unregistered. Finally the route queue consumer is stopped, rolled
	 * back and closed.
	 */
	protected void shutdown() throws ServiceException
	{
		if (log.isDebugEnabled())
            log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.63") );
		
		closeRoutes();
		
		closeConnections();
		
		for(Iterator i=connectorMap.keySet().iterator();i.hasNext();)
		{
			String key=(String)i.next();
			NamedListenerConfig connectorConfig=(NamedListenerConfig)connectorMap.get(key);
			network.removeConnector(connectorConfig);
		}
		connectorMap.clear();
		
		for(Iterator i=listenerMap.keySet().iterator();i.hasNext();)
		{
			String key=(String)i.next();
			TcpListenerConfig listenerConfig=(TcpListenerConfig)listenerMap.get(key);
			network.removeListener(listenerConfig);
		}
		listenerMap.clear();
		
		announcer.stop();
		announcer=null;
		
		routeManager.unregister(this);
		
		// Failures in these three steps are ignored so that shutdown always goes on to the
		// remaining steps.
		try { inboundConsumer.stop(); } catch(Exception ex) {}
		try {consumerSession.rollback();} catch(Exception ex) {}
		try {connectionFactory.close();} catch(Exception ex) {}
		
		socketFactory=null;
		
		ConnectionPool pool=network.getWorkerPool();
		// A snapshot is taken before the set is cleared, and each connection is then handed to the
		// network worker pool for disconnection.
		Connection2[]a=(Connection2[])connections.toArray(new Connection2[connections.size()]);
		connections.clear();
		for(int i=0;i<a.length;i++)
			pool.scheduleDisconnect(a[i]);
      
        entity.clear();
	}
	
	/**
	 * Called when a connection to a peer is established. It records a route to that peer that
	 * carries this node as a hop, then attaches the connection to the peer's entry with hop count
	 * 1. The entry is created, with its alias, if it does not exist yet; an alias failure is
	 * ignored here.
	 */
	public void onSuccess(ResultEvent event)
	{
		RoutingConnection connection=event.getResult();
		RouteInfo route=new RouteInfo(connection.getServerName(),0);
		route.appendHop(getNodeName());
		connection.addRoute(route);
		
		synchronized(lock)
		{
			RouteEntry entry=(RouteEntry)getRouteEntry(connection.getServerName());
			if(entry==null)
			{
				entry=new RouteEntry(this,connection.getServerName(),false,roundRobin);
				try {
					queue.setQueueAlias("%@" + connection.getServerName(), "proxy$" + connection.getServerName()+'@'+getNodeName());
				}
				catch(Exception ex) {
				}
				addRouteEntry(entry);
			}
			entry.attach(connection,1);
		}
		// Two jobs are queued: ANNOUNCE_NEW tells the other peers about the new neighbour, and
		// ANNOUNCE_ROUTE sends the routes known through other connections to the new peer.
		announcer.enqueue(new Object[]{new Integer(RouteAnnouncer.ANNOUNCE_NEW),route});
		announcer.enqueue(new Object[]{new Integer(RouteAnnouncer.ANNOUNCE_ROUTE),connection});
	}
	
	/**
	 * Called when a connection fails. Under the lock, the connection is detached from every entry
	 * that reports isDynamic; any entry that is left empty loses its alias and is removed, and
	 * alias errors are ignored. Every route learned through the connection is then withdrawn
	 * through an ANNOUNCE_TO job.
	 */
	public void onFailure(ResultEvent event)
	{
		RoutingConnection connection=event.getResult();
		synchronized(lock)
		{
		RouteTarget[] routes=getRouteEntries();
		if(routes!=null)
		{
			for(int i=0;i<routes.length;i++)
			{
				RouteEntry entry=(RouteEntry)routes[i];
				if(entry.isDynamic()) entry.detachAll(connection);
				if(entry.isEmpty())
				{
					try {
						queue.setQueueAlias("%@" + routes[i].getName(), null);
					}
					catch(Exception ex) {
					}
					removeRouteEntry(entry);
				}
			}
		}
		}
		announcer.enqueue(new Object[]{new Integer(RouteAnnouncer.ANNOUNCE_TO),connection});
	}
	
	// Processes route updates received on the internal route queue of this node.
	private class InboundConsumer extends MessageHandler 
	{
		
		/**
		 * Holds the most recently delivered message, which onMessage sets and run reads on a
		 * system pool thread.
		 */
		ObjectMessageImpl message=null;
		boolean stopped=false;
		
		void stop()
		{
			stopped=true;
		}
		
		public boolean canRun() {
		    return !stopped;
		}

		/**
		 * Messages that arrive after stop are dropped; otherwise the message is stored and this
		 * handler is submitted to the system pool.
		 */
		public void onMessage(String queueName,Message message)
		{
			if(!stopped) {
			    this.message=(ObjectMessageImpl)message;
			    systemPool.submit(this);
			}
		}
		
		public void onError(Exception ex)
		{
			this.message=null;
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
		    return new StringBuffer().append("Process message from ").append(routeQueueName).toString();
		}
		
		public void cancel() 
		{
		    stop();
		}
		
		/**
		 * Applies one route update. An operation of 0 adds the route, and any other value removes
		 * it. The path runs through the lock, then a commit, then an announcement, then a new
		 * consumer.
		 */
		public void run()
		{
			RouteEntry entry;
			RouteInfo route;
			String routeKey;
			RoutingConnection connection;
			
			if (!stopped)
			{
			    try
			    {
					route=(RouteInfo)message.getObject();
					
					routeKey=route.getName();
			
					synchronized(lock)
					{
						// This node is appended to the hop list before forwarding, so peers that
						// are already on the path are skipped by sendToAll.
						route.appendHop(getNodeName());
						
						entry=(RouteEntry)getRouteEntry(routeKey);
						// operation 0 adds a route, any other value removes it
						if(route.getOperation()==0)
						{
						    // The route is attached only when the connection of the previous hop
						    // is known and accepts the route through addRoute, and it uses the hop
						    // count carried in the route.
						    connection=RoutingSubsystem.routeManager.getConnection(route.getPreviousHop());
							if(connection!=null && connection.addRoute(route))
							{
							    if(entry==null)
							    {
									entry=new RouteEntry(RoutingSubsystem.this,routeKey,false,roundRobin);
									addRouteEntry(entry);
									queue.setQueueAlias("%@" + routeKey, "proxy$" + routeKey+'@'+getNodeName());
							    }
							    entry.attach(connection,route.getHopCount());
							}
						}
						else
						{
						    // For a removal, the entry is detached first and dropped together with
						    // its alias once it is empty; the connection then forgets the route's
						    // path.
						    connection=RoutingSubsystem.routeManager.getConnection(route.getPreviousHop());
						    if(entry!=null) {
								entry.detach(connection,route.getHopCount());
								if(entry.isEmpty()) {
								    removeRouteEntry(entry);
								    queue.setQueueAlias("%@" + routeKey, null);
								}
						    }
						    if(connection!=null) connection.removeRoute(route.getPath()); 
						}
					}
					// The commit happens after the lock is released. The update, with its
					// operation unchanged, is then forwarded, so removals spread to peers the same
					// way additions do.
					consumerSession.commit();
					announcer.enqueue(new Object[]{new Integer(RouteAnnouncer.ANNOUNCE_NEW),route});
			
					if(!stopped)
					{
						// A new consumer is created after each message, and this handler registers
						// itself on it again.
						consumerSession=connectionFactory.createConsumer(false);
						consumerSession.setAsyncListener(this);
					}
			    }
			    catch(Exception ex)
			    {
					// On any failure the route queue is released and, unless stopped, a new
					// consumer is created, so later route updates are still handled.
					try {
						queue.releaseQueue(routeQueueName);
					}
					catch(Exception exx) {}
					if(!stopped)
					{
						try {
							consumerSession=connectionFactory.createConsumer(false);
							consumerSession.setAsyncListener(this);
						}
						catch(Exception exx) {}
					}
					return;
			    }
			}
		}
	}
	
	/**
	 * Long-running task that takes announcement jobs of the form {code, argument} from its queue
	 * and sends route messages to peers.
	 */
	private class RouteAnnouncer extends SubsystemBase implements Task
	{
		/**
		 * Job codes: ANNOUNCE_NEW carries a RouteInfo to send to all peers, ANNOUNCE_ROUTE carries
		 * a new connection that should receive known routes, and ANNOUNCE_TO carries a failed
		 * connection whose routes must be withdrawn.
		 */
		final static int ANNOUNCE_NEW=0;
		final static int ANNOUNCE_ROUTE=1;
		final static int ANNOUNCE_TO=2;
		
		/**
		 * One message object is reused for every peer, with priority 9 and non-persistent
		 * delivery. Peers already in the route's hop list are skipped, so a route never goes back
		 * along its own path. For hops [c, a] seen on node a with peers b and c, only b receives
		 * it. A failure for one peer does not affect the others.
		 */
		private void sendToAll(RouteInfo route)
		{
			RoutingConnection[]list=routeManager.getConnections();
			
			String queueName;
			ObjectMessageImpl message=new ObjectMessageImpl();
			
			try {
				message.setObject(route);
				message.setJMSPriority(9);
				message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			}
			catch(Exception ex) {
			}
			
			for(int i=0;i<list.length;i++)
			{
				if(route.containsHop(list[i].getServerName())) continue;
				
				try {
					message.setSourceId(getNodeName());
					message.setRoutingKey(list[i].getServerName());
					queueName="internal$route@"+list[i].getServerName();
					QueueDestination destination=new QueueDestination(queueName);
					message.setJMSDestination(destination);
				}
				catch(Exception ex) {
				}
				
				try {
					list[i].request(new QueryRequest(0,0,message,true));
				}
				catch(Exception ex) {
				}
			}
		}
		
		/**
		 * Sends the new connection the routes held by every other connection, skipping any route
		 * whose hops already include the new peer. A send failure stops the rest of that source
		 * connection's list, and the loop goes on to the next connection.
		 */
		private void announceRoute(RoutingConnection connection)
		{
			RoutingConnection[]list=routeManager.getConnections();
				
			String queueName="internal$route@"+connection.getServerName();
			QueueDestination destination=new QueueDestination(queueName);
			ObjectMessageImpl message=new ObjectMessageImpl();
			
			try {
				message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				message.setSourceId(getNodeName());
				message.setRoutingKey(connection.getServerName());
				message.setJMSDestination(destination);
			}
			catch(Exception ex) {
			}
			
			for(int i=0;i<list.length;i++)
			{
				if(list[i]==connection) continue;
				
				RouteInfo[] routes=list[i].drainRoutes(false);
				if(routes!=null)
				{
					for(int k=0;k<routes.length;k++)
					{
						if(routes[k].containsHop(connection.getServerName())) continue;
						
						try {
							message.setObject(routes[k]);
						}
						catch(Exception ex) {
						}
						
						try {
							connection.request(new QueryRequest(0,0,message,true));
						}
						catch(Exception ex) {
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Marks each drained route with operation 1, so the receiving nodes remove it, and sends
		 * it to all peers.
		 */
		private void announceRoutesTo(RoutingConnection connection)
		{
			RouteInfo[] routes=connection.drainRoutes(true);
			if(routes!=null)
			{
				for(int i=0;i<routes.length;i++)
				{
					routes[i].setOperation(1);
					sendToAll(routes[i]);
				}
			}
		}
        
		public boolean canRun() {
		    return true;
		}
		
		public boolean isLongTask() 
		{
		    return true;
		}
		
		public String getPoolName() 
		{
		    return "SystemPOOL";
		}
		
		public String getCategory() 
		{
		    return new StringBuffer().append(RoutingSubsystem.this.getName()).append("/RouteAnnouncer").toString();
		}
		
		public void cancel() 
		{
		    stop();
		}		
		
		/**
		 * Processes jobs until takeNext returns null; an unknown code is ignored.
		 */
		public void run()
		{
			Object[]o;
			
			while(true)
			{
				o=(Object[])takeNext();
				if(o==null) break;
				
				switch(((Integer)o[0]).intValue())
				{
					case ANNOUNCE_NEW:
						sendToAll((RouteInfo)o[1]);
						break;
						
					case ANNOUNCE_ROUTE:
						announceRoute((RoutingConnection)o[1]);
						break;
						
					case ANNOUNCE_TO:
						announceRoutesTo((RoutingConnection)o[1]);
						break;
				}
			}
		}
	}

	// Accepts incoming connections and enforces the connection limit
    private class ConnectionAcceptor implements callback.MessageHandler
	{

		/**
		 * Checks the connection limit, then wraps the connection in a RoutingConnection and
		 * attaches it. The limit is read from the router when the manager was not reinitialized,
		 * or when it was reinitialized with routing init; if the limit is not enforced, the
		 * connection is rejected. Otherwise max stays 1. A max of -1 means no limit; with max 2
		 * and two open connections, a third is rejected. Both methods are synchronized, so the
		 * count check and the add cannot interleave with a removal.
		 */
		public synchronized void deliver(Connection2 connection) throws ConnectionException {
			LimitConfig limits = null;
			int max = 1;
			if (!SubsystemManager.getInstance().isReinitialized() || 
				(SubsystemManager.getInstance().isReinitialized() && 
				 SubsystemManager.getInstance().isInitRouting())) {
				limits = SubsystemManager.getInstance().getRouter().
					getLimitConfig();
				if (!limits.isEnforced()) {
					throw new ConnectionException(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.182"));
				}
				max = limits.getMaxConnections();
			}

			if (max != -1 && 
				connections.size() >= max) {
                if (log.isEnabledFor(Priority.WARN))              
                    log.warn(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.64") );
				throw new ConnectionException("maxmum connections has been reached");
			}
			
			try {
				String name=(String)socketBindings.get(connection.getHandler());
				RoutingConnection routingConnection = 
					new RoutingConnection(routeManager,name,messageIdGenerator,connection);
				connection.setAttachment(routingConnection);
				connections.add(connection);
			}
			catch(Exception ex) {
				throw new ConnectionException(ex.getMessage());
			}
		}
		
		/**
		 * Removes the connection's RoutingConnection from the route manager, if one is attached,
		 * and drops the connection from the counted set.
		 */
		public synchronized void acknowledge(Connection2 connection)
		{
			RoutingConnection routingConnection=(RoutingConnection)connection.getAttachment();
			if(routingConnection!=null) routeManager.removeConnection(routingConnection);
			connections.remove(connection);
		}
	}
}
