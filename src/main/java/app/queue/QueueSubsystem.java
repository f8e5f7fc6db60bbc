package app.queue;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jmx.JMXService;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;

import config.Config;

import app.cache.CacheException;
import app.cache.CacheItem;
import app.cache.Principal;
import app.cache.SecuritySubsystem;
import app.events.MessageAdapter;
import app.events.MessageEvent;
import app.select.MessageSelector;
import app.session.ConsumerSession;
import app.session.ProducerSession;

import entity.AbstractListenerSupport;
import entity.Attribute2;
import entity.Entity;

import event.TimeoutEvent;
import event.TimeoutListener;

import expr.Selector2;

import macaddress.FileUtil;
import macaddress.WildcardMatcher;

import queue.core.QueueFactory;
import event.Event;
import event.EventListener2;
import listener.StateListener;

import subscription.TimerSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Kernel Queue Subsystem.
 * <P>
 * this component acts as the central queuing service of the synchromq plattform. Actual implementations 
 * e.g. JMS should extend this class.
 * <BR>
 * It will manage the logical relatation between concrete implementations of an AbstarctQueue and the access of
 * clients to them.
 * <BR>Started queues will be bound in the naming service under their qualified name 'queuename@hostname'.
 * <BR>Listeners can be registered globally or per queue to listen for lifecycle events on all or just on a specific
 * queue.<P>
 * Plugin developers can extend the generic subsystem class to add well defined queue implementations to the synchroflow plattform.
 */
public abstract class QueueSubsystem extends AbstractSubscriber implements TimeoutListener {

    static Logger log = Logger.getLogger("queue.Subsystem");

    // subsystem configuration

    Config config = null; // subsystem configuration

    // queue registry

    HashMap queues = null; // repository of available internal queues, each wrapped into a scheduler task

    /**
     * Keyed by the qualified queue name. removeQueueListener can leave a null value here, so every
     * reader must check for null.
     */
    HashMap queueListeners = new HashMap(); // local listeners per queue
    HashSet globalListeners = new HashSet(); // global listeners

    /**
     * Maps a wildcard pattern to a queue name. This map is guarded by locking the map itself, not
     * by queueLock.
     */
    HashMap queueAliases = new HashMap(); // queue aliases, supporting wildcards

    // service helper

    QueueFactory queueFactory = null;
    
    SecuritySubsystem securityManager = null; // security subsystem

    /**
     * Stays null until the naming subsystem connects. Until then startQueue and stopQueue skip
     * binding.
     */
    NamingSubsystem namingService = null; // naming subsystem

    //
    
    TimerSubscriber timer = null; // timer subsystem

    AbstractListenerSupport queueManager = null; // kernel manager subsystem

    JMXService jmxService = null;
    
    /**
     * Only the manager's state listener sets this. scheduleSubsystemTimers does nothing while it
     * is false.
     */
    boolean running = false; // running state
    
    // statistics

    long gatherInterval = -1;

    // locks for queues and listeners
    
    final Object queueLock = new Object();
    /**
     * Guards queueListeners and globalListeners. When both locks are held, queueLock is taken
     * first, because startQueue notifies listeners under queueLock.
     */
    final Object listenerLock = new Object();

    // counter for senders, receivers and browsers

    long receiverCounter = 0;
    /**
     * The counters are only incremented under queueLock, so ids are unique per instance and start
     * at 0.
     */
    long senderCounter = 0;
    long browserCounter = 0;
    
    /** server instance name used as a qualifer for queues as destinations*/
    String defaultHost = null;

    /** registry entity holding the statistics of each queue destination*/
    Entity queueRegistry = null;

    /**
     * Nothing is set up here. init must run first, because queues stays null until then.
     */
    public QueueSubsystem() {}

    /**
     * Helper to remove the hostname qualifier from a local queue name.
     *
     * @param name the name of a local queue of form 'queuename@hostname'
     * @return the queue name without locale qualifier
     */
    private String stripHostSuffix(String name) {
        // Only names ending in defaultHost are cut, at the first '@'. For example, 'orders@srv1'
        // with host 'srv1' gives 'orders', and 'orders@other' is returned unchanged.
        String result = null;
        // strip qualifier for locale queues only
        if (name.endsWith(defaultHost))
          result = name.substring(0,name.indexOf('@'));
        else
          result = name;

          return result;
    }

    /**
     * Returns a local queue of the supplied name if it exists.
     * If queue does not exist, it will be created but not started.
     * No listeners will be notified at this point.
     *
     * @param name the name of a locale queue of form 'queuename@hostname'
     * @return the queue instance
     * @exception QueueException2 if queue creation fails for some reason
     * @exception SwapException if queue does not exist
     */
    private ExpiryTask getOrCreateQueue(String name) throws
        QueueException2, SwapException {

        // Callers must hold queueLock, since the map is used here without locking. A null value is
        // a placeholder, which queueExists already reports as present.
        if (!queueExists(name))
          // put a place holder immediately, to make sure a new request has
          // to wait until creation is finished
          queues.put(name,null);

        // A null here is either the placeholder just put or one a caller put before calling.
        ExpiryTask t = (ExpiryTask)queues.get(name);
        if (t == null) {
          // The factory gets the short destination, while the map key keeps the qualified name.
          String destination = stripHostSuffix(name);
          // create task for queue
          try {
            // If the factory throws, the finally block removes the placeholder and the exception
            // still propagates.
            t = new ExpiryTask(queueFactory.createQueue(destination));
          } finally {
            // a failed creation leaves no place holder behind
            if (t == null) queues.remove(name);
          }

          // set transient properties
          t.getQueue().setName(name);
          // The name is the qualified map key. The destination is the short form used for the
          // registry, JMX and the naming alias.
          t.getQueue().setDestination(destination);

          // save queue for later access
          queues.put(name,t);
        }

        return t;
    }

    /**
     * Schedules or remove a schedule of a queue destined task instance for a certain timeout.
     *
     * @param name name of the queue to query
     * @param oldTimeout the old schedule time<br>Use -1 to tell that there was no (previous) schedule
     * @param newTimeout the new schedule time<br>Use -1 to tell that the task should not be scheduled
     */
    private void scheduleTimers(String name, long oldTimeout, long newTimeout) {
        // A timeout of zero or less skips that side, so -1 means no unsubscribe or no subscribe.
        // An unknown name does nothing.
        synchronized (queueLock) {
          ExpiryTask task = (ExpiryTask)queues.get(name);
          if (task != null) {
            if (oldTimeout > 0L)
              timer.unsubscribe(oldTimeout, task);

            if (newTimeout > 0L)
              timer.subscribe(newTimeout, task, true);
          }
        }
    }

    /**
     * Schedules or remove a schedule for this queue subsystem as timer a certain timeout.
     *
     * @param oldTimeout the old schedule time
     * @param newTimeout the new schedule time<br>Use -1 to tell that there is no schedule
     */
    private void scheduleSubsystemTimers(long oldTimeout, long newTimeout) {
        // activated sets running before calling this and deactivated clears it after. With the
        // opposite order the subscribe or unsubscribe would be skipped.
        if (!running)
          return;

        if (oldTimeout > 0L)
          timer.unsubscribe(oldTimeout, this);

        if (newTimeout > 0L)
          timer.subscribe(newTimeout, this, true);
    }

    /**
     * Starts a queue.
     *
     * @param task the queue to start
     * @exception QueueException2 if start fails
     */
    private void startQueue(ExpiryTask task) throws QueueException2 {

        // fire notification for start initiation
        notifyListeners(task.getQueue().getName(),"queueStartInitiated",
                        new Event(this,task.getQueue().getName()));

        // start the queue
        task.getQueue().start();
        // set schedule id to encode queue is running
        task.setTimeoutId(System.currentTimeMillis());

        // stopQueue unsubscribes using the value it reads at stop time, so getTimeout must return
        // the same value while the queue runs.
        long interval = task.getQueue().getTimeout();

        if (interval > 0L)
          timer.subscribe(interval,task,true);

        // fire notification after start
        notifyListeners(task.getQueue().getName(),"queueStarted",
                        new Event(this,task.getQueue().getName()));

        // bind the queue in the naming service
        if (namingService != null) {
          // Binding failures, including a name failing validation, are swallowed and the queue
          // stays started. The alias maps the short destination to the qualified name.
          String name = task.getQueue().getName();
          try {
            FileUtil.validateQueueName(name);
            QueueDestination qd = new QueueDestination(name);
            namingService.bind(name,qd);
            namingService.putAlias(task.getQueue().getDestination(),name);
          } catch (Exception ex) {
          }
        }
    }

    /**
     * Stops a queue.
     *
     * @param task the queue to stop
     * @exception QueueException2 if stop fails
     */
    private void stopQueue(ExpiryTask task) throws QueueException2 {
        // fire notification for stop initiation
        notifyListeners(task.getQueue().getName(),"queueStopInitiated",
                        new Event(this,task.getQueue().getName()));

        // The timer is unsubscribed before the queue stops, so no expiry tick reaches a stopped
        // queue.
        long interval = task.getQueue().getTimeout();
        if (interval > 0L)
          timer.unsubscribe(interval,task);

        // stop the queue
        task.getQueue().stop();

        // set schedule id to encode queue is stopped
        task.setTimeoutId(-1);

        // fire notification after stop
        notifyListeners(task.getQueue().getName(),"queueStopped",
                        new Event(this,task.getQueue().getName()));

        // unbind the queue from the naming service
        if (namingService != null) {
          // Unbind failures are ignored and do not undo the stop.
          String name = task.getQueue().getName();
          try {
            FileUtil.validateQueueName(name);
            namingService.unbind(name);
          } catch (Exception ex) {
          }
        }
    }

    /**
     * Returns true if queue is locally listed
     *
     * @param name the queue to query
     * @return status information
     */
    public boolean queueExists(String name) {
        // Any name containing '@' is taken as already qualified. Otherwise '@' plus defaultHost is
        // appended. The public methods below all repeat this.
        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;
        boolean b = false;
        synchronized (queueLock) {
            // Placeholders count as existing.
            b = queues.containsKey(name);
        }
        return b;
    }

    /**
     * Returns true if this queue is registered and running
     *
     * @param name name of the queue to query
     * @return status information
     */
    public boolean isRunning(String name) {
        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;
        boolean result = false;
        synchronized (queueLock) {
            ExpiryTask queue = (ExpiryTask)queues.get(name);
            // A placeholder reads as not running.
            result = ((queue != null) && (queue.getQueue().isRunning()));
        }
        return result;
    }

    /**
     * Returns a new session for message sending to the supplied queue.
     *
     * @param name the name of the queue
     * @param pc the client that wants to send messages
     * @return the producer instance
     * @exception QueueException2 if some kind of error occurs retrieving the queue instance
     * @exception CacheException if sender principal is not granted to send
     * @exception SwapException
     */
    public ProducerSession openSender(String name, CacheItem pc) throws
        QueueException2, CacheException, SwapException {
        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;
        String principal = "system";
        String clientId = null;
        long sched = 0L;

        // The cached value must be a Principal.
        if (pc != null)
          principal = ((Principal)pc.getValue()).getUser();

        String queue = null;
        long senderId = -1L;

        ExpiryTask task = null;

        synchronized (queueLock) {
          // A null client is internal and skips the check. Otherwise only names that are neither
          // local nor remote are checked, using the name before alias resolution.
          if ((pc != null) && !isLocalQueue(name) && !isRemoteQueue(name))
            try {
              // check security for remote and alias queues
              securityManager.grantSenderAccess(name,pc.getValue());
            } catch (CacheException ex) {
              throw ex;
            }

          // remove alias and get or create queue task
          queue = resolveAlias(queueAliases,name);

          // Aliases are resolved only for senders; openReceiver and openBrowser use the name as
          // given. A missing queue is created and started here.
          task = getOrCreateQueue(queue);
          // start the queue if it is not running
          if (!task.getQueue().isRunning())
            startQueue(task);

          // Post-increment, so the first sender gets id 0.
          senderId = senderCounter++;
        }

        ProducerSession ps = null;

        // Any failure building the session is swallowed, so callers must handle a null return.
        try {
          // client properties for this sender
          Properties props = new Properties();
          // general info
          props.setProperty("username",(pc==null?"Internal Usage":pc.getKey()));
          props.setProperty("clientid",(pc==null?"Internal Usage":pc.getLabel()));
          // producer specific
          props.setProperty("senderid",Long.toString(senderId));
          ps = new ProducerSession(task,props);
          // Registered under the resolved name, so the session receives the lifecycle events of
          // the target queue.
          addQueueListener(queue,ps);
        } catch (Exception ex) {
        }
        return ps;
    }

    /**
     * Returns a new shared session for message receiving.
     *
     * @param name the name of the queue
     * @param cc the client that wants to receive messages
     * @param sel an optional selector to choose a single message
     * @return the consumer instance
     * @exception QueueException2 if some error occurs retrieving the queue instance
     * @exception CacheException if receiver is not granted to listen
     * @exception SwapException if queue does not exist
     */
    public ConsumerSession openReceiver(String name, CacheItem cc, Selector2 sel) throws
        QueueException2, CacheException, SwapException {

          if (name.indexOf('@') == -1)
            name = name+'@'+defaultHost;

        String principal = "system";
        String clientId = null;
        long sched = 0L;

        if (cc != null)
          principal = ((Principal)cc.getValue()).getUser();

        long receiverId = -1;
        ExpiryTask task = null;

        synchronized (queueLock) {
          // Same rule as openSender: local and remote queues skip the permission check.
          if ((cc != null) && !isLocalQueue(name) && !isRemoteQueue(name))
            try {
              // check security for remote and alias queues
              securityManager.grantReceiverAccess(name,cc.getValue());
            } catch (CacheException ex) {
              throw ex;
            }

          task = getOrCreateQueue(name);

          // start the queue if it is not running
          if (!task.getQueue().isRunning())
            startQueue(task);

          receiverId = receiverCounter++;
        }

        ConsumerSession cs = null;

        try {
          // client properties for this receiver
          Properties props = new Properties();
          // general info
          props.setProperty("username",(cc==null?"Internal Usage":cc.getKey()));
          props.setProperty("clientid",(cc==null?"Internal Usage":cc.getLabel()));
          // consumer specific
          props.setProperty("receiverid",Long.toString(receiverId));
          if (sel != null)
            props.setProperty("selector",sel.getSelectorText());

          // Failures are printed and null is returned.
          cs = new ConsumerSession(task,props);
          addQueueListener(name,cs);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return cs;
    }

    /**********
     * browse *
     **********/

    /**
     * Returns a new shared session for message browsing (non destructive).
     *
     * @param name the name of the queue
     * @param cc the client that wants to browse messages
     * @param sel an optional selector to choose a single message
     * @return the browser instance
     * @exception QueueException2 if some error occurs retrieving the queue instance
     * @exception CacheException if browser principal is not granted to browse
     * @exception SwapException if queue does not exist
     */
    public MessageSelector openBrowser(String name, CacheItem cc, Selector2 sel) throws
        QueueException2, CacheException, SwapException {

          if (name.indexOf('@') == -1)
            name = name+'@'+defaultHost;

        String principal = "system";
        String clientId = null;
        long sched = 0L;

        if (cc != null)
          principal = ((Principal)cc.getValue()).getUser();

        long browserId = -1;
        ExpiryTask task = null;

        synchronized (queueLock) {
          task = getOrCreateQueue(name);

          // Unlike sender and receiver, every non-null client is checked here, including for local
          // queues.
          if (cc != null)
            try {
              // check security
              securityManager.grantBrowserAccess(name,cc.getValue());
            } catch (CacheException ex) {
              throw ex;
            }

          // start the queue if it is not running
          if (!task.getQueue().isRunning())
            startQueue(task);

          browserId = browserCounter++;
        }

        MessageSelector ms = null;

        try {
          // client properties for this browser
          Properties props = new Properties();
          // general info
          props.setProperty("username",(cc==null?"Internal Usage":cc.getKey()));
          props.setProperty("clientid",(cc==null?"Internal Usage":cc.getLabel()));
          // client specific
          props.setProperty("browserid",Long.toString(browserId));
          if (sel != null)
            props.setProperty("selector",sel.getSelectorText());

          // The selector is passed as an object and also as text in the properties.
          ms = new MessageSelector(task,sel,props);
          addQueueListener(name,ms);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return ms;
    }

    /********************
     * lifecycle events *
     ********************/

    /**
     * Add a listener, receiving events for all queues.
     *
     * @param listener the listener to add
     */
    public void addListener(EventListener2 listener) {
        synchronized (listenerLock) {
          globalListeners.add(listener);
        }
    }

    /**
     * Add a listener, receiving events for the supplied queue.
     *
     * @param name the queue to add the listener
     * @param listener the listener to add
     * @exception SwapException if queue does not exist
     */
    public void addQueueListener(String name, EventListener2 listener) throws
        SwapException {

          // Existence is checked with the name qualified, but listeners are keyed by the name
          // exactly as given. Pass the qualified form so that notifyListeners, which uses the
          // queue's qualified name, finds them.
          if (!queueExists(name)) {
            throw new SwapException("queue '"+name+"' is unknown");
          }

        synchronized (listenerLock) {
          HashSet listeners = (HashSet)queueListeners.get(name);
          if (listeners == null) {
            listeners = new HashSet();
            queueListeners.put(name,listeners);
          }
          listeners.add(listener);
        }
    }

    /**
     * Remove a listener, that was previously added globally.
     *
     * @param listener the listener to remove
     */
    public void removeListener(EventListener2 listener) {
        synchronized (listenerLock) {
          globalListeners.remove(listener);
        }
    }

    /**
     * Remove a listener, that was previously added to the supplied queue.
     *
     * @param name the queue to remove the listener from
     * @param listener the listener to remove
     * @exception SwapException if queue does not exist
     */
    public void removeQueueListener(String name, EventListener2 listener) throws
        SwapException {

          if (!queueExists(name)) {
            throw new SwapException("queue '"+name+"' is unknown");
          }

        synchronized (listenerLock) {
          HashSet listeners = (HashSet)queueListeners.get(name);
          if (listeners != null) {
            listeners.remove(listener);
            // The emptied entry is set to null rather than removed. addQueueListener and
            // notifyListeners both treat null as no listeners.
            if (listeners.isEmpty())
              queueListeners.put(name,null);
          }
        }
    }

    /**
     * Notifies listeners for a lifecycle event that has occured.
     *
     * @param name the queue which generated the event
     * @param event the name of the occured event
     * @param e the event object
     */
    private void notifyListeners(String name, String event, Event e) {
        // Listeners are copied under the lock and called outside it, so callbacks may add or
        // remove listeners. Global listeners come first. A listener in both sets is called twice.
        // Callers may still hold queueLock during the callbacks.
        ArrayList tmp = new ArrayList();
        // fire only registered listeners
        synchronized (listenerLock) {
          Iterator it = globalListeners.iterator();
          while (it.hasNext())
            tmp.add(it.next());

          it = null;
          HashSet listeners = (HashSet)queueListeners.get(name);
          if (listeners != null) {
            it = listeners.iterator();
            while (it.hasNext())
              tmp.add(it.next());
          }
        }

        // notify listeners outside the lock
        for (int i=0;i<tmp.size();i++) {
          EventListener2 l = (EventListener2)tmp.get(i);
          // fire according to event name
          if (event.equals("queueStartInitiated"))
            l.onStartInitiated(e);
          else if (event.equals("queueStarted"))
            l.onStarted(e);
          else if (event.equals("queueStopInitiated"))
            l.onStopInitiated(e);
          else if (event.equals("queueStopped"))
            l.onStopped(e);
        }
    }

    /**
     * Creates and starts a configured queue.
     *
     * @param queueName name of the queue to be loaded
     * @exception Exception if the queue cannot be loaded
     */
    private void loadQueue(String queueName) throws Exception {
        if (log.isDebugEnabled()) log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.52")+queueName+"...");

        synchronized (queueLock) {
            // The bare configured name is validated before it is qualified.
            FileUtil.validateNewQueueName(queueName); // validity check
            String name = queueName+'@'+defaultHost;
            // This replaces any existing entry, so a duplicate configured name gets a fresh task.
            queues.put(name, null);
            startQueue(getOrCreateQueue(name));
        }
    }

    /**
     * Loads and starts all queues defined in the configuration.
     *
     * @exception ServiceException
     */
    private void loadQueues() throws ServiceException {
        // read queue definitions from the configuration
        String[] items = Config.getStringArray("queues#queuedef");
        // A null or empty definition list loads nothing. The first failure aborts the rest, and
        // queues already loaded stay started.
        if ((items != null) && (items.length > 0))
        try {
            // load all queues
            for (int i = 0; i < items.length; i++) loadQueue(items[i]);
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
    }

    /**
     * Timer callback every gatherInterval ms. It copies each running queue's size and dispatched
     * count into its registry entity and into JMX.
     */
    public void handle(TimeoutEvent te) {

        synchronized (queueLock) {
            Iterator it = queues.keySet().iterator();
            while (it.hasNext()) {
                AbstractQueue tmp = ((ExpiryTask)queues
                    .get(it.next())).getQueue();
                if ((tmp != null) && tmp.isRunning()) {

                    String destination = tmp.getDestination();
                    // The registry is keyed by the short destination, not the qualified name.
                    Entity entity = queueRegistry.getChild(destination);

                    if (entity != null) {
                      try {
                        Attribute2 attr =
                            (Attribute2)entity.
                            getProperty("current_message_count");
                        int msgCount1 = ((Integer)attr.getValue()).intValue();
                        int msgCount2 = (int)tmp.getSize();
                        // The registry attributes are only written when their value changed, while
                        // the JMX attributes are set on every tick.
                        if (msgCount1 != msgCount2)
                          attr.setValue(new Integer(msgCount2));

                        attr =
                            (Attribute2)entity.getProperty("total_message_count");
                        long grandTotal1 =
                            ((Long)attr.getValue()).longValue();
                        long grandTotal2 = tmp.getDispatchedCount();
                        if (grandTotal1 != grandTotal2)
                          attr.setValue(new Long(grandTotal2));

                          jmxService.setAttribute(destination, "LeftMessage", Integer.valueOf(String.valueOf(msgCount2)));
                          jmxService.setAttribute(destination, "TotalMessage", Long.valueOf(String.valueOf(grandTotal2)));
                      } catch (Exception ex) {
                        // A failure for one queue is printed and the loop continues with the next
                        // queue.
                        ex.printStackTrace();
                      }
                    }
                }
            }
        } // synchronized
    }

    /**
     * Initialize the subsytem with a specific configuration.
     *
     * @exception ServiceException if initialization fails
     */
    protected void init(Config config) throws ServiceException {

      this.config = config;

      // The factory and defaultHost must be set before loadQueues, which qualifies names and
      // creates queues through the factory.
      queueFactory = createQueueFactory();

      // get active security subsystem
      securityManager = (SecuritySubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$security");

      // get timeout manager
      timer = (TimerSubscriber)SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");

      jmxService = (JMXService)SubsystemManager.getInstance().getActiveSubsystem("kernel$jmx");
      
      // create local queue map
      queues = new HashMap();

      // get default host name
      defaultHost = SubsystemManager.getInstance().getServerName();

      // load all queue descriptors
      loadQueues();

      // register event listeners for subsystems not yet stared
      try {
          // Naming may connect after queues have started, so every queue whose timeout id is not
          // -1 (started) is bound at that point. Failures are ignored per queue.
          SubsystemManager.getInstance().addSubsystemListener("kernel$naming", new MessageAdapter() {
          public void onConnect(MessageEvent e) {
            try {
              // lookup naming provider
              namingService = (NamingSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");

              Iterator it = queues.entrySet().iterator();
              while (it.hasNext()) {
                Map.Entry me = (Map.Entry)it.next();

                ExpiryTask task = (ExpiryTask)me.getValue();
                if (task.getTimeoutId() != -1)
                  try {
                    String name = task.getQueue().getName();
                    FileUtil.validateQueueName(name);

                    QueueDestination qd = new QueueDestination(task.getQueue().getName());
                    namingService.bind(task.getQueue().getName(),qd);
                    namingService.putAlias(task.getQueue().getDestination(),task.getQueue().getName());
                  } catch (Exception ex) {
                  }
              }
            } catch (Exception ex) {
            }
          }
        });
        // add us to the queue lifecycle listeners
        SubsystemManager.getInstance().addSubsystemListener("kernel$mgr", new MessageAdapter() {
          public void onConnect(MessageEvent e) {
            try {
              // Tracks the manager's state to switch the statistics timer on and off.
              queueManager = (AbstractListenerSupport)SubsystemManager.getInstance().getActiveSubsystem("kernel$mgr");
              queueManager.addListener(
                new StateListener() {
                  public void activated() {
                    // If this fires before init reads gatherInterval, the interval is still -1 and
                    // nothing is scheduled. init then subscribes itself when running is already
                    // true.
                    QueueSubsystem.this.running = true;
                    // set timer while running
                    scheduleSubsystemTimers(-1,gatherInterval);
                  }

                  public void deactivated() {
                    // remove timer while stopped
                    scheduleSubsystemTimers(gatherInterval,-1);
                    // This is cleared only after the unsubscribe, which would otherwise be
                    // skipped.
                    QueueSubsystem.this.running = false;
                  }
                }
              );
            } catch (Exception ex) {
            }
          }
        });
      } catch (Exception ex) {
        throw new ServiceException(ex.getMessage());
      }

      // set timer
      gatherInterval = Config.getLong("queues#default#gatherinterval",10000);
      // subscribe as a timer listener
      if (running && (gatherInterval > 0))
        timer.subscribe(gatherInterval,this,true);
    }

    /**
     * Subsystem specific proprietary shutdown.
     *
     * @exception ServiceException if shutdown fails
     */
    protected void shutdown() throws ServiceException {
        if (log.isDebugEnabled()) log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.53"));

      // stop timer
      if (running && (gatherInterval > 0))
        timer.unsubscribe(gatherInterval,this);

      // A queue that fails to stop is logged and the rest still stop. The map is cleared
      // afterwards either way.
      synchronized (queueLock) {
        Iterator it = queues.keySet().iterator();
        while (it.hasNext()) {
          ExpiryTask task = (ExpiryTask)queues.get(it.next());
          // stop the queue
          if (task.getQueue().isRunning()) {
            try {
              stopQueue(task);
            } catch (Exception ex) {
              if (log.isEnabledFor(Priority.WARN))
                log.warn("Exception:"+ex);
            }
          }
        }
        queues.clear();
      }
      queueListeners.clear();
      globalListeners.clear();
      queueRegistry.clear();
      // The service references are dropped, so the subsystem needs init again before use.
      queueFactory = null;
      securityManager = null;
      timer = null;
    }

    /**
     * Creates a new named queue on this server.
     *
     * @param name the name of the queue to create
     * @param pc the principal creating the queue
     * @exception QueueException2 if queue creation fails
     * @exception QueueExistsException if queue exists
     * @exception CacheException if creator of queue is not granted
     */
    public void createQueue(String name, CacheItem pc) throws
      QueueException2, QueueExistsException, CacheException {

        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;

        // The name is qualified first, so the check and the placeholder use the same key.
        if (queueExists(name))
          throw new QueueExistsException("queue '"+name+"' exists!");

        ExpiryTask task = null;

        synchronized (queueLock) {

          // A null client is internal creation and skips the permission check.
          if (pc != null)
            try {
              // check security
              securityManager.grantQueueCreation(pc.getValue());
            }
            catch (CacheException ex) {
              throw ex;
            }

            // queue will be created, add empty queue to the repository
            // so no other creation can happen while queue is not yet in place
            queues.put(name,null);

            // Any failure is rethrown with only its message. getOrCreateQueue has already removed
            // the placeholder.
            try {
              task = getOrCreateQueue(name);
            } catch (Exception ex) {
            	ex.printStackTrace();
              throw new QueueException2(ex.getMessage());
            }

            startQueue(task);
        }
    }

    /**
     * Registers a named queue instance whose creation is managed by the supplied QueueFactory.
     *
     * @param name the name of the queue to register
     * @param qf the queue factory that is used to create the backend queue instance
     * @exception QueueException2 if queue creation or registration fails
     * @exception QueueExistsException if queue exists
     */
    public void registerQueue(String name, QueueFactory qf) throws
      QueueException2, QueueExistsException {

        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;

        ExpiryTask task = null;

        synchronized (queueLock) {

          // Checked inside queueLock. No placeholder is needed, because the task is built and put
          // in one step; if qf throws, nothing is entered.
          if (queueExists(name))
            throw new QueueExistsException("Queue: '"+name+"' already exists!");

            String destination = stripHostSuffix(name);
            task = new ExpiryTask(qf.createQueue(destination));
            // set transient properties
            task.getQueue().setName(name);
            task.getQueue().setDestination(destination);
            queues.put(name,task);

            startQueue(task);
        }
    }

    /**
     * Deletes a named queue from this server that is not in use.
     * Listeners to this queue will be removed.
     *
     * @param name the name of the queue to delete
     * @param empty true if queue has to be empty to be deleted, false otherwise
     * @exception QueueException2 if some error occurs managing this queue instance
     */
    public void deleteQueue(String name, boolean empty) throws
      QueueException2 {

        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;

        boolean notify = false;
        ExpiryTask task = null;
        synchronized (queueLock) {
          try {
            // The lookup creates an unknown name. With empty false the queue is always deleted;
            // with empty true it is deleted only when its size is 0, and otherwise it is left as
            // is without an error.
            task = getOrCreateQueue(name);
          } catch (SwapException ex) {
            // queue was not created
            throw new QueueException2(ex.getMessage());
          }

          // queue will be deleted, remove it first
          if (!empty || (empty && (task.getQueue().getSize() == 0))) {
            if (task.getQueue().isRunning())
              stopQueue(task);
            queues.remove(name);

            notify = true;
          }
        }

        // Listeners are dropped only when the queue was actually removed.
        if (notify) {
          synchronized (listenerLock) {
            queueListeners.remove(name);
          }
        }

        // clear entity if it was already initialized
        name = stripHostSuffix(name);
        queueRegistry.removeChild(name);
        jmxService.removeMBean(name);
    }

    /**
     * Creates a temporary queue for later request/response communication.
     *
     * @return the temporary queues logical name
     * @exception QueueException2 if some error occurs managing this queue
     */
    public String createTemporaryQueue() throws QueueException2 {

        // generateTempName must return an unqualified name that is unique here, since the
        // placeholder put below replaces any entry with that key.
        String name = generateTempName()+'@'+defaultHost;

        ExpiryTask task = null;

        synchronized (queueLock) {
          // queue will be created, add empty queue to the repository
          // so no other creation can happen while queue is not yet in place
          queues.put(name,null);

          try {
            task = getOrCreateQueue(name);
          } catch (Exception ex) {
            // The cause is not kept.
            throw new QueueException2("Unknown exception!");
          }

          // Set before the start, so the queue runs transacted from its first message.
          task.getQueue().setTransacted(true);
          startQueue(task);
        }
        return name;
    }

    /**
     * Forces named queue for deletion on this server independently of it's content.
     *
     * @param name the natural name of the queue to forcefully delete
     * @exception QueueException2 if some error occurs managing this queue instance
     */
    public void forceDeleteQueue(String name) throws
      QueueException2 {

        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;

        ExpiryTask task = null;

        synchronized (queueLock) {

          try {
            task = getOrCreateQueue(name);
          } catch (SwapException ex) {
            // queue was not created
            throw new QueueException2(ex.getMessage());
          }

          // Only a running queue is cleared and stopped. A stopped queue is removed as it is.
          if (task.getQueue().isRunning()) {
            task.getQueue().clear(); // clear messages
            stopQueue(task);
          }
          // queue will be deleted, remove it first
          queues.remove(name);
        }

        synchronized (listenerLock) {
          queueListeners.remove(name);
        }
    }

    /**
     * Forces named queue to clear its messages.
     *
     * @param name the natural name of the queue to forcefully clear
     * @exception QueueException2 if some error occurs managing this queue instance
     */
    public void releaseQueue(String name) throws
      QueueException2 {

        if (name.indexOf('@') == -1)
          name = name+'@'+defaultHost;

        ExpiryTask task = null;

        synchronized (queueLock) {
          try {
            task = getOrCreateQueue(name);
          } catch (SwapException ex) {
            // queue was not created
            throw new QueueException2(ex.getMessage());
          }

          // A stopped queue is left untouched, and an unknown name is created by the lookup but
          // not started.
          if (task.getQueue().isRunning())
            task.getQueue().clear(); // clear messages
        }
    }

    /*****************
     *    ALIASES    *
     *****************/

   /**
    * Defines an alias name for a queue.
    *
    * @param aliasName the queue identifier alias, wildcards possible
    * @param queueName the name of the queue, or null to remove the alias
    * @exception SwapException if the queue to alias is unknown
    */
    public void setQueueAlias(String aliasName, String queueName) throws
      SwapException {
        // This is the same lock resolveAlias takes. A null queue name removes the alias.
        synchronized (queueAliases) {
          if (queueName == null)
            queueAliases.remove(aliasName);
          else {
              // The target must already be listed, and a placeholder counts. An existing mapping
              // for the pattern is replaced.
              if (!queueExists(queueName))
                throw new SwapException("queue '"+queueName+"' is unknown!");
            queueAliases.put(aliasName,queueName);
          }
        }
    }

    /**
     * Resolves the possible given alias to the real queue name.
     *
     * @param aliases the active raw aliases
     * @param name the alias to resolve
     * @return the resolved queue name
     */
    private String resolveAlias(HashMap aliases, String name) {
        String result = name;

        // The first matching pattern wins. HashMap order is unspecified, so overlapping patterns
        // have no fixed winner. With no match the name is returned unchanged.
        WildcardMatcher matcher = new WildcardMatcher();
        synchronized (aliases) {
          Iterator it = aliases.keySet().iterator();
          while (it.hasNext()) {
            String pattern = (String)it.next();
            // check pattern
            if (matcher.matches(name,pattern)) {
              result = (String)aliases.get(pattern);
              break;
            }
          }
        }
        return result;
    }

    /**
     * Returns the logical name of all loaded queues in an unsorted manner, or null if there are no loaded queues.
     *
     * @return all logical queue names
     */
    public String[] getQueueNames() {

        String[] result = null;
        synchronized (queueLock) {
          // Returns null rather than an empty array. The qualified names include placeholders and
          // temporary queues.
          if (queues.size() > 0) {
            result = new String[queues.size()];
            Iterator it = queues.keySet().iterator();
            int i=0;
            while (it.hasNext()) {
              result[i++] = (String)it.next();
            }
          }
        }
        return result;
    }

    /**
     * Called once from init, before any queue is loaded.
     */
    protected abstract QueueFactory createQueueFactory();

    /**
     * Generates a unique temporary queue name.
     *
     * @return a temporary queue name, that has to be valid within the local queue namespace.
     */
    protected abstract String generateTempName();

    /**
     * openSender and openReceiver skip their permission check when this or isLocalQueue is true.
     */
    public abstract boolean isRemoteQueue(String name);

    public abstract boolean isLocalQueue(String name);

}
