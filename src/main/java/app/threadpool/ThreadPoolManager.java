/*
 * Builds one pool for each configured name plus a fallback pool named other, routes each task to
 * the pool the task names, and publishes per-pool statistics as entity properties. init reads the
 * implementation choice, creates the pools and wires gathering to the timer and manager
 * subsystems. Only after that does it start a MonitorThread that calls adjustPool on each pool
 * every 500 ms. handle is the timer callback that copies each pool's idle and running counts into
 * the pool's entity. shutdown stops the monitor, shuts down and removes every pool, and stops
 * gathering.
 */
package app.threadpool;

import I18N.I18NTools;

import config.Config;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jmx.ThreadPoolMBean;

import entity.AbstractListenerSupport;
import entity.Attribute2;
import entity.Entity;
import entity.RootEntityHolder;

import app.events.MessageAdapter;
import app.events.MessageEvent;

import event.TimeoutEvent;
import event.TimeoutListener;

import listener.StateListener;

import subscription.TimerSubscriber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 管理器用于管理配置的多个线程池。
 * 
 * <p>
 * 
 * 线程池的名称由配置项threadpools给出，各线程池的参数使用以threadpools为根的子树配置。
 * 
 * <pre>
 * 默认的线程池名称为 “other”，找不到指定名称的线程池时使用默认线程池。
 * </pre>
 * 
 * <p>
 * 
 * 配置项：
 * 线程池子项<code>threadpools</code>
 * <ul>
 * <li><code>minthreads</code>线程池的最少线程个数，默认为0.</li>
 * <li><code>maxthreads</code>此线程池的最多线程个数，如果为-1则不限制。默认为-1，不限制</li>
 * <li><code>priority</code>线程优先级默认为：NORM_PRIORITY = 5.</li>
 * <li><code>idletimeout</code>此线程池中新增线程的最大闲置时间，超过此时间没有任务则回收
 * 线程。默认为120秒(2分钟)。</li>
 * <li><code>addtionthread</code>以最大线程数为上限一次新增加的线程数。默认值为1。</li>
 * <li><code>queuethreshold</code>没有空闲线程且队列中等待的任务超过此配置值时将新建线程。
 * 默认值为1。</li>
 * </ul>
 * </p>
 */
public class ThreadPoolManager extends ManagedPool implements TimeoutListener {

    static Logger LOG = Logger.getLogger("TP.Sub");

    /**
     * Period in milliseconds of the MonitorThread's adjust loop.
     */
    public static final long MONITOR_INTERVAL = 500;

    /**
     * Timer subsystem; null until the manager subsystem connects.
     */
    TimerSubscriber gatherer;

    AbstractListenerSupport entity;

    /**
     * Maps pool name to pool; getPoolNames, handle and shutdown lock on it.
     */
    HashMap pools;

    /**
     * True only while the manager entity is activated; reschedule does nothing otherwise.
     */
    boolean gatherEnabled;

    /**
     * Gathering period in milliseconds; zero or less disables gathering.
     */
    long gatherInterval;

    MonitorThread monitor = null;

    /**
     * Parent entity with one child per pool, each holding min, max, idling and running properties.
     */
    Entity jmxEntity;

    /**
     * 构造函数
     */
    public ThreadPoolManager() {
        config = null;
        entity = null;

        gatherer = null;
        pools = new HashMap();

        gatherEnabled = false;
        gatherInterval = -1;

        monitor = null;
    }

    public String[] getPoolNames() {
        String[] results = null;
        // Sizing and iterating under the same lock means the array is filled exactly.
        synchronized (pools) {
            results = new String[pools.size()];
            int i = 0;
            for (Iterator it = pools.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                results[i++] = (String) entry.getKey();
            }
        }
        return results;
    }

    public Pool getPool(String name) {
        Pool pool = (Pool) pools.get(name);
        // Unknown names fall back to the other pool that init creates first.
        if (pool == null) {
            return (Pool) pools.get("other");
        }
        return pool;

    }

    public void submit(Task task) {
        Pool pool = getPool(task.getPoolName());
        // Null only when other is also missing, for example after shutdown has cleared the map;
        // the task is then dropped.
        if (pool == null) {
            return;
        }

        pool.submit(task);
    }

    public void handle(TimeoutEvent event) {
        synchronized (pools) {
            for (Iterator it = pools.keySet().iterator(); it.hasNext();) {
                try {
                    String k = (String) it.next();
                    Pool pool = (Pool) pools.get(k);
                    // In both pool classes getActiveCount returns the idle count.
                    int idleCount = pool.getActiveCount();
                    int runningCount = pool.getWorkerCount();

                    //修改MBean的信息，包括线程池的空闲线程数和运行线程数
                    Entity pm = this.jmxEntity.getChild(k);
                    Attribute2 attr = pm.getProperty("idling");
                    // Only changed values are written.
                    if (((Integer) attr.getValue()).intValue() != idleCount) {
                        attr.setValue(new Integer(idleCount));
                    }
                    attr = pm.getProperty("running");
                    if (((Integer) attr.getValue()).intValue() != runningCount) {
                        attr.setValue(new Integer(runningCount));
                    }
                } catch (Exception e) {
                    // A failure on one pool is printed and the loop goes on to the next pool.
                    e.printStackTrace();
                }
            }
        }
    }

    protected void init(Config c) throws ServiceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(I18NTools.getString("com.garridex.synchroflow.synchromq",
                    "LOG.9"));
        }

        config = c;

        jmxEntity = new Entity("thread_pool_entity",
                "线程池");
        RootEntityHolder.getRoot().addChild(jmxEntity);

        // Only concurrent and synchronized are accepted, in any letter case; any other value fails
        // init with a ServiceException before a pool exists.
        String poolimpl = Config.getString("threadpools#impl",
                "concurrent");
        if (poolimpl.equalsIgnoreCase("concurrent")) {
        	System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq",
                    "LOG.90"));
        } else if (poolimpl.equalsIgnoreCase("synchronized")) {
        	System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq",
        			"LOG.901"));
        } else {
            throw new ServiceException(
                    I18NTools.getString("com.garridex.synchroflow.synchromq",
                            "LOG.902")+ poolimpl);
        }

        // Create the "other" thread pool as a catch all
        createPool("other", poolimpl);

        // Get the name of the threadpools
        String[] names = loadPoolNames();
        // Configured pools are created after other; a configured name equal to other replaces the
        // first pool in the map.
        if (names != null && names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                // Create the thread pool
                createPool(names[i], poolimpl);
            }
        }

        // Interval for gathering pool statistics, 10 seconds by default
        // if this value is not greater than 0 then gathering is disabled
        gatherInterval = Config.getLong("queues#default#gatherinterval",
                10000);

        // register this manager to be called by the gatherer
        if (gatherEnabled && gatherInterval > 0) {
            // gatherEnabled is set only by the listener registered below, so on a new manager this
            // branch is skipped and gathering starts from activated instead.
            gatherer.subscribe(gatherInterval, this, true);
        }
        // Once the entity manager runs (after the timer), gather while it is activated
        SubsystemManager.getInstance().addSubsystemListener("kernel$mgr",
                new MessageAdapter() {
                    // Runs when the manager subsystem connects; it fetches the timer and manager
                    // subsystems and listens for activation changes.
                    public void onConnect(MessageEvent evt) {
                        try {
                            gatherer = (TimerSubscriber) SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
                            entity = (AbstractListenerSupport) SubsystemManager.getInstance().getActiveSubsystem("kernel$mgr");
                            entity.addListener(new StateListener() {
                                public void activated() {
                                    // Set before reschedule, which returns at once while gathering
                                    // is disabled.
                                    gatherEnabled = true;
                                    // -1 means there is no old subscription to cancel.
                                    reschedule(-1, gatherInterval);
                                }

                                public void deactivated() {
                                    // Called before the flag is cleared, for the same reason; -1
                                    // means nothing new is subscribed.
                                    reschedule(gatherInterval, -1);
                                    gatherEnabled = false;
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                });

        // Created after every pool exists, because MonitorThread copies the pool map once in its
        // constructor.
        monitor = new MonitorThread(this);
        monitor.start();
    }

    protected void shutdown() throws ServiceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(I18NTools.getString("com.garridex.synchroflow.synchromq",
                    "LOG.91"));
        }

        // Stop the monitor thread
        monitor.shutdown();

        // Clear all resources
        synchronized (pools) {
            // Each pool is shut down before the map is cleared; later submits then find no pool
            // and are dropped.
            for (Iterator it = pools.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                ((Pool) entry.getValue()).shutdown();
            }
            pools.clear();
        }

        // Stop gathering
        if (gatherEnabled && gatherInterval > 0) {
            // Cancels the subscription only while gathering is still enabled.
            gatherer.unsubscribe(gatherInterval, this);
        }

        jmxEntity.clear();
    }

    /**
     * Moves the gathering subscription from one period to another; a period of zero or less skips
     * that step.
     */
    private void reschedule(long oldTimeout, long newTimeout) {
        if (!gatherEnabled) {
            return;
        }

        // Cancel old timer event
        if (oldTimeout > 0) {
            gatherer.unsubscribe(oldTimeout, this);
        }

        // Create a new timer for gathering
        if (newTimeout > 0) {
            gatherer.subscribe(newTimeout, this, true);
        }
    }

    private String[] loadPoolNames() {
        return Config.getStringArray("threadpools");
    }

    /**
     * Reads the pool's settings under threadpools#name#key, using the defaults below, then builds
     * the chosen implementation, registers it and adds its entity.
     */
    private void createPool(String name, String poolimpl) {
        // Read the parameters of this pool
        String tname = "threadpools#" + name + "#minthreads";
        int minThreads = Config.getInt(tname, 0);

        tname = "threadpools#" + name + "#maxthreads";
        // The default -1 reaches the pool unchanged, and both pool classes treat it as no upper
        // limit.
        int maxThreads = Config.getInt(tname, -1);

        tname = "threadpools#" + name + "#priority";
        int priority = Config.getInt(tname, Thread.NORM_PRIORITY);

        tname = "threadpools#" + name + "#idletimeout";
        // Default of 120000 ms, after which an idle extra worker ends.
        long idleTimeout = Config.getLong(tname, 120000);

        tname = "threadpools#" + name + "#queuethreshold";
        int queueThreshold = Config.getInt(tname, 1);

        tname = "threadpools#" + name + "#addtionthread";
        int threadsincrement = Config.getInt(tname, 1);

        //构造线程池
        AbstractPool pool = null;
        // Any value other than concurrent builds a SynchronizedPool; init has already rejected
        // unknown values.
        if (poolimpl.equalsIgnoreCase("concurrent")) {
            pool = new ConcurrentPool(name, minThreads, maxThreads,
                    priority, idleTimeout, queueThreshold, threadsincrement);
        } else {
            pool = new SynchronizedPool(name, minThreads, maxThreads,
                    priority, idleTimeout, queueThreshold, threadsincrement);
        }
        pools.put(name, pool);

        // Entity failures are printed and do not undo the pool's registration.
        try {
            // 为整个线程池创建MBean
            Entity pm = new Entity(name);
            jmxEntity.addChild(pm);

            //定义最小值类型
            Attribute2 attr = new Attribute2("min");
            pm.addProperty(attr.getName(), attr);
            attr.setType(Integer.class);
            attr.setDescription("最小值");
            attr.setValue(new Integer(minThreads));

            //定义最大值类型
            attr = new Attribute2("max");
            pm.addProperty(attr.getName(), attr);
            attr.setType(Integer.class);
            attr.setDescription("最大值");
            attr.setValue(new Integer(maxThreads));

            //定义空闲线程数类型
            attr = new Attribute2("idling");
            pm.addProperty(attr.getName(), attr);
            attr.setType(Integer.class);
            attr.setDescription("空闲线程数");
            // idling and running start at 0, and handle keeps them current.
            attr.setValue(new Integer(0));

            //定义运行线程数类型
            attr = new Attribute2("running");
            pm.addProperty(attr.getName(), attr);
            attr.setType(Integer.class);
            attr.setDescription("运行线程数");
            attr.setValue(new Integer(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ThreadPoolMBean(name, minThreads, maxThreads);
    }

    /**
     * 定义了监视线程使用的类
     * 
     */
    private static class MonitorThread extends Thread {
        /**
         * Set by shutdown; run checks it both before and after each wait.
         */
        boolean stopped;

        /**
         * Snapshot of the pools taken when the thread is built; pools added to the map later are
         * not adjusted.
         */
        AbstractPool[] pools;

        private final ThreadPoolManager manager;

        MonitorThread(ThreadPoolManager manager) {
            this.manager = manager;
            stopped = false;

            pools = new AbstractPool[manager.pools.size()];
            Iterator it = manager.pools.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                pools[i++] = (AbstractPool) entry.getValue();
            }
        }

        void shutdown() {
            stopped = true;
            // notify needs the monitor held; it ends the current wait early so run exits promptly.
            synchronized (this) {
                this.notify();
            }
        }

        public void run() {
            while (!stopped) {
                // Adjust every 500ms
                synchronized (this) {
                    try {
                        // Waits up to 500 ms, or until shutdown notifies.
                        wait(ThreadPoolManager.MONITOR_INTERVAL);
                    } catch (Exception exp) {
                    }
                }

                // Stop if shut down
                if (stopped) {
                    // Checked again so that a shutdown during the wait skips the last adjust
                    // round.
                    break;
                }

                // let each pool adjust its number of worker threads
                for (int i = 0; i < pools.length; i++) {
                    pools[i].adjustPool();
                }
            }
        }
    }
}
