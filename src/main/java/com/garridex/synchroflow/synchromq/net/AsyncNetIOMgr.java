/*
 * Runs every listener and connector of the nonblocking mode on one shared Selector, which a single
 * long-running pool task polls. The constructor opens the selector through the SelectorLoop
 * constructor and submits the loop to the "kernel$threadpool" subsystem. The selector therefore
 * exists before createConnection or createListener hand it to a new AsyncTcpListener or
 * AsyncConnector. The loop runs the Runnable attached to each key that becomes ready. closeAll
 * stops the entries that ConnectionManager holds, then cancels the loop and waits for it to close
 * the selector.
 */
package com.garridex.synchroflow.synchromq.net;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import net.config.NamedListenerConfig;
import net.config.TcpListenerConfig;

import connection.AsyncConnector;
import connection.Connector;

import net.listener.AsyncTcpListener;
import net.listener.Listener;

import app.threadpool.ManagedPool;
import app.threadpool.Task;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>Title: 异步网络管理</p>
 * <p>Description: 非阻塞模式的连接管理，所有连接和监听共用一个选择器，
 * 由选择器循环线程执行就绪键上附加的处理。</p>
 */
public class AsyncNetIOMgr extends ConnectionManager {

    /**
     * 调试日志引用 
     */
    static Logger log = Logger.getLogger("net.AsyncNetIOMgr");

    /**
     * 选择器 
     */
    Selector selector;

    /**
     * 循环运行线程 
     */
    SelectorLoop selectorLoop;

    /**
     * 网络子系统 
     */
    NetSubsystemBase network;

    /**
     * 本地线程池真实管理
     */
    ManagedPool threadPool;

    /**
     * 默认配置：打开选择器和启动选择器循环 （建立选择器链接）
     *
     * @throws IOException
     *             打开选择器失败
     */
    public AsyncNetIOMgr() throws IOException {
        threadPool = (ManagedPool)SubsystemManager.getInstance().getActiveSubsystem(
                "kernel$threadpool");
        // The SelectorLoop constructor assigns the outer selector field, so it must run before any
        // listener is created; only once it is submitted does polling start on a pool thread.
        selectorLoop = new SelectorLoop();
        threadPool.submit(selectorLoop);
    }

    /**
     * 监听非阻塞套接字
     *
     * @param config 连接配置：连接限制
     * @param factory 套接字工厂类
     * @return 一个新的安装的TCP/IP连接
     * @throws Exception 发生任何错误
     */
    protected Listener createConnection(TcpListenerConfig config, SocketFactory factory)
            throws Exception {
        // The listener receives the shared selector, so its readiness work runs on the selector
        // loop thread rather than on a thread of its own.
        AsyncTcpListener c = new AsyncTcpListener(config, factory, selector);
        c.start();
        return c;
    }

    /**
     * 侦听非阻塞套接字
     *
     * @param config 监听配置：连接限制
     * @param factory 套接字工厂类
     * @return 关联启动命名监听的连接器
     * @throws Exception 发生任何错误
     */
    protected Connector createListener(NamedListenerConfig config, SocketFactory factory)
            throws Exception {
        AsyncConnector c = new AsyncConnector(config, factory, selector);
        c.startConnecting();
        return c;
    }

    /**
     * 关闭所有监听连接
     *
     */
    public void closeAll() {
        super.closeAll();
        // Cancelling only sets a flag; the loop sees it once its current select returns, within
        // about 100 ms, and then closes the selector itself.
        selectorLoop.cancel();
        // One second is well above the 100 ms select timeout, which gives the loop time to see the
        // flag and close the selector before closeAll returns; an interrupt just ends the pause
        // early.
        try {
            // and let it terminate
            Thread.sleep(1000);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 线程框架处理选择器循环
     *  
     */
    private class SelectorLoop implements Task {

        /**
         * 停止循环
         */
        private boolean stopped = false;

        SelectorLoop() throws IOException {
            AsyncNetIOMgr.this.selector = Selector.open();
        }

        /**
         * 平台得到一个线程运行状态 
         * 
         * @return boolean
         */
        public boolean canRun() {
            return !stopped;
        }

        /**
         * @return boolean
         */
        public boolean isLongTask() {
            // Reports a long task because run keeps looping until cancel is called instead of
            // finishing after one pass.
            return true;
        }

        /**
         * @return String
         */
        public String getPoolName() {
            return "NetworkConnectionPOOL";
        }

        /**
         * @return String
         */
        public String getCategory() {
            return "Async selector";
        }

        /**
         * 正常停止异步选择线程
         *  
         */
        public void cancel() {
            stopped = true;
        }

        /**
         * 异步I/O通知时的主循环：选择后发现已取消时关闭选择器并结束
         */
        public void run() {
            if(log.isDebugEnabled())
            	log.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.4"));
            Selector myselector = selector;
            SelectionKey key;
            while (!stopped) {
                try {
                    // The select waits at most 100 ms, so a cancel is noticed even when no channel
                    // becomes ready; a result of 0 skips the key loop.
                    int s = selector.select(100);
                    // 选择线程被取消
                    if (stopped) {
                        // Once stopped, the loop that owns the selector closes it and ends the
                        // task; a failure to close is ignored.
                        try {
                            myselector.close();
                        } catch (IOException e) {
                            // ignore
                        }
                        return;
                    }
                    if (s > 0) {
                        // 处理所有准备好操作的通道：接受新的连接到来和处理现有发送、接收数据
                        Iterator i = myselector.selectedKeys().iterator();
                        while (i.hasNext()) {
                            key = (SelectionKey) i.next();
                            // The key is removed before it is handled, so a handler that throws
                            // leaves no key behind that later selects would no longer count.
                            i.remove();
                            // Every attachment is cast to Runnable and a key without one is
                            // skipped. The handler runs on this thread, so a slow handler delays
                            // every other ready channel until it returns.
                            Runnable handler = (Runnable) key.attachment();
                            if (handler != null) {
                                handler.run();
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from select or from a handler is printed and the loop goes on
                    // to the next select, so one failing handler does not stop the others.
                    e.printStackTrace();
                }
            }
        }

    }

}
