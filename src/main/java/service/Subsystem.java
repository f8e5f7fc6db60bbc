/*
 * Sets up the client-facing network service. init builds an entity tree under the root holder,
 * looks up the thread pool, network, queue and naming subsystems, and reads the connection cap. It
 * then creates one TCP listener per subkey of "server#demons" and binds a ConnectionFactoryImpl
 * for each listener in naming. The inner ConnectionListener admits each incoming connection
 * against the cap, attaches a ConnectionService and records an entity for the client; its
 * acknowledge undoes this. shutdown removes the listeners, schedules disconnects for the tracked
 * connections, and clears the client ids and the entity tree.
 */
package service;

import I18N.I18NTools;

import app.cache.CacheKeyGenerator;
import callback.MessageHandler;
import connection.ConnectionException;
import entity.Attribute2;
import entity.Entity;
import entity.RootEntityHolder;
import net.config.TcpListenerConfig;
import macaddress.AccessPolicy;
import app.queue.QueueSubsystem;
import config.Config;
import app.threadpool.ManagedPool;
import net.melroro.Connection2;
import net.melroro.ConnectionPool;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.ES;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.ConnectionFactoryImpl;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.InvalidClientIDException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Subsystem extends AbstractSubscriber {
  static Logger logger = Logger.getLogger("service.Subsystem");

  /**
   * Factory class given to listeners unless the sockettype setting is "jmps".
   */
  final String genericSocketClassName =
    "com.garridex.synchroflow.synchromq.net.sf.NormalSocketFactory";

  final String secureSocketClassName =
    "com.garridex.synchroflow.synchromq.net.sf.JSSESocketFactory";

  /**
   * The default sockettype value; only a case-insensitive match of "jmps" selects the secure
   * factory.
   */
  final String socketConstName = "jmp";
  final String sslSocketConstName = "jmps";

  Config config = null;
  ManagedPool threadPool = null;
  NetSubsystemBase network = null;
  QueueSubsystem queue = null;
  NamingSubsystem naming = null;
  CacheKeyGenerator pool = null;
  Set clientIds = Collections.synchronizedSet(new TreeSet());
  ConnectionListener listener = null;
  /**
   * -1 means no cap; deliver may lower it from the router's root connection limit.
   */
  int maxConnections = -1;
  Set  connections = Collections.synchronizedSet(new HashSet());
  /**
   * Maps each listener name to its TcpListenerConfig; filled by createDemons and emptied by
   * shutdown.
   */
  Hashtable demons = new Hashtable(1);
  Entity serviceEntity;

  CacheKeyGenerator getPool() {
    return pool;
  }

  /**
   * Synchronized so the contains check and the add run under one lock; a repeated id throws
   * InvalidClientIDException until releaseClientId removes it.
   */
  synchronized void registerClientId(String clientId)
      throws InvalidClientIDException {
    if (clientIds.contains(clientId))
      throw new InvalidClientIDException(
          "Another user has use this clientId: '" + clientId);
    clientIds.add(clientId);
  }

  synchronized void releaseClientId(String clientId) {
    clientIds.remove(clientId);
  }

  /**
   * For listener "main" the key is "server#demons#main#allowedhosts"; a value such as "a,b" adds
   * hosts a and b. A missing or empty value adds none.
   */
  private void addAllowedHosts(String demonName, TcpListenerConfig lConfig) {
    String ahKey = "server#demons#" + demonName + "#" + "allowedhosts";
    String[] labels = config.getTokens(ahKey, null, ",");
    if (labels == null || labels.length <= 0) {
      return;
    }
    else {
      for (int i = 0; i < labels.length; i++) {
        lConfig.addAllowedHost(labels[i]);
      }
    }
  }

  /**
   * A port in ES.portMap for this name overrides the config. Otherwise "server#demons#<name>#port"
   * is read, and an unset or -1 value throws ServiceException.
   */
  private TcpListenerConfig createDemon(String demonName, Entity group) throws ServiceException {
    int interestedPort;
    if (ES.portMap!=null && ES.portMap.get(demonName)!=null){
      interestedPort=((Integer)ES.portMap.get(demonName)).intValue();
	}else{
    // port
    String portKey = "server#demons#" + demonName + "#port";
    interestedPort = config.getInt(portKey, -1);
    if (interestedPort == -1 ) {
      throw new ServiceException(
          " Listener port is not set or is a invalid value!");
    }
    }

    //socket type, default is general TCP connection
    String sstKey = "server#demons#" + demonName + "#sockettype";
    String socketFactory = genericSocketClassName;
    if (config.getString(sstKey, socketConstName).equalsIgnoreCase(sslSocketConstName)) {
      socketFactory = secureSocketClassName;
    }

    // ping inteval, the default is 1 min.
    String pingIntervalKey =
        "server#demons#" + demonName + "#pinginterval";
    // Unset ping interval defaults to 60 * 1000 = 60000 ms.
    long pingInterval = config.getLong(pingIntervalKey, 60 * 1000);

    // binding address
    InetAddress address =null;
    try {
      String bindKey =
          "server#demons#" + demonName + "#bindaddress";
      // Without a bindaddress the local host address is used; a failed lookup becomes a
      // ServiceException with the same message.
      String bindString = config.getString(bindKey, null);
      if (bindString!=null)
          address = InetAddress.getByName(bindString);
      else
          address = InetAddress.getLocalHost();
    }
    catch (Exception e2) {
      throw new ServiceException(e2.getMessage());
    }

    // Both socket buffer sizes are -1 when unset and are passed on unchanged.
    int rBufKey_server=config.getInt("server#demons#" + demonName + "#socketbuffer#server#receivebuffer", -1);
    int sBufKey_server=config.getInt("server#demons#" + demonName + "#socketbuffer#server#sendbuffer", -1);

    // demon config
    TcpListenerConfig dConfig = new TcpListenerConfig(address, interestedPort,
        this, pingInterval, socketFactory, listener);
    dConfig.setTag(demonName);
    // The config's receive size is set from the receivebuffer key and its send size from the
    // sendbuffer key.
    dConfig.setReceiveBufferSize(rBufKey_server);
    dConfig.setSendBufferSize(sBufKey_server);

    addAllowedHosts(demonName, dConfig);

    // The listener is registered with the network subsystem before its entity is built; a
    // registration failure aborts with ServiceException.
    try {
      network.addListener(dConfig);
    }
    catch (Exception e) {
      throw new ServiceException(e.getMessage());
    }

    //-----------------add the demon config into server config tree


      final Entity demon= new Entity(demonName,demonName);
      // Attribute failures below are printed and ignored, so the listener config is still
      // returned.
      group.addChild(demon);
      try{                                                     //binding address property

          final Attribute2 bindingA=new Attribute2("binding_address");
          demon.addProperty(bindingA.getName(),bindingA);
          // The Class objects are cached in static fields on first use by classForName.
          bindingA.setType(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass);
          bindingA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1571"));
          bindingA.setValue((Object) address.toString());

          final Attribute2 portA=new Attribute2("port");
          demon.addProperty(portA.getName(),portA);
          portA.setType(integerClass==null?(integerClass=classForName("java.lang.Integer")):integerClass);
          portA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1586"));
          portA.setValue(new Integer(interestedPort));

          final Attribute2 receiveBufferA=new Attribute2("receive_buffer_size");
          demon.addProperty(receiveBufferA.getName(),receiveBufferA);
          receiveBufferA.setType(integerClass==null?(integerClass=classForName("java.lang.Integer")):integerClass);
          receiveBufferA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1588"));
          receiveBufferA.setValue(new Integer(rBufKey_server));

          final Attribute2 sendBufferA=new Attribute2("send_buffer_size");
          demon.addProperty(sendBufferA.getName(),sendBufferA);
          sendBufferA.setType(integerClass==null?(integerClass=classForName("java.lang.Integer")):integerClass);
          sendBufferA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1589"));
          sendBufferA.setValue(new Integer(sBufKey_server));

      }catch(Exception ex){ex.printStackTrace();}

    return dConfig;
  }

  /**
   * The container entity is added even when no listener names are configured.
   */
  private void createDemons() throws ServiceException {
      final Entity demonEntity= new Entity("demon_entity", I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.183"));
      serviceEntity.addChild(demonEntity);
    String specKey = "server#demons";
    String[] demonNames = config.getSubkeys(specKey);
    if (demonNames != null && demonNames.length > 0) {
      for (int i = 0; i < demonNames.length; i++) {
        TcpListenerConfig lConfig = createDemon(demonNames[i],demonEntity);
        demons.put(demonNames[i], lConfig);
      }
    }
  }

  /**
   * Also creates the pool; for example a setting of 0 or -5 becomes -1, while 100 stays 100.
   */
  private void initConnectionLimits() throws ServiceException {
    pool = new CacheKeyGenerator();
    // 0 and values below -1 mean no limit
    maxConnections = config.getInt("server#default#maxconnections", -1);
    if (maxConnections < -1 || maxConnections == 0) {
      maxConnections = -1;
    }
  }

  /**
   * The order below matters: the listener object must exist before createDemons passes it to each
   * TcpListenerConfig, and the demons map is filled before the binding loop reads it.
   */
  protected void init(Config config) throws ServiceException {

    if (logger.isDebugEnabled()) {
      logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.8"));
    }

    this.config = config;
//----------------generate server config tree
      this.serviceEntity=new Entity("service_entity", I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.166"));
      RootEntityHolder.getRoot().addChild(serviceEntity);
      //create client group
      final Entity clientGroup= new Entity("client_entity",I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.15791"));
      serviceEntity.addChild(clientGroup);


    listener = new ConnectionListener();
    // kernel$threadpool
    threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem(
        "kernel$threadpool");
    // kernel$network
    network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem(
        "kernel$network");
    // kernel$queue
    queue = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
    // kernel$naming
    naming = (NamingSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");
    
    initConnectionLimits();
    createDemons();
    
    // bind a connection factory for each listener config to naming
    for (Iterator k = demons.keySet().iterator(); k.hasNext(); ) {
      String demonName = (String) k.next();
      TcpListenerConfig lConfig= (TcpListenerConfig) demons.get(demonName);
      // xxxx@server-name
      String ip = null;
      try {
        // binding address
        InetAddress address = lConfig.getBindAddress();
        // A listener with no bind address advertises the local host's IP instead.
        if (address == null){
          InetAddress ipp = InetAddress.getLocalHost();
          ip = ipp.getHostAddress();
        } 
        else{
          ip = lConfig.getBindAddress().getHostAddress();
    
        }
      }
      catch (Exception e1) {
        throw new ServiceException(e1.toString());
      }
        
      // A label that is the plain socket factory class name string, compared by reference with ==,
      // gives "jmp"; any other label gives "jmps".
      String socketType = lConfig.getLabel();
      if (socketType == "com.garridex.synchroflow.synchromq.net.sf.NormalSocketFactory")
      	socketType = "jmp";
      else socketType = "jmps";
        
      // Client-side buffer sizes, -1 when unset, are handed to the factory in send-then-receive
      // order.
      int rBufKey_client=Config.getInt("server#demons#" + demonName + "#socketbuffer#client#receivebuffer", -1);
      int sBufKey_client=Config.getInt("server#demons#" + demonName + "#socketbuffer#client#sendbuffer", -1);
        
      ConnectionFactoryImpl connectionFactory = 
      	new ConnectionFactoryImpl(socketType, ip, lConfig.getPort(), lConfig.getSessionKey(),sBufKey_client, rBufKey_client);
      // For listener "main" the factory is bound under "main@" followed by the server name.
      naming.bind(demonName + "@" +
                  SubsystemManager.getInstance().getServerName(),
                  connectionFactory);
    }

  }

  /**
   * Listeners are removed first, then the tracked connections are disconnected.
   */
  protected void shutdown() throws ServiceException {
    if (logger.isDebugEnabled()) {
      logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.81"));
    }

    // stop listeners
    for (Iterator k = demons.keySet().iterator(); k.hasNext(); ) {
      String demonName = (String) k.next();
      TcpListenerConfig lConfig = (TcpListenerConfig) demons.get(demonName);
      network.removeListener(lConfig);
    }
    demons.clear();

    // remove all connections
    ConnectionPool pool =network.getWorkerPool();
    // The set is copied into an array and cleared before the loop, so disconnects are scheduled
    // from the copy rather than while iterating the shared set.
    Connection2[] connectionArray = (Connection2[])connections.toArray(
        new Connection2[connections.size()]);
    connections.clear();
    for (int i = 0; i < connectionArray.length; i++) {
      pool.scheduleDisconnect(connectionArray[i]);
    }
    clientIds.clear();
    serviceEntity.clear();
  }


//---------------------------------------------------------------------------------
  private class ConnectionListener
      implements MessageHandler {
    ConnectionListener() {}

    /**
     * Synchronized so the cap check and the add to connections happen together for each incoming
     * connection.
     */
    public synchronized void deliver(Connection2 connection) throws
        ConnectionException {

    // The router's root policy is consulted unless the manager was reinitialized without routing
    // init. A disabled root rejects the connection. A root limit other than -1 replaces
    // maxConnections when that is -1 or larger: for example 100 with a limit of 50 becomes 50,
    // while 20 stays 20. The lowered value stays for later calls.
    if(!SubsystemManager.getInstance().isReinitialized() ||
      (SubsystemManager.getInstance().isReinitialized() && SubsystemManager.getInstance().isInitRouting()))
    {
        final AccessPolicy root=SubsystemManager.getInstance().getRouter().getRootHolder();
        if(!root.isEnabled()){
            throw new ConnectionException(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.182"));
        }

        final int limit=root.getConnectionLimit();
        if(limit!=-1){
            if(maxConnections==-1 || maxConnections>limit){
              maxConnections=limit;
            }
        }
    }

      // With a cap of 50 and 50 tracked connections, the 51st is rejected.
      if (maxConnections != -1 &&
          connections.size() >= maxConnections) {
        if (logger.isEnabledFor(Priority.WARN)) {
          logger.warn(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.82"));
        }
        throw
            new ConnectionException("maxmum connections has been reached");
      }

      // The entity is named by connection.toString(), the same key acknowledge uses to remove it.
      final Entity client= new Entity(connection.toString(),connection.toString());
      serviceEntity.getChild("client_entity").addChild(client);
      try{
          final Attribute2 startedA=new Attribute2("started");
          client.addProperty(startedA.getName(),startedA);
          startedA.setType(booleanClass==null?(booleanClass=classForName("java.lang.Boolean")):booleanClass);
          startedA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.1573"));
          // started begins as false; user and login_time are created without values.
          startedA.setValue(new Boolean(false));

          final Attribute2 userA= new Attribute2("user");
          client.addProperty(userA.getName(),userA);
          userA.setType(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass);
          userA.setDisplayName(I18NTools.getString("com.garridex.synchroflow.synchromq","I18N.15791"));

          final Attribute2 loginA= new Attribute2("login_time");
          client.addProperty(loginA.getName(),loginA);
          loginA.setType(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass);
      }catch(Exception ex){ ex.printStackTrace();}

      // The service is attached before the connection is counted; acknowledge only cleans up
      // connections that have one.
      connection.setAttachment(new ConnectionService(client,connection));
      connections.add(connection);
    }

    /**
     * Connections with no attached service are ignored, so only admitted connections are removed.
     */
    public synchronized void acknowledge(Connection2 connection) {
      ConnectionService service = (ConnectionService)connection.getAttachment();
      if (service != null) {
        service.close();
        connections.remove(connection);
        Entity group=serviceEntity.getChild("client_entity");
        if (group != null) {
          group.removeChild(connection.toString());
        }
      }
    }
  }
  
static Class stringClass;
static Class integerClass;
static Class booleanClass;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so callers need not handle a checked
   * exception.
   */
  static Class classForName(String name){
    try{
      return Class.forName(name);
    }catch(ClassNotFoundException ex){
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
