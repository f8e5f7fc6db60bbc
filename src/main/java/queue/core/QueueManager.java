/*
 * Builds queues for a message store. The constructor looks up the thread pool, timer and JMX
 * subsystems once. createQueue combines them with settings read from Config to assemble a
 * DefaultQueue with its own MessageCache. For queues that are not temporary it also adds an Entity
 * describing the queue under the shared destinations entity and registers a QueueMBean. Settings
 * use keys of the form queues#queuedef#<name>#<setting>, falling back to queues#default#... or to
 * built-in defaults.
 */
package queue.core;

import app.threadpool.ManagedPool;

import app.threadpool.Pool;

import entity.Attribute2;

import entity.Entity;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jmx.JMXService;
import com.garridex.synchroflow.synchromq.jmx.QueueMBean;

import app.queue.AbstractQueue;
import app.queue.DefaultQueue;
import app.queue.QueueException2;

import subscription.TimerSubscriber;

import flow.store.MessageCache;
import flow.store.MessageSwap;

import app.throttle.AdaptiveThrottle;

import macaddress.FileUtil;

import config.Config;

public class QueueManager implements QueueFactory {

    ManagedPool threadPoolManager;
    Pool    queueTimeoutPool;
    Pool    clientConsumerPool;
    TimerSubscriber  timer;
    JMXService       jmxService;
    MessageSwap      store;
    Entity           destinations;

    // cached class objects
    static Class integerClass;
    static Class stringClass;
    static Class longClass;

    /**
     * The kernel$threadpool subsystem must be fetched before its two named pools can be taken from
     * it. Every queue this manager builds uses the same store and destinations.
     */
    public QueueManager(MessageSwap store, 
        Entity destinations) {
        this.store = store;

        threadPoolManager = (ManagedPool) SubsystemManager.getInstance().
			getActiveSubsystem("kernel$threadpool");
        timer = (TimerSubscriber) SubsystemManager.getInstance().
			getActiveSubsystem("kernel$timer");
        queueTimeoutPool  = threadPoolManager.getPool("QueueTimeoutPOOL");
        clientConsumerPool  = threadPoolManager.getPool("ClientConsumerPOOL");
        jmxService = (JMXService) SubsystemManager.getInstance().
			getActiveSubsystem("kernel$jmx");

        this.destinations = destinations;
    }

    /**
     * Each call builds a new queue. A repeated name that is not temporary calls addChild and
     * addMBean again.
     */
    public AbstractQueue createQueue(String queueName)
        throws QueueException2 {

        // two tier cachesize option
        // if an individual cachessize is not set, use the default size
        int defaultSize = 
            Config.getInt("queues#default#cachesize", 500);
        // Example: for "orders" with neither key set, cachesize is 500. Setting
        // queues#queuedef#orders#cachesize to 100 overrides any default.
        int cachesize =
            Config.getInt("queues#queuedef#" + queueName + "#cachesize", defaultSize);

        MessageCache cache = new MessageCache(cachesize, store);

        // The default is 2 * 60 * 1000 = 120000 ms, which is two minutes.
        long cleanupInterval =
            Config.getLong("queues#queuedef#" + queueName + "#cleanupinterval", 
                           2 * 60 * 1000);

        DefaultQueue queue = new DefaultQueue(cache, 
                                              store, 
                                              cleanupInterval, 
                                              timer,
                                              queueTimeoutPool,
                                              clientConsumerPool);

        // get the maxmessages setting
        int maxmessages =
            Config.getInt("queues#queuedef#" + queueName + "#maxmessages", -1);
        // maxmessages, which is -1 when unset, is passed to setPriority as read.
        queue.setPriority(maxmessages);

        // get the mode setting
        String qmode = Config.getString(
            "queues#queuedef#" + queueName + "#mode", "no_change");
        
        queue.setDeliveryMode(FileUtil.parseMode(qmode));
        
        // flow control start size, per queue or default
        int defaultFlowControlStartSize = 
            Config.getInt("queues#default#flowcontrolstartsize", 400);

        int flowcontrolstartsize =
            Config.getInt("queues#queuedef#" + queueName
                          + "#flowcontrolstartsize", defaultFlowControlStartSize);
        // A negative start size leaves the queue without an AdaptiveThrottle listener, while 0 or
        // more installs one. Example: the default of 400 installs a throttle starting at 400.
        if (flowcontrolstartsize >= 0) {
            AdaptiveThrottle flow =
                new AdaptiveThrottle(flowcontrolstartsize);
            queue.setListener(flow);
        }

        // add the queue to the options entity
        if (!queueName.startsWith("temporaryq$")) {
            // adds the queue to the options registry
            Entity qentity = new Entity(queueName, queueName);
            // The entity is attached before its attributes are filled, so if a later step throws,
            // the registry keeps a child with only some of its attributes.
            destinations.addChild(qentity);

            try {
                Attribute2 attr;
                // cache size
                attr = new Attribute2("cache_size");
                qentity.addProperty(attr.getName(), attr);
                // The cache is filled inside the conditional, so only the first use of each type
                // calls loadClass.
                attr.setType((integerClass == null) ?
                                (integerClass = loadClass("java.lang.Integer")) : 
                                integerClass);
                attr.setDescription("队列缓冲大小");
                // The default is fixed at 500, while the value is the configured cachesize.
                attr.setDefaultValue(new Integer(500));
                attr.setValue(new Integer(cachesize));

                // max messages
                attr = new Attribute2("max_message_count");
                qentity.addProperty(attr.getName(), attr);
                attr.setType((integerClass == null) ?
                                (integerClass = loadClass("java.lang.Integer")) : 
                                integerClass);
                attr.setDescription("队列最大消息数");
                attr.setDefaultValue(new Integer(-1));
                attr.setValue(new Integer(maxmessages));

                // queue mode
                attr = new Attribute2("queue_mode");
                qentity.addProperty(attr.getName(), attr);
                attr.setType((stringClass == null) ?
                                (stringClass = loadClass("java.lang.String")) : 
                                stringClass);
                attr.setDescription("队列模式");
                attr.setDefaultValue("no_change");
                attr.setValue(qmode);

                // current count
                attr = new Attribute2("current_message_count");
                // Both counters start at 0. This method gives the queue no reference to these
                // attributes.
                qentity.addProperty(attr.getName(), attr);
                attr.setType((integerClass == null) ?
                                (integerClass = loadClass("java.lang.Integer")) :
                                integerClass);
                attr.setDescription("当前队列消息数");
                attr.setDefaultValue(new Integer(0));
                attr.setValue(new Integer(0));

                // total messages processed
                attr = new Attribute2("total_message_count");
                qentity.addProperty(attr.getName(), attr);
                attr.setType((longClass == null) ?
                                (longClass = loadClass("java.lang.Long")) : 
                                longClass);
                attr.setDescription("队列已收到的总消息数");
                attr.setDefaultValue(new Long(0));
                attr.setValue(new Long(0));

            }
            catch (Exception ex) {
                // Exceptions are printed and creation goes on, so the MBean and queue are still
                // produced. A NoClassDefFoundError from loadClass is not an Exception and passes
                // through.
                ex.printStackTrace();
            }

            // create the jmx bean and register
            QueueMBean qbean = new QueueMBean(queueName,
                                              cachesize,
                                              maxmessages,
                                              qmode);
			jmxService.addMBean(queueName, qbean, 2);
        }

        return queue;
    }

    /**
     * A missing class becomes NoClassDefFoundError, which the catch in createQueue does not
     * intercept.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }     

}
