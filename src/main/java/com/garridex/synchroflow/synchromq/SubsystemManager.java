/*
 * Owns the lifecycle of a fixed, ordered set of kernel subsystems and of the extension subsystems
 * listed under "extension" in the loaded configuration. initFromPath or loadConfig must run before
 * start or reinitialize. Those two methods initialize the Router, create and start each kernel
 * subsystem in kernelSubsystems order, and then load the extension classes by reflection. They
 * also publish host, OS, JVM, server name and start time as attributes of an entity under the root
 * entity. Each start or stop notifies per-subsystem and global listeners. shutdown stops
 * extensions, then kernel subsystems in reverse order, and clears all state; restart and reload
 * chain shutdown with a fresh start.
 */
package com.garridex.synchroflow.synchromq;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.jmx.JMXService;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;
import com.garridex.synchroflow.synchromq.net.NetSubsystem;
import config.Config;
import entity.Attribute2;
import entity.Entity;
import entity.ManagerSubsystem;
import entity.RootEntityHolder;
import app.events.MessageEvent;
import app.events.MessageListener2;
import app.events.SizeEvent;
import app.events.SizeListener;
import app.queue.SwapQueue;
import router.Router;
import routing.RoutingSubsystem;
import service.Subsystem;
import app.cache.SecuritySubsystem;
import app.threadpool.ThreadPoolManager;
import subscription.TimerSubscriber;
import topic.TopicSubsystem;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 系统管理器
 * <p>Title: synchroflow</p>
 */

public class SubsystemManager implements SizeListener {
	static Logger log = Logger
			.getLogger(SubsystemManager.class);

	/**
	 * Loaded by initFromPath or loadConfig. It is read by getExtensionNames and passed to each
	 * subsystem's start, so it must be set before start() or reinitialize().
	 */
	Config configuration;
	/**
	 * Set to the kernelSubsystems array by start and reinitialize; its order is the start order
	 * and, reversed, the stop order.
	 */
	String[] subsystemNames = null;
	/**
	 * Maps a subsystem name to its AbstractSubscriber, with kernel names first reserved with null
	 * values. It is rebuilt as a new synchronized map on each start and emptied by shutdown.
	 */
	Map subsystems = null;
	/**
	 * Maps a subsystem name to a HashSet of MessageListener2, or to null once its last listener is
	 * removed; guarded by listenerLock.
	 */
	HashMap subsystemListeners = new HashMap();
	HashSet globalListeners = new HashSet();
	/**
	 * Held around every lookup in subsystems here and for the whole of the bulk start and stop
	 * loops, so lookups wait while those loops run.
	 */
	final Object subsystemLock = new Object();
	final Object listenerLock = new Object();
	/**
	 * True only while subsystems are being created in start or reinitialize.
	 */
	boolean initializing = false;
	/**
	 * True for the whole of restart and reload, including their pauses.
	 */
	boolean stopping = false;
	/**
	 * Set by shutdown and cleared at the end of start and reinitialize. The shutdown hook calls
	 * shutdown only while this is false, so a JVM exit after an explicit shutdown does not stop
	 * the subsystems a second time.
	 */
	boolean stopped;
	/**
	 * Set by reinitialize; nothing here resets it.
	 */
	boolean reinitialized = false;
	/**
	 * When false, reinitialize keeps the existing Router instead of calling Router.init again;
	 * start ignores this flag.
	 */
	boolean initRouting = true;
	/**
	 * 配置文件路径
	 */
	public String configPath = null;
	/**
	 * One hook thread per manager. It is registered at the end of start and reinitialize, and must
	 * be removed before either runs again, because Runtime.addShutdownHook rejects a thread that
	 * is already registered.
	 */
	private ShutdownHook shutdownHook;

	private static SubsystemManager instance = null;
	private String hostName;
	private String serverName;
	private String startTime;
	private String osInfo;
	private String javaVersion;
	// 系统版本
	private String version = "4.0";
	Router router;

	private String rmiConfig = "dbrmi.xml";

	protected SubsystemManager() {
		extensionClasses = new HashMap();
		shutdownHook = new ShutdownHook(this);
	}

	/**
	 * Created lazily on the first call; later calls return the same manager.
	 */
	public static SubsystemManager getInstance() {
		if (instance == null)
			instance = new SubsystemManager();
		return instance;
	}

	/**
	 * Kernel names in start order: kernel$jmx starts first and kernel$jms last, and
	 * stopAllSubsystems walks this list backwards. Each name needs a matching branch in
	 * createSubsystems.
	 */
	private final static String[] kernelSubsystems = {
			"kernel$jmx",
			"kernel$security",
			"kernel$threadpool",
			"kernel$timer",
			"kernel$network", "kernel$queue",
			"kernel$topic", "kernel$mgr",
			"kernel$routing",
			"kernel$naming",
			"kernel$jms" };

	/**
	 * Static, yet replaced by a new empty map each time the constructor runs; getExtensionClass
	 * consults it before the configuration.
	 */
	private static HashMap extensionClasses;

	/**
	 * Listeners hear the start-initiated event before sub.start runs. If start throws, the state
	 * is left unchanged and no started event fires, so the caller decides whether to mark the
	 * subsystem -1.
	 */
	private void startSubsystem(AbstractSubscriber sub, Config cfg)
			throws ServiceException {
		fireSubsystemEvent(sub.getName(), "subsystemStartInitiated",
				new MessageEvent(this, sub.getName()));
		sub.start(cfg);
		sub.setState(0);
		fireSubsystemEvent(sub.getName(), "subsystemStarted", new MessageEvent(
				this, sub.getName()));
	}

	/**
	 * Works like startSubsystem: state 1 is set and the stopped event fires only when sub.stop
	 * returns normally.
	 */
	private void stopSubsystem(AbstractSubscriber sub) throws ServiceException {
		fireSubsystemEvent(sub.getName(), "subsystemStopInitiated",
				new MessageEvent(this, sub.getName()));
		sub.stop();
		sub.setState(1);
		fireSubsystemEvent(sub.getName(), "subsystemStopped", new MessageEvent(
				this, sub.getName()));
	}

	/**
	 * Matches each kernel name case-insensitively to its concrete subsystem and starts it through
	 * registerSubsystem. A name without a branch leaves sb null, so registerSubsystem skips it and
	 * the null placeholder from reserveSubsystems stays in the map.
	 */
	private void createSubsystems() {
		AbstractSubscriber sb = null;
		for (int i = 0; i < subsystemNames.length; i++) {
			String name = subsystemNames[i];
			sb = null;
			if (name
					.equalsIgnoreCase("kernel$security")) {
				sb = new SecuritySubsystem();
			} else if (name
					.equalsIgnoreCase("kernel$threadpool")) {
				sb = new ThreadPoolManager();
			} else if (name
					.equalsIgnoreCase("kernel$timer")) {
				sb = new TimerSubscriber();
			}else if (name
					.equalsIgnoreCase("kernel$queue")) {
				sb = new SwapQueue();
			} else if (name
					.equalsIgnoreCase("kernel$topic")) {
				sb =  new TopicSubsystem();
			} else if (name
					.equalsIgnoreCase("kernel$network")) {
				sb = new NetSubsystem();
			} else if (name
					.equalsIgnoreCase("kernel$jms")) {
				sb = new Subsystem();
			} else if (name
					.equalsIgnoreCase("kernel$naming")) {
				sb =new NamingSubsystem();
			} else if (name
					.equalsIgnoreCase("kernel$mgr")) {
				sb = new ManagerSubsystem();
			} else if (name.equalsIgnoreCase("kernel$routing")) {
				sb = new RoutingSubsystem();
			} else if (name.equalsIgnoreCase("kernel$jmx")) {
				sb = new JMXService();
			} 
			registerSubsystem(sb, name);
		}
	}

	/**
	 * Stop all kernel subsystems in reverse order
	 */
	private void stopAllSubsystems() {
		synchronized (subsystemLock) {
			// Reverse walk over the kernel list, so kernel$jms stops first and kernel$jmx last.
			for (int i = subsystemNames.length - 1; i >= 0; i--) {
				String name = subsystemNames[i];
				AbstractSubscriber sub = (AbstractSubscriber) subsystems.get(name);
				// Only subsystems in state 0 are stopped. A failed stop marks the subsystem -1,
				// and the start time is reset to -1 either way, so one failure does not halt the
				// remaining stops.
				if (sub.getState() == 0) {
					try {
						stopSubsystem(sub);
					} catch (ServiceException ex) {
						sub.setState(-1);
					}
					sub.setStartTime(-1);
				}
			}
		}
	}

	/**
	 * Reserve entries for all kernel subsystems
	 */
	private void reserveSubsystems() {
		// Puts every kernel name into the map with a null value before any is created.
		// hasSubsystem therefore reports these names, and createSubsystem rejects an extension
		// that uses a kernel name.
		for (int i = 0; i < subsystemNames.length; i++) {
			subsystems.put(subsystemNames[i], null);
		}
	}

	/**
	 * Instantiates an extension class through its no-argument constructor. It throws on a name
	 * already present, such as a reserved kernel name or a repeated extension name, and also when
	 * the class cannot be loaded, instantiated or cast.
	 */
	private void createSubsystem(String name, String subsystem)
			throws Exception {
		AbstractSubscriber sb = null;

		if (subsystems.containsKey(name)) {
			throw new Exception(name + " has been created!");
		}

		try {
			sb = (AbstractSubscriber) Class.forName(subsystem).newInstance();
		} catch (Exception e) {
			throw new Exception(name + " failure: " + e.toString());
		}

		sb.setName(name);
		// Started before being stored, so a start failure leaves the name absent from subsystems.
		startSubsystem(sb, configuration);
		sb.setSizeListener(this);
		sb.setStartTime(System.currentTimeMillis());
		subsystems.put(name, sb);
		sb = null;
	}

	public boolean isInitializing() {
		return initializing;
	}

	public boolean isStopping() {
		return stopping;
	}

	/**
	 * Start synchroFlow Server;
	 */
	void start() {

		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.1"));
		}
		System.out.println(
				"synchroMQ "
				+ version 
				+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.108"));

		System.out.println("");
		System.out.println(
				"synchroMQ "
					+ version 
					+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.109"));
		// Resolves the local address and then looks up its host name; an UnknownHostException
		// falls back to "localhost".
		try {
			hostName = InetAddress
					.getByName(InetAddress.getLocalHost().getHostAddress())
					.getHostName();
		} catch (UnknownHostException ex) {
			hostName = "localhost";
		}
		// The routing#servername property wins; without it the server name is the host name.
		serverName = Config.getProperty("routing#servername",
				hostName);
		startTime = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA).format(new Date());
		osInfo = System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch");
		javaVersion = System.getProperty("java.version");
		// Plain string comparison: "1.3.1" compares below "1.4", so the process exits with -2,
		// while "1.5.0" compares above and startup continues.
		if (javaVersion.compareTo("1.4") <= 0) {
			System.out
					.println("This System can only be run in JRE 1.5 or higher version");
			System.exit(-2);
		}

		System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.11") + hostName);

		System.out.println(
				I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.110")
				+ osInfo);
		System.out.println("Java"
				+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.111") + javaVersion);
		System.out.println(
				"Server"
					+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.112") + startTime);

		// The Router is initialized before any subsystem is created, so getRouter already returns
		// it while the subsystems start.
		initializing = true;
		// initialize the router
		Router.init();
		router = Router.getInstance();
		subsystemNames = getKernelSubsystems();
		// A fresh map each time, so a restart never sees instances left by an earlier run.
		subsystems = Collections.synchronizedMap(new HashMap());
		reserveSubsystems();
		createSubsystems();
		// Extensions are created only after all kernel subsystems have started; any failure prints
		// its message and exits with -1.
		String[] extensionNames = this.getExtensionNames();
		if (extensionNames != null && extensionNames.length > 0) {
			for (int i = 0; i < extensionNames.length; i++) {
				try {
					createSubsystem(extensionNames[i],
							getExtensionClass(extensionNames[i]));
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
					System.exit(-1);
				}
			}
		}
		initializing = false;

		// Added under the shared root entity. shutdown clears the root, so each start adds a new
		// environment entity.
		Entity root = new Entity("server_enviroment_entity",
				I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.12"));
		RootEntityHolder.getRoot().addChild(root);

		// stringClass is resolved once and then reused. An exception here is printed and skips the
		// remaining attributes, but startup continues. A NoClassDefFoundError from loadClass is an
		// Error and passes through this catch.
		try {
			Attribute2 attr = new Attribute2("host");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.120"));
			attr.setValue(hostName);
			attr = new Attribute2("os");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.121"));
			attr.setValue(osInfo);
			attr = new Attribute2("jvm");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription("Java"
					+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.122"));
			attr.setValue(javaVersion);
			attr = new Attribute2("server_name");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.123"));
			attr.setValue(serverName);
			attr = new Attribute2("start_time");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.124"));
			attr.setValue(startTime);
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		System.out
				.println("synchroMQ " +
						version + 
						I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.113"));

		stopped = false;
		// Registered last, so a JVM exit during startup does not run shutdown on a half-built
		// manager.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.11"));
		}
	}

	/**
	 * Restart this server
	 */
	public void restart() {

		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.12"));
		}
		// stopping stays true across the pauses, the shutdown and the new start.
		this.stopping = true;
		try {
			java.lang.Thread.sleep(10000);
		} catch (Exception ex) {
		}
		// Captured before shutdown clears the map, so startJmx can hand the same MBeanServer to
		// the new JMX subsystem.
		JMXService jmx = (JMXService) getActiveSubsystem("kernel$jmx");
		shutdown();
		// Removed before start() registers it again, because the same thread cannot be added
		// twice.
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
		System.gc();
		try {
			java.lang.Thread.sleep(5000);
		} catch (Exception ex) {
		}
		start();
		startJmx(jmx);
		this.stopping = false;
	}

	/**
	 * Starts the new JMXService on the MBeanServer that the one before it was given, if it was.
	 */
	private void startJmx(JMXService before) {
		// If the old instance was not running or had no MBeanServer, the new one stays as start()
		// left it.
		if (before != null && before.getServer() != null) {
			((JMXService) getActiveSubsystem("kernel$jmx")).start(before.getServer());
		}
	}

	/**
	 * Shutdown synchroMQ Server soon!
	 */
	public void shutdownSoon() {
		// Shuts down after a one-second pause and unregisters the hook; the server is not started
		// again.
		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.13"));
		}
		try {
			java.lang.Thread.sleep(1000);
		} catch (Exception ex) {
		}
		shutdown();
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
	}

	/**
	 * 获取状态符合的子系统列表
	 * 
	 * @param state
	 *            subsystem state
	 * @return names of the matching subsystems, or null if there are none
	 */
	public final String[] getSubsystemNames(int state) {
		// Callers must handle null rather than an empty array when no subsystem is in the
		// requested state. For example, asking for state 1 right after a clean start returns null.
		Vector tmp = new Vector();

		synchronized (subsystemLock) {
			for (Iterator it = subsystems.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				AbstractSubscriber sub = (AbstractSubscriber) subsystems.get(name);
				int status = sub.getState();
				if (status == state) {
					tmp.addElement(name);
				}
			}
		}
		if (tmp.size() == 0) {
			return null;
		}

		String[] names = new String[tmp.size()];
		names = (String[]) tmp.toArray(names);
		tmp.clear();
		tmp = null;
		return names;
	}

	/**
	 * 获取运行中的子系统实例
	 * 
	 * @param sn
	 *            String
	 * @return AbstractSubscriber
	 */
	public final AbstractSubscriber getActiveSubsystem(String sn) {
		AbstractSubscriber sub = null;

		synchronized (subsystemLock) {
			sub = (AbstractSubscriber) subsystems.get(sn);
		}

		// Returns the instance only in state 0; a stopped (1), failed (-1) or unknown subsystem
		// gives null.
		if (sub == null || sub.getState() != 0) {
			return null;
		}
		return sub;
	}

	/**
	 * 根据子系统名称获取子系统的当前状态
	 * 
	 * @param sn
	 *            String
	 * @return int
	 * 
	 */
	public final int getSubsystemState(String sn) throws ServiceException {
		AbstractSubscriber sub = null;
		int ret = -1;
		synchronized (subsystemLock) {
			sub = (AbstractSubscriber) subsystems.get(sn);
		}
		// Unknown names throw, unlike in getActiveSubsystem, which returns null. A name that is
		// reserved but never created also throws, because its value is null.
		if (sub == null) {
			throw new ServiceException(sn + " is not defined!");
		}
		ret = sub.getState();
		return ret;
	}

	/**
	 * 如果定义了subsystem，则返回true；否则返回false。无论subsystem的状态为何，都认为该subsystem存在
	 * 
	 * @param sn
	 *            String
	 * @return boolean
	 */
	public final boolean hasSubsystem(String sn) {
		boolean has = false;
		synchronized (subsystemLock) {
			// Uses containsKey, so a name reserved with a null value counts as defined.
			has = subsystems.containsKey(sn);
		}
		return has;
	}

	/**
	 * start subsystem sn
	 * 
	 * @param sn
	 *            String
	 */
	public final void startSubsystemByName(String sn) throws ServiceException {
		AbstractSubscriber sub = null;
		synchronized (subsystemLock) {
			sub = (AbstractSubscriber) subsystems.get(sn);
		}
		if (sub == null) {
			throw new ServiceException("Subsystem " + sn + " is not defined!");
		}
		// A subsystem that is already running (0) or marked failed (-1) returns quietly, so once
		// it is -1 this method never restarts it.
		if (sub.getState() == 0) {
			return;
		}
		if (sub.getState() == -1) {
			return;
		}
		try {
			startSubsystem(sub, configuration);
		} catch (Exception ex) {
			// A failed start is marked -1 and rethrown with only the original message.
			sub.setState(-1);
			throw new ServiceException(ex.getMessage());
		}
		sub.setStartTime(System.currentTimeMillis());
	}

	/**
	 * Start all stopped extension subsystems
	 */
	public final void startStoppedSubsystems() {
		synchronized (subsystemLock) {
			// Restarts only extension subsystems in state 1; kernel and failed ones are left
			// alone, and one failure does not stop the loop.
			String[] extensionNames = this.getExtensionNames();
			for (int i = 0; extensionNames != null && i < extensionNames.length; i++) {
				String name = extensionNames[i];
				AbstractSubscriber sub = (AbstractSubscriber) subsystems.get(name);
				if (sub == null) {
					continue;
				}
				if (sub.getState() != 1) {
					continue;
				}
				try {
					startSubsystem(sub, configuration);
				} catch (Exception ex) {
					sub.setState(-1);
				}
				sub.setStartTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * stop subsystem name
	 * 
	 * @param sn
	 *            String
	 */
	public final void stopSubsystemByName(String sn) throws ServiceException {
		AbstractSubscriber sub = null;
		synchronized (subsystemLock) {
			sub = (AbstractSubscriber) subsystems.get(sn);
		}
		if (sub == null) {
			throw new ServiceException("Subsystem " + sn + " is not defined!");
		}
		// A subsystem that is already stopped (1) or failed (-1) returns quietly.
		if (sub.getState() == 1) {
			return;
		}
		if (sub.getState() == -1) {
			return;
		}
		try {
			stopSubsystem(sub);
		} catch (ServiceException ex) {
			// The original ServiceException is rethrown after the subsystem is marked -1; the
			// start time is reset only on success.
			sub.setState(-1);
			throw ex;
		}
		sub.setStartTime(-1);
	}

	/**
	 * stop all subsystems except kernel subsystems
	 */
	public final void stopSubsystems() {
		// Covers extensions only, and returns at once when the configuration lists none.
		String[] extensionNames = this.getExtensionNames();
		if (extensionNames == null) {
			return;
		}
		synchronized (subsystemLock) {
			for (int i = 0; i < extensionNames.length; i++) {
				AbstractSubscriber sub = (AbstractSubscriber) subsystems.get(extensionNames[i]);
				if (sub.getState() == 0) {
					try {
						stopSubsystem(sub);
					} catch (ServiceException ex) {
						sub.setState(-1);
					}
					sub.setStartTime(-1);
				}
			}
		}
	}

	/**
	 * shutdown synchroMQ Server
	 */
	public final void shutdown() {

		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.14"));
		}
		System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.114") + " ...");
		// Extensions stop first, then kernel subsystems in reverse start order. Listeners are
		// cleared only afterwards, so they still receive the stop events.
		stopSubsystems();
		stopAllSubsystems();

		subsystemListeners.clear();
		globalListeners.clear();
		// Instances are dropped, so lookups find nothing until start or reinitialize rebuilds the
		// map. clearRoot removes the environment entity added at start.
		subsystems.clear();
		RootEntityHolder.clearRoot();

		this.stopped = true;
		System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.115"));

		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.15"));
		}
	}

	/**
	 * Get kernel subsystems
	 * 
	 * @return kernel subsystems
	 */
	public String[] getKernelSubsystems() {
		// Returns the static array itself, not a copy, so changing its elements changes the start
		// and stop order.
		return kernelSubsystems;
	}

	/**
	 * Get extension names
	 * 
	 * @return extension names
	 */
	public String[] getExtensionNames() {
		// Reads the names under "extension" from the loaded configuration, which must be set
		// first.
		return this.configuration.getNames("extension");
	}

	/**
	 * Get extension class
	 * 
	 * @param name
	 *            String
	 * @throws ServiceException
	 * @return String
	 */
	protected String getExtensionClass(String name) throws ServiceException {
		// An entry in extensionClasses takes precedence. Otherwise the class comes from the
		// property extension#<name>#class, read through the static Config.getProperty; for
		// example, name bridge reads extension#bridge#class.
		String className = (String) extensionClasses.get(name);
		if (className != null) {
			return className;
		}
		String key = "extension#" + name + "#class";
		className = Config.getProperty(key, null);
		if (className == null) {
			throw new ServiceException("The subsystem of " + name
					+ " has no corresponding class defined!");
		}
		return className;
	}

	void initFromPath(String path) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.16") + path);
		}
		// Keeps the path in configPath and replaces any earlier configuration.
		this.configPath = path;
		configuration = new Config();
		configuration.loadFile(path);
	}

	void loadConfig(InputStream in) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.16"));
		}
		// An empty configPath marks a configuration loaded from a stream rather than from a file.
		this.configPath = "";
		configuration = new Config();
		configuration.loadStream(in);
	}

	/**
	 * Update the start time of the source subsystem according to the size event
	 * 
	 * @param event
	 *            SizeEvent
	 */
	public void sizeChanged(SizeEvent event) {
		// The event source must be an AbstractSubscriber. Limit 0 stamps the current time, -1 and
		// 1 reset the start time to -1, and other values change nothing.
		AbstractSubscriber sub = (AbstractSubscriber) event.getSource();
		switch (event.getLimit()) {
		case -1:
			sub.setStartTime(-1);
			break;
		case 0:
			sub.setStartTime(System.currentTimeMillis());
			break;
		case 1:
			sub.setStartTime(-1);
			break;
		default:
			break;
		}
	}

	public final void addSubsystemListener(String subsystem,
			MessageListener2 listener) throws ServiceException {
		// hasSubsystem also accepts reserved names with null values, and the HashSet ignores a
		// second add of the same listener.
		if (!this.hasSubsystem(subsystem)) {
			throw new ServiceException("subsystem '" + subsystem
					+ "' is not defined!");
		}
		synchronized (listenerLock) {
			HashSet set = (HashSet) subsystemListeners.get(subsystem);
			if (set == null) {
				set = new HashSet();
				subsystemListeners.put(subsystem, set);
			}
			set.add(listener);
		}
	}

	public final void addGlobalListener(MessageListener2 listener) {
		synchronized (listenerLock) {
			globalListeners.add(listener);
		}
	}

	public final void removeSubsystemListener(String subsystem,
			MessageListener2 listener) throws ServiceException {
		if (!hasSubsystem(subsystem)) {
			throw new ServiceException("subsystem '" + subsystem
					+ "' is not defined!");
		}
		synchronized (listenerLock) {
			HashSet set = (HashSet) subsystemListeners.get(subsystem);
			if (set != null) {
				set.remove(listener);
				if (set.isEmpty()) {
					// An emptied set is replaced by null. fireSubsystemEvent treats null as having
					// no listeners, and addSubsystemListener creates a new set.
					subsystemListeners.put(subsystem, null);
				}
			}
		}
	}

	public final void removeGlobalListener(MessageListener2 listener) {
		synchronized (listenerLock) {
			globalListeners.remove(listener);
		}
	}

	private void fireSubsystemEvent(String subsystem, String eventName,
			MessageEvent evt) {
		MessageListener2[] subsystemArray = null;
		// Copies the subsystem's listeners under listenerLock and calls them outside it, so a
		// listener may add or remove listeners during dispatch.
		synchronized (listenerLock) {
			HashSet set = (HashSet) subsystemListeners.get(subsystem);
			if (set != null) {
				subsystemArray = (MessageListener2[]) set
						.toArray(new MessageListener2[set.size()]);
			}
		}
		if (subsystemArray != null) {
			for (int i = 0; i < subsystemArray.length; i++) {
				MessageListener2 listener = subsystemArray[i];
				// Start-initiated calls onMessage, started calls onConnect, stop-initiated calls
				// onDisconnect and stopped calls onError; other names call nothing. A runtime
				// exception from a listener is not caught and propagates into the start or stop
				// that fired the event.
				if (eventName.equals("subsystemStartInitiated")) {
					listener.onMessage(evt);
				} else if (eventName.equals("subsystemStarted")) {
					listener.onConnect(evt);
				} else if (eventName.equals("subsystemStopInitiated")) {
					listener.onDisconnect(evt);
				} else if (eventName.equals("subsystemStopped")) {
					listener.onError(evt);
				}
			}
		}
		MessageListener2[] globalArray = null;
		// Global listeners are notified after the subsystem's own listeners, with the same
		// mapping.
		globalArray = (MessageListener2[]) globalListeners
				.toArray(new MessageListener2[globalListeners
						.size()]);
		if (globalArray != null) {
			for (int i = 0; i < globalArray.length; i++) {
				MessageListener2 listener = globalArray[i];
				if (eventName.equals("subsystemStartInitiated")) {
					listener.onMessage(evt);
				} else if (eventName.equals("subsystemStarted")) {
					listener.onConnect(evt);
				} else if (eventName.equals("subsystemStopInitiated")) {
					listener.onDisconnect(evt);
				} else if (eventName.equals("subsystemStopped")) {
					listener.onError(evt);
				}
			}
		}

		subsystemArray = null;
		globalArray = null;
	}

	/**
	 * Stores the instance before starting it, unlike createSubsystem. A null instance is skipped,
	 * and any start failure prints the stack trace and ends the process with -1.
	 */
	private void registerSubsystem(AbstractSubscriber sub, String name) {
		if (sub == null)
			return;
		try {
			sub.setName(name);
			subsystems.put(name, sub);
			startSubsystem(sub, configuration);
			sub.setStartTime(System.currentTimeMillis());
			sub.setSizeListener(this);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.err.println(
					I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.116")
					+ name
					+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.117"));
			System.exit(-1);
		}

	}

	public Router getRouter() {
		return router;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isReinitialized() {
		return reinitialized;
	}

	public boolean isInitRouting() {
		return initRouting;
	}

	public void setInitRouting(boolean initRouting) {
		this.initRouting = initRouting;
	}

	/**
	 * Repeats start without banners or debug logs: it re-reads host and server details, rebuilds
	 * the subsystem map and environment entity, and registers the hook again. The Router is
	 * re-initialized only when initRouting is true, and reinitialized is set once the subsystems
	 * exist.
	 */
	void reinitialize() {
		try {
			hostName = InetAddress
					.getByName(InetAddress.getLocalHost().getHostAddress())
					.getHostName();
		} catch (UnknownHostException ex) {
			hostName = "localhost";
		}
		serverName = Config.getProperty("routing#servername",
				hostName);
		startTime = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA).format(new Date());
		osInfo = System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch");
		javaVersion = System.getProperty("java.version");
		if (javaVersion.compareTo("1.4") <= 0) {
			System.out
					.println("This System can only be run in JRE 1.5 or higher version");
			System.exit(-2);
		}
		initializing = true;
		// initialize the router only when requested
		if (initRouting) {
			Router.init();
			router = Router.getInstance();
		}
		subsystemNames = getKernelSubsystems();
		subsystems = Collections.synchronizedMap(new HashMap());
		reserveSubsystems();
		createSubsystems();
		String[] extensionNames = this.getExtensionNames();
		if (extensionNames != null && extensionNames.length > 0) {
			for (int i = 0; i < extensionNames.length; i++) {
				try {
					createSubsystem(extensionNames[i],
							getExtensionClass(extensionNames[i]));
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
					System.exit(-1);
				}
			}
		}
		initializing = false;
		reinitialized = true;
		Entity root = new Entity("server_enviroment_entity",
				I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.12"));
		RootEntityHolder.getRoot().addChild(root);

		try {
			Attribute2 attr = new Attribute2("host");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.120"));
			attr.setValue(hostName);
			attr = new Attribute2("os");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.121"));
			attr.setValue(osInfo);
			attr = new Attribute2("jvm");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription("Java"
					+ I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.122"));
			attr.setValue(javaVersion);
			attr = new Attribute2("server_name");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.123"));
			attr.setValue(serverName);
			attr = new Attribute2("start_time");
			root.addProperty(attr.getName(), attr);
			attr.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
			attr.setDescription(I18NTools.getString("com.garridex.synchroflow.synchromq", "I18N.124"));
			attr.setValue(startTime);
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		stopped = false;
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	/**
	 * Like restart, but with a five-second pause, no pause after shutdown, and reinitialize
	 * instead of start, so initRouting decides whether the Router is rebuilt.
	 */
	public void reload() {
		this.stopping = true;
		try {
			java.lang.Thread.sleep(5000);
		} catch (Exception ex) {
		}
		JMXService jmx = (JMXService) getActiveSubsystem("kernel$jmx");
		shutdown();
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
		System.gc();
		reinitialize();
		startJmx(jmx);
		this.stopping = false;
	}

	/**
	 * Holds the Class for String, filled on first use by the attribute setup in start and
	 * reinitialize.
	 */
	static Class stringClass;

	/**
	 * Only stored and exposed here; defaults to dbrmi.xml.
	 */
	public String getRmiConfig() {
		return rmiConfig;
	}

	public void setRmiConfig(String rmiConfig) {
		this.rmiConfig = rmiConfig;
	}

	/**
	 * Runs when the JVM exits and calls shutdown unless the manager has already stopped.
	 */
	static class ShutdownHook extends Thread {
		private final SubsystemManager subsystemManager;

		public ShutdownHook(SubsystemManager mgr) {
			subsystemManager = mgr;
		}

		public void run() {
			if (!subsystemManager.stopped) {
				if (log.isDebugEnabled()) {
					log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.13"));
				}
				subsystemManager.shutdown();
			}
		}
	}
	
	/**
	 * Wraps Class.forName and turns ClassNotFoundException into NoClassDefFoundError, an unchecked
	 * Error.
	 */
	static Class loadClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
