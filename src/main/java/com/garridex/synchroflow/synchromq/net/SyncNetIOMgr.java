/*
 * Creates blocking-mode TCP listeners and socket connectors for ConnectionManager and starts each
 * one before returning it. On the first createConnection call it looks up the network subsystem.
 * If that subsystem reports port reuse, it creates one synchronized map that all SyncTcpListener
 * instances share.
 */
package com.garridex.synchroflow.synchromq.net;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;

import connection.Connector;
import connection.SocketConnector;

import net.listener.Listener;
import net.listener.SyncTcpListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 同步网络管理</p>
 * <p>Description：阻塞模式的连接管理，创建同步监听和同步连接器。</p>
 */
public class SyncNetIOMgr extends ConnectionManager {
  /** 子系统 */
  NetSubsystemBase network = null;

  /**
   * 重用监听端口时各同步监听共享的缓存，否则为null
   */
  static Map connectionCache = null;

  /**
   * 监听阻塞套接字
   * @param config 连接配置：连接限制
   * @param factory 套接字工厂
   * @return Listener 一个新的安装的TCP/IP连接
   * @throws Exception 发生任何错误
   */
  protected Listener createConnection(TcpListenerConfig config, SocketFactory factory)
          throws Exception {
    // The lookup runs once per instance, while the static cache is created at most once across all
    // instances. The cache stays null when reuse is off, and each listener then receives null.
    if (network == null) {
      network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
      if (connectionCache == null) {
        if (network.isServerSocketReuse()) {
          connectionCache = Collections.synchronizedMap(new HashMap());
        }
      }
    }
    SyncTcpListener c = new SyncTcpListener(config, factory, connectionCache);
    c.start();
    return c;
  }

  /**
   * 同步模式命名监听
   * @param config NamedListenerConfig
   * @param factory SocketFactory
   * @throws Exception 发生任何错误
   * @return Connector
   */
  protected synchronized Connector createListener(NamedListenerConfig config, SocketFactory factory)
          throws Exception {
    // The connector starts connecting before it is returned, and listen then stores it.
    SocketConnector c = new SocketConnector(config, factory);
    c.startConnecting();
    return c;
  }

}
