package com.garridex.synchroflow.synchromq.net;

import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;

import connection.Connector;

import net.listener.Listener;

import macaddress.ConsumerList;

import java.util.HashMap;

/**
 * <p>Title: 连接管理</p>
 * <p>Description: 网络连接管理，管理直接连接对象</p>
 */
public abstract class ConnectionManager {

	/**
	 * 已建立连接 
	 */
	ConsumerList connections = new ConsumerList();
	/**
	 * 已监听连接 
	 */
	ConsumerList callbacks = new ConsumerList();
	/**
	 * 工厂引用 
	 */
	HashMap factories = new HashMap();

	/**
	 * 由工厂名获取套接字工厂
	 *
	 * @param name 一个类的名称
	 * @return SocketFactory
	 * @throws Exception 发生任何错误
	 */
	private SocketFactory getSocketFactory(String name) throws Exception {
		// Factories are cached by class name and built once through a public no-argument
		// constructor; closeAll empties the cache.
		SocketFactory f = (SocketFactory) factories.get(name);
		if (f == null) {
			Class c = Class.forName(name);
			f = (SocketFactory) c.newInstance();
			factories.put(name, f);
		}
		return f;
	}

	/**
	 * 连接到指定服务
	 * 
	 * @param config TCP监听配置
	 * @return int 连接限制
	 * @throws Exception 发生任何错误
	 */
	public synchronized int connect(TcpListenerConfig config) throws Exception {
		// The config label is used as the socket factory's class name.
		Listener c = createConnection(config, getSocketFactory(config.getLabel()));
		// The returned index is the connection id that disconnect expects.
		return connections.add(c);
	}
	/**
	 * 通过工厂创建连接
	 * 
	 * @param config TCP监听配置
	 * @param factory 套接字处理工厂
	 * @return Listener
	 * @throws Exception 发生任何错误
	 */
	protected abstract Listener createConnection(TcpListenerConfig config, SocketFactory factory)
			throws Exception;

	/**
	 * 通过<code>connect</code>着手连接，停止并删除它
	 * 
	 * @param connectionId 连接ID
	 */
	public synchronized void disconnect(int connectionId) {
		Listener c = (Listener) connections.get(connectionId);
		if (c != null) {
			// The slot is cleared rather than removed, so ids handed out to other entries keep
			// pointing at the right object.
			connections.set(connectionId, null);
			c.stop();
		}
	}

	/**
	 * 侦听命名端
	 * 
	 * @param config 命名监听配置
	 * @return int 连接限制
	 * @throws Exception 发生任何错误
	 */
	public synchronized int listen(NamedListenerConfig config)
			throws Exception {
		Connector c = createListener(config, getSocketFactory(config.getLabel()));
		return callbacks.add(c);
	}

	/**
	 * 通过工厂创建监听器
	 * 
	 * @param config 命名监听配置
	 * @param factory 套接字处理工厂
	 * @return Connector
	 * @throws Exception 发生任何错误
	 */
	protected abstract Connector createListener(NamedListenerConfig config, SocketFactory factory) throws Exception;

	/**
	 * 通过<code>listen</code>着手连接，停止并删除它
	 * 
	 * @param connectionId 连接ID
	 */
	public synchronized void closeListener(int connectionId) {
		Connector c = (Connector) callbacks.get(connectionId);
		if (c != null) {
			callbacks.set(connectionId, null);
			c.onDisconnect();
		}
	}

	/**
	 * 关闭并删除所有连接
	 * 
	 */
	public synchronized void closeAll() {
		// Cleared slots hold null and are skipped.
		for (int i = 0; i < connections.size(); i++) {
			Listener c = (Listener) connections.get(i);
			if (c != null) c.stop();
		}
		connections.clear();
		for (int i = 0; i < callbacks.size(); i++) {
			Connector c = (Connector) callbacks.get(i);
			if (c != null) c.onDisconnect();
		}
		callbacks.clear();
		factories.clear();
	}

}
