/*
 * Starts and stops the network subsystem and routes requests to add or remove network endpoints.
 * init builds the network entity and the connection pool and picks the blocking or nonblocking
 * connection manager from "net#tcpmode". TCP and named endpoints go to that manager, whose
 * returned id is kept in the config's connection limit until removal. Bound endpoints are
 * MulticastConnection objects kept in handlers. A state listener on "kernel$mgr" switches timed
 * statistics on and off, and each timeout refreshes the pool's statistics. shutdown waits briefly
 * for pool connections to drain, then closes everything in order.
 */
package com.garridex.synchroflow.synchromq.net;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;

import net.config.BoundListenerConfig;
import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;

import net.melroro.ConnectionPool;
import net.melroro.MulticastConnection;

import entity.AbstractListenerSupport;
import entity.Entity;
import entity.RootEntityHolder;

import event.TimeoutEvent;
import event.TimeoutListener;

import app.events.MessageAdapter;
import app.events.MessageEvent;

import macaddress.ConsumerList;

import config.Config;

import listener.StateListener;

import subscription.TimerSubscriber;

import org.apache.log4j.Logger;

/**
 * <p>Title: 网络服务子系统</p>
 * <p>Description: 网络子系统主类，管理TCP连接、命名监听和端对端连接</p>
 */
public class NetSubsystem extends NetSubsystemBase implements TimeoutListener {

    /**
     * 调试日志引用
     */
    static Logger log = Logger.getLogger("net.Subsystem");
    /**
     * 实承接口 - 活动对象管理器 
     */
    AbstractListenerSupport entityMgr = null;
    /**
     * 定时器服务引用 实现计时器服务 
     */
    TimerSubscriber timer = null;
    /**
     * TCP/IP 连接管理核心 
     */
    ConnectionManager connectionMgr = null;
    /**
     * 网络连接映射组 
     */
    ConsumerList handlers;
    /**
     * <code>collecting</code> - 统计状态：false-禁止 true-允许
     */
    boolean collecting = false;
    /**
     * <code>collectInterval</code> - 统计间隔：小于等于0禁止
     */
    long collectInterval = -1;
    /**
     * <code>serverSocketReuse</code> - 重用网络监听端口
     */
    boolean serverSocketReuse = true;

    /**
     * 网络平面实体引用
     */
    Entity netEntity;

    /**
     * 默认配置 
     */
    public NetSubsystem() {
        handlers = new ConsumerList();
    }

    /**
     * 更新定时器：仅在统计允许时生效
     *
     * @param enableDelay 需退订的定时间隔（毫秒）：小于等于0忽略
     * @param disableDelay 需订阅的定时间隔（毫秒）：小于等于0忽略
     */
    private void scheduleTimers(long enableDelay, long disableDelay) {
        // Timers are touched only while collecting; deactivated calls this before clearing the flag
        // so the unsubscribe still runs.
        if (! collecting) return;
        // A positive first argument drops the subscription for that interval; deactivated passes
        // collectInterval here.
        if (enableDelay > 0) {
            timer.unsubscribe(enableDelay, this);
        }
        // A positive second argument subscribes for that interval; activated passes
        // collectInterval, so with the default of 10000 the statistics refresh every 10 seconds.
        if (disableDelay > 0) {
            timer.subscribe(disableDelay, this, true);
        }
    }
    /**
     * 更新连接统计
     * @param evt 事件
     */
    public void handle(TimeoutEvent evt) {
        ((net.melroro.ConnectionManager) getWorkerPool()).updateStatistics();
    }

    /**
     * 获取重用监听端口标志 
     * 
     * @return boolean
     */
    public boolean isServerSocketReuse() {
      return serverSocketReuse;
    }
    
    /**
     * 增加站点的连接
     *
     * @param config 连接配置：连接限制
     * @throws Exception 发生任何错误
     */
    public void addListener(TcpListenerConfig config) throws Exception {
        // Stores the int that the connection manager returns for the new listener in the config,
        // and removeListener later passes the same value to disconnect.
        config.setConnectionLimit(
            connectionMgr.connect(config));
    }

    /**
     * 删除站点连接
     *
     * @param config 连接配置：连接限制
     */
    public void removeListener(TcpListenerConfig config) {
        // This relies on the id that addListener stored; a config that was never added
        // carries whatever value it already had.
        connectionMgr.disconnect(config.getConnectionLimit());
    }

    /**
     * 增加命名监听
     *
     * @param config 监听配置：连接限制
     * @throws Exception 发生任何错误
     */
    public void addConnector(NamedListenerConfig config) throws Exception {
        config.setConnectionLimit(
            connectionMgr.listen(config));
    }

    /**
     * 删除命名监听
     *
     * @param config 监听配置：连接限制
     */
    public void removeConnector(NamedListenerConfig config) {
        // Uses the id stored by addConnector; closeListener ignores an empty slot, so a second
        // removal does nothing.
        connectionMgr.closeListener(config.getConnectionLimit());
    }

    /**
     * 增加端对端连接
     *
     * @param config 连接配置：连接限制
     * @throws Exception 发生任何错误
     */
    public synchronized void addListener(BoundListenerConfig config) throws Exception {
        // 创建连接
        MulticastConnection conn = new MulticastConnection(config);
        conn.setOwner(config.getHandler());
        // 缓存起来，服务停止时关闭
        config.setConnectionLimit(handlers.add(conn));
    }

    /**
     * 删除点对点连接：关闭并交给连接池断开
     *
     * @param config 连接配置：连接限制
     */
    public synchronized void removeListener(BoundListenerConfig config) {
        MulticastConnection conn =
            (MulticastConnection) handlers.get(config.getConnectionLimit());
        // Clearing the slot before closing means a second removal finds null and returns. The
        // closed connection is then handed to the pool to disconnect.
        if (conn != null) {
            handlers.set(config.getConnectionLimit(), null);
            conn.close();
            getWorkerPool().scheduleDisconnect(conn);
        }
    }

    /**
     * 子系统初始化，要求：配置文件
     *
     * @param config Config
     * @throws ServiceException 1）连接管理失败 2）初始化活动对象异常失败
     */
    protected void init(Config config) throws ServiceException {
        if(log.isDebugEnabled())
        	log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.41"));
        this.config = config;
        // Fetched here because scheduleTimers and the collecting branch below both use the timer.
        timer =(TimerSubscriber) SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
        // 创建网络平面实体
        netEntity =  new Entity("network_entity", 
        					    "\u7f51\u7edc");
        (RootEntityHolder.getRoot()).addChild(netEntity);
        // 设置连接池
        setWorkerPool(new net.melroro.ConnectionManager(netEntity));
        // 按TCP连接模式创建连接管理
        String io = this.config.getString("net#tcpmode", "blocking");
        try {
            // Only the exact string "nonblocking" selects AsyncNetIOMgr; the default "blocking"
            // and any other value select SyncNetIOMgr.
            if (io.equals("nonblocking")) {
            	// 非阻塞模式
                connectionMgr = new AsyncNetIOMgr();
            } else {
            	// 默认阻塞模式
                connectionMgr = new SyncNetIOMgr();
            }
        } catch (Exception e) {
            // Failures while creating the manager surface as ServiceException carrying the
            // exception's text, for example the IOException that AsyncNetIOMgr throws when its
            // selector cannot open.
            throw new ServiceException(e.toString());
        }
        //获取重用监听端口模式
        serverSocketReuse = Boolean.valueOf(
          config.getString("net#serversocketreuse", "true")).booleanValue();
        // 统计间隔：默认10秒
        collectInterval = config.getLong("net#collectinterval", 10000);
        // 初始化统计定时器
        if (collecting) {
          // A non-positive interval keeps timed statistics off even while collecting is true.
          if (collectInterval > 0) {
            timer.subscribe(collectInterval, this, true);
          }
        }
        // 实体管理子系统就绪后，注册统计允许/禁止的监听
        try {
            // The adapter is registered now but acts only when "kernel$mgr" connects. Errors in
            // fetching that subsystem or adding the state listener are swallowed, and collection
            // then stays off.
            SubsystemManager.getInstance().addSubsystemListener("kernel$mgr",
                new MessageAdapter() {
                    public void onConnect(MessageEvent evt) {
                        try {
                            entityMgr = (AbstractListenerSupport) SubsystemManager.getInstance().getActiveSubsystem("kernel$mgr");
                            entityMgr.addListener(new StateListener() {
                                public void activated() {
                                    // The flag is set before scheduleTimers because that method
                                    // does nothing while collecting is false.
                                    collecting = true;
                                    scheduleTimers(-1, collectInterval);
                                }
                                public void deactivated() {
                                    scheduleTimers(collectInterval, -1);
                                    collecting = false;
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            );
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 子系统停止：关闭所有连接，关闭监听，销毁句柄，要求：无
     *
     * @throws ServiceException 发生任何错误
     */
    protected void shutdown() throws ServiceException {
      if(log.isDebugEnabled())
      	log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.42"));
      ConnectionPool pool = getWorkerPool();
      // 最多等待10秒，直到所有连接关闭
      int count=0;
      // Waits about ten seconds at most: after ten one-second sleeps the count reaches 10 and the
      // loop breaks, even if connections remain.
      while (pool.getConnectionCount() > 0) {
          if (count++ == 10) 
            break;
          try {
              // 等待1 秒
              Thread.sleep(1000);
          } catch (Exception e) {
          }
      }
      // connectionMgr is null after this, so TCP and named add or remove calls need init to run
      // again before they can work.
      connectionMgr.closeAll();
      connectionMgr = null;
      pool.disconnectAll();
      for (int i = 0; i < handlers.size(); i++) {
          MulticastConnection conn =
              (MulticastConnection) handlers.get(i);
          // Slots emptied by removeListener hold null and are skipped.
          if (conn != null) conn.close();
      }
      handlers.clear();
      netEntity.clear();
      
      // 重用监听端口且系统正在停止时，再等待60秒
      if (isServerSocketReuse() && SubsystemManager.getInstance().isStopping()) {
        // When port reuse is on and the whole system is stopping, shutdown holds for 60 seconds
        // before it returns; an interrupt ends the wait early.
        try {
          Thread.sleep(60000);
        } catch (Exception e) {}
      }
    }
}
