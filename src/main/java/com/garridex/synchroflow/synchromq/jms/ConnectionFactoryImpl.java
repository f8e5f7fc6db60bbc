/*
 * Client-side JMS connection factory for one listener, holding its host, port, socket type,
 * keepalive and buffer sizes. Every create method, whether generic, queue or topic, goes through
 * connect. Each call builds a new MqConnection, which opens its own socket and logs in, so no
 * connections are shared or pooled. The socket type picks plain or JSSE sockets.
 */
package com.garridex.synchroflow.synchromq.jms;

import com.garridex.synchroflow.synchromq.net.sf.JSSESocketFactory;
import com.garridex.synchroflow.synchromq.net.sf.NormalSocketFactory;
import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * The connection factory of one listener. The server binds one per listener as
 * demon@server; it keeps what a client needs to reach that listener.
 */
public class ConnectionFactoryImpl implements QueueConnectionFactory, TopicConnectionFactory, Serializable {

    /**
     * The user a connection made without a user name logs in as.
     */
    static final String ANONYMOUS_USER = "anonymous";

    String socketType; //"jmp" or "jmps"
    String host;
    int port;
    long keepalive;
    int sendBufferSize;
    int receiveBufferSize;

    public ConnectionFactoryImpl(String socketType, String host, int port, long keepalive,
            int sendBufferSize, int receiveBufferSize) {
        this.socketType = socketType;
        this.host = host;
        this.port = port;
        this.keepalive = keepalive;
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    /**
     * The socket factory for the listener's socket type.
     */
    SocketFactory getSocketFactory() {
        // Any socket type other than "jmps", including null, falls through to plain sockets. The
        // literal-first equals call also avoids a NullPointerException on null.
        if ("jmps".equals(socketType)) {
            return new JSSESocketFactory();
        }
        return new NormalSocketFactory();
    }

    MqConnection connect(String user, String password) throws JMSException {
        // A null user logs in as ANONYMOUS_USER. The password is passed unchanged, so it is null
        // on every call that gives no credentials.
        if (user == null) {
            user = ANONYMOUS_USER;
        }
        return new MqConnection(getSocketFactory(), host, port, keepalive,
                sendBufferSize, receiveBufferSize, user, password);
    }

    /**
     * Each no-argument create method logs in anonymously with a null password.
     */
    public Connection createConnection() throws JMSException {
        return connect(null, null);
    }

    public Connection createConnection(String user, String password) throws JMSException {
        return connect(user, password);
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return connect(null, null);
    }

    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        return connect(user, password);
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return connect(null, null);
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException {
        return connect(user, password);
    }
}
