package com.garridex.synchroflow.synchromq.net;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;

import net.config.BoundListenerConfig;
import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;

import net.melroro.ConnectionPool;

/**
 * <p>Title: 网络服务子系统</p>
 * <p>Description: 网络基础结构类，处理同步和异步网络连接的具体类，基础工具。</p>
 */
public abstract class NetSubsystemBase extends AbstractSubscriber {

    /**
     * 连接池引用
     */
    ConnectionPool workerPool;

    /**
     * 获取监听端口重用状态 
     * 
     * @return boolean
     */
    public  abstract boolean isServerSocketReuse();
    
    /**
     * 增加站点的连接
     *
     * @param config 连接配置：连接限制
     * @throws Exception 发生任何错误
     */
    public abstract void addListener(TcpListenerConfig config) throws Exception;

    /**
     * 删除站点连接
     *
     * @param config 连接配置：连接限制
     */
    public abstract void removeListener(TcpListenerConfig config);

    /**
     * 增加命名监听
     *
     * @param config 监听配置：连接限制
     * @throws Exception 发生任何错误
     */
    public abstract void addConnector(NamedListenerConfig config) throws Exception;

    /**
     * 删除命名监听
     *
     * @param config 监听配置：连接限制
     */
    public abstract void removeConnector(NamedListenerConfig config);

    /**
     * 增加端对端连接
     * 
     * @param config 连接配置：连接限制
     * @throws Exception 发生任何错误
     */
    public abstract void addListener(BoundListenerConfig config) throws Exception;

    /**
     * 删除端对端连接
     *
     * @param config 连接配置：连接限制
     */
    public abstract void removeListener(BoundListenerConfig config);

    /**
     * 获取连接池 
     * 
     * @return ConnectionPool
     */
    public ConnectionPool getWorkerPool() {
        // This is null until a subclass calls setWorkerPool, which NetSubsystem does in init.
        return workerPool;
    }

    /**
     * 设置连接池
     * 
     * @param workerPool 连接池
     */
    protected void setWorkerPool(ConnectionPool workerPool) {
        this.workerPool = workerPool;
    }

}
