package com.garridex.synchroflow.synchromq.jms;

import app.cache.CacheKeyGenerator;
import app.wire.HeartbeatRequest;
import app.wire.LabelReply;
import app.wire.LabelRequest;
import app.wire.NameReply;
import app.wire.NameRequest;
import app.wire.NodeFactory;
import app.wire.OneWayMessage;
import app.wire.SerializedRequest;
import app.wire.SessionReply;
import app.wire.SessionRequest;
import app.wire.SubscribeAckMessage;
import app.wire.SubscribeMessage;
import app.wire.SyncRequest;
import app.wire.VersionMessage;

import codec.Packet;
import codec.PacketCodec;

import com.garridex.synchroflow.synchromq.net.sf.SocketFactory;

import messaging.NoServiceException;
import messaging.Reply;
import messaging.ReplyHandler;
import messaging.Request;
import messaging.RequestManager;
import messaging.RequestRouter;
import messaging.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.log4j.Logger;

/**
 * A client connection: the socket to a listener, the RequestManager that matches replies to the
 * requests sent, the RequestRouter that hands pushed messages to the sessions (registered at their
 * session id), and the reader thread that reads the packets.
 */
public class MqConnection implements QueueConnection, TopicConnection, Transport, ReplyHandler {
    static Logger logger = Logger.getLogger(MqConnection.class.getName());

    Socket socket;
    DataOutputStream output;
    DataInputStream input;
    RequestManager manager;
    RequestRouter router;
    Thread reader;
    Timer keepaliveTimer;
    String userName;
    String clientId = null;
    boolean started = false;
    /**
     * Volatile, because the reader and keepalive threads read it without a lock.
     */
    volatile boolean closed = false;
    volatile Exception failure = null; //set when the connection is lost
    /**
     * Only ever added to, by closing sessions.
     */
    int pendingAcks = 0;
    /**
     * Guarded by its own monitor, which also makes connectionLost set failure only once.
     */
    ArrayList sessions = new ArrayList();
    ExceptionListener exceptionListener = null;

    /**
     * Open the socket and log in: protocol version, user name, then the password hashed with the
     * server's challenge.
     */
    MqConnection(SocketFactory factory, String host, int port, long keepalive, int sendBuf,
            int receiveBuf, String user, String password) throws JMSException {
        this.userName = user;
        try {
            socket = factory.createSocket(host, port, sendBuf, receiveBuf);
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }

        // Manager and router must exist before the reader starts, since it hands every packet to
        // one of them.
        manager = new RequestManager(RequestManager.STATE_STOPPED);
        manager.setTransport(this);
        router = new RequestRouter();
        router.setReplyHandler(this);
        router.register(null); //id 0 is the server's connection service

        reader = new Thread(new Reader(), "MqConnection reader " + host + ":" + port);
        reader.setDaemon(true);
        // Started before the login calls: each call waits for a reply that only the reader can
        // deliver.
        reader.start();

        try {
            // Fixed order: version, then user, then the password hashed with the challenge carried
            // in the label reply.
            call(new VersionMessage(2, 0, 0));
            LabelReply challenge = (LabelReply) call(new LabelRequest(user));
            Serializable key = new CacheKeyGenerator().hashKey(challenge.getPayload(), password);
            call(new SerializedRequest(key));
        } catch (JMSException e) {
            // A failed login closes the socket, which also ends the reader through connectionLost.
            shutdown();
            throw e;
        }

        // A daemon timer, so it does not keep the JVM alive.
        if (keepalive > 0) {
            keepaliveTimer = new Timer(true);
            keepaliveTimer.schedule(new TimerTask() {
                public void run() {
                    try {
                        send(new OneWayMessage());
                    } catch (JMSException e) {
                        // A failed send means the connection is gone, so the task stops itself.
                        cancel();
                    }
                }
            }, keepalive, keepalive);
        }
    }

    void checkOpen() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("Connection closed");
        }
    }

    /**
     * Transport: write a request to the socket.
     */
    public void send(Request request) throws JMSException {
        write(request);
    }

    /**
     * ReplyHandler: write the reply to a request the server pushed.
     */
    public void handle(Reply reply) {
        try {
            write(reply);
        } catch (JMSException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("reply not sent: " + e.getMessage());
            }
        }
    }

    private void write(Packet packet) throws JMSException {
        // Once the connection is lost, every write fails at once without touching the socket.
        if (failure != null) {
            throw new JMSException(failure.toString());
        }
        try {
            // Locked on the stream so packets from callers, the keepalive timer and the reply
            // handler do not interleave.
            synchronized (output) {
                PacketCodec.writePacket(output, packet);
                output.flush();
            }
        } catch (IOException e) {
            connectionLost(e);
            throw new JMSException(e.toString());
        }
    }

    /**
     * The socket is gone: fail every waiting request, close the sessions locally and tell the
     * exception listener.
     */
    void connectionLost(Exception e) {
        // Only the first loss does the cleanup; later calls return here.
        synchronized (sessions) {
            if (failure != null) {
                return;
            }
            failure = e;
        }
        // Waiting callers are released first, so no call blocks on a reply that cannot come.
        manager.failAll(new NoServiceException(e.toString()));
        MqSession[] list;
        // Copied and cleared under the lock, then the sessions are shut down outside it.
        synchronized (sessions) {
            list = (MqSession[]) sessions.toArray(new MqSession[sessions.size()]);
            sessions.clear();
        }
        for (int i = 0; i < list.length; i++) {
            list[i].shutdown();
        }
        shutdown();
        ExceptionListener listener = exceptionListener;
        // No listener call after close(): its socket close also ends the reader with an exception.
        if (listener != null && !closed) {
            listener.onException(new JMSException(e.toString()));
        }
    }

    private void shutdown() {
        if (keepaliveTimer != null) {
            keepaliveTimer.cancel();
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * The reader thread: replies go to the RequestManager, requests (pushed messages) to the
     * session registered at their service id.
     */
    private class Reader implements Runnable {
        public void run() {
            NodeFactory factory = new NodeFactory();
            try {
                while (true) {
                    Packet packet = PacketCodec.readPacket(input, factory);
                    // Keepalives are dropped before they reach the manager or router.
                    if (packet.getType() == 63) { //keepalive
                        continue;
                    }
                    if (packet instanceof Reply) {
                        manager.handleReply((Reply) packet);
                    } else if (packet instanceof Request) {
                        router.dispatch((Request) packet);
                    } else {
                        // Any other packet ends the reader through the catch below, as a lost
                        // connection.
                        throw new IOException("Unknown object received!");
                    }
                }
            } catch (Exception e) {
                // Every exit from the loop, an orderly close included, goes through
                // connectionLost.
                connectionLost(e);
            }
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createMqSession(transacted, acknowledgeMode);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createMqSession(transacted, acknowledgeMode);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createMqSession(transacted, acknowledgeMode);
    }

    /**
     * The server answers with the session id; the session is registered at that id in the router,
     * and its dispatch thread started.
     */
    synchronized MqSession createMqSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Synchronized, so two new sessions cannot pad and register router slots at the same time.
        checkOpen();
        // A transacted session always uses SESSION_TRANSACTED, whatever mode was passed.
        if (transacted) {
            acknowledgeMode = Session.SESSION_TRANSACTED;
        }
        SubscribeAckMessage reply = (SubscribeAckMessage) call(new SubscribeMessage(transacted, acknowledgeMode));
        // The session id comes back in the reply's ack-mode field.
        int sessionId = reply.getAckMode();
        MqSession session = new MqSession(this, transacted, acknowledgeMode, sessionId, manager, userName);
        // A session gets the client id current at its creation; a later setClientID does not reach
        // it.
        session.setClientId(clientId);
        synchronized (sessions) {
            sessions.add(session);
        }
        // The server numbers sessions by its own router slots; slots of ids it skipped stay empty.
        while (router.getHandlerCount() < sessionId) {
            router.register(null);
        }
        // Registered after the padding, so its slot equals sessionId: with slots 0 to 2 taken and
        // id 5, slots 3 and 4 hold null.
        router.register(session);
        Thread thread = new Thread(session, "MqSession " + sessionId);
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    public String getClientID() throws JMSException {
        return clientId;
    }

    /**
     * The server qualifies the id with its name; that qualified id is kept.
     */
    public void setClientID(String id) throws JMSException {
        checkOpen();
        // The id changes only when the server answers; on failure the previous id stays.
        clientId = ((NameReply) call(new NameRequest(id))).getName();
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        checkOpen();
        return ((SessionReply) call(new SessionRequest())).getSession();
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        checkOpen();
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        checkOpen();
        exceptionListener = listener;
    }

    public void start() throws JMSException {
        checkOpen();
        // Starting a started connection, or stopping a stopped one, sends nothing.
        if (started) {
            return;
        }
        call(new HeartbeatRequest());
        started = true;
    }

    public void stop() throws JMSException {
        checkOpen();
        if (!started) {
            return;
        }
        call(new SyncRequest());
        started = false;
    }

    /**
     * Send a request and wait for its reply; a reply that is not done is turned into a
     * JMSException carrying the server's text.
     */
    private Reply call(Request request) throws JMSException {
        return call(manager, request);
    }

    /**
     * Send a request through the manager and wait for its reply, as call(Request) does; the
     * session's consumers and browsers call it too.
     */
    static Reply call(RequestManager manager, Request request) throws JMSException {
        // Non-JMS failures from invoke are wrapped using their toString text; a failed reply with
        // no exception gives "request failed".
        Reply reply;
        try {
            reply = manager.invoke(request);
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }
        if (!reply.isDone()) {
            Exception e = reply.getException();
            if (e instanceof JMSException) {
                throw (JMSException) e;
            }
            throw new JMSException(e == null ? "request failed" : e.getMessage());
        }
        return reply;
    }

    /**
     * Close the sessions, then the socket; the server cleans up when it sees the socket close.
     */
    public void close() throws JMSException {
        if (closed) {
            return;
        }
        MqSession[] list;
        synchronized (sessions) {
            list = (MqSession[]) sessions.toArray(new MqSession[sessions.size()]);
        }
        JMSException error = null;
        // Every session is closed even after a failure; only the last error is kept.
        for (int i = 0; i < list.length; i++) {
            try {
                list[i].close();
            } catch (JMSException e) {
                error = e;
            }
        }
        // Set before the socket closes, so the reader's connectionLost does not call the listener.
        closed = true;
        shutdown();
        // Session errors are dropped when the connection was already lost.
        if (error != null && failure == null) {
            throw error;
        }
    }

    /**
     * Called by a closing session with the acknowledgements it left pending.
     */
    void sessionClosed(int pendingAcks) {
        this.pendingAcks += pendingAcks;
    }

    /**
     * Called by a closing session: it no longer gets pushed messages.
     */
    void removeSession(MqSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
        synchronized (router) {
            // Starts at 1 because slot 0 is the connection service; every slot that holds the
            // session is cleared.
            for (int i = 1; i < router.getHandlerCount(); i++) {
                if (router.getHandler(i) == session) {
                    router.unregister(i);
                }
            }
        }
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String selector,
            ServerSessionPool pool, int maxMessages) throws JMSException {
        throw new JMSException("createConnectionConsumer is not supported!");
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String selector,
            ServerSessionPool pool, int maxMessages) throws JMSException {
        throw new JMSException("createConnectionConsumer is not supported!");
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
            ServerSessionPool pool, int maxMessages) throws JMSException {
        throw new JMSException("createConnectionConsumer is not supported!");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name,
            String selector, ServerSessionPool pool, int maxMessages) throws JMSException {
        throw new JMSException("createDurableConnectionConsumer is not supported!");
    }
}
