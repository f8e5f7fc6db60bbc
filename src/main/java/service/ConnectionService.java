/*
 * Serves one client connection: requests read from the connection are queued as tasks on a shared
 * pool, and each task runs through the nested dispatcher, which handles a request by building its
 * reply, filling it and delivering it. The client must pass the version check first. It then gets
 * a timestamp key for its user name and answers it with a matching value; only after that do
 * session, queue and client-id requests succeed. The reader's handler table holds this connection,
 * registered first, and then one handler per session; starting, stopping and closing walk that
 * table. Closing releases the client id, the timer subscription, pending outbox requests,
 * temporary queues and sessions.
 */
package service;

import messaging.NoServiceException;
import messaging.PayloadRequest;
import messaging.Request;
import messaging.RequestHandler;
import messaging.RequestManager;

import net.melroro.Connection2;

import app.cache.CacheItem;
import app.cache.CacheKeyGenerator;
import app.cache.SecuritySubsystem;
import app.queue.QueueSubsystem;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.threadpool.Task;
import app.wire.ClientNameAckMessage;
import app.wire.ClientNameMessage;
import app.wire.HeartbeatReply;
import app.wire.HeartbeatRequest;
import app.wire.IdReply;
import app.wire.IdRequest;
import app.wire.LabelReply;
import app.wire.LabelRequest;
import app.wire.NameReply;
import app.wire.NameRequest;
import app.wire.NullVisitor;
import app.wire.PairMessage;
import app.wire.PingMessage;
import app.wire.ReceiveAckMessage;
import app.wire.ReceiveMessage;
import app.wire.SelectorAckMessage;
import app.wire.SelectorMessage;
import app.wire.SerializedRequest;
import app.wire.SessionReply;
import app.wire.SessionRequest;
import app.wire.SubscribeAckMessage;
import app.wire.SubscribeMessage;
import app.wire.SyncReply;
import app.wire.SyncRequest;
import app.wire.TextReply;
import app.wire.TextRequest;
import app.wire.VersionAckMessage;
import app.wire.VersionMessage;

import entity.Attribute2;
import entity.Entity;

import macaddress.FileUtil;

import subscription.TimerSubscriber;

import config.Config;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;
import com.garridex.synchroflow.synchromq.net.AbstractNetEntity;
import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;
import com.garridex.synchroflow.synchromq.net.NetSubsystem;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Serves the requests of one client connection.
 */
public class ConnectionService implements RequestHandler {
    static Logger logger = Logger.getLogger(ConnectionService.class.getName());


    /**
     * The kernel subsystems used by the connection.
     */
    Subsystem jmsService;
    /**
     * Each kernel service below is fetched once in the constructor from the subsystem manager
     * under a "kernel$..." name and cast to the declared type.
     */
    NamingSubsystem namingService;
    NetSubsystem networkService;
    SecuritySubsystem securityService;
    TimerSubscriber timerService;
    ManagedPool threadPool;
    QueueSubsystem queueService;

    /**
     * Flag set when connection is closed.
     */
    boolean closed;

    /**
     * Flag set when connection is started.
     */
    boolean started;

    /**
     * The connection reader holding the sessions.
     */
    AbstractNetEntity sessions;

    /**
     * The connection writer.
     */
    AbstractNetHandler transport;

    /**
     * The RequestManager for the connection.
     */
    RequestManager outbox;

    /**
     * The CacheItem for the connection.
     */
    CacheItem subject;


    /**
     * The temporary destinations for the connection.
     */
    ArrayList temporaryDestinations;

    /**
     * The requestHandler.
     */
    RequestDispatcher requestHandler;

    /**
     * The clientId for the connection.
     */
    String clientId;

    /**
     * The remote host name
     */
    String hostName;
    /**
     * The protocol check
     */
    boolean protocolChecked;

    /**
     * The auth flag.
     */
    boolean authenticated;

    /**
     * The user name.
     */
    String username;

    /**
     * The credentials.
     */
    Serializable credentials;

    /**
     * Taken from the connection's toString; returned by toString and passed to createSubject when
     * the password check succeeds.
     */
    String connectionInfo;

    Config clientSession;


    /**
     * Pool named "ServiceConnectionPOOL"; handle submits every request to it as a PoolEntry, whose
     * getPoolName returns the same name.
     */
    Pool poolTask;

    /**
     * The NetWriter request time-out period.
     */
    long timeout;

    /**
     * Tracks the connection's state: the "started", "user" and "login_time" properties are set by
     * the dispatcher, one "session<id>" child is added per session, and close clears it.
     */
    Entity connectionContext;

    /**
     * Create a service for the originating connection.
     *
     * @param connectionContext an <code>Entity</code> describing the connection
     * @param _conn   a <code>Connection2</code> value
     */
    ConnectionService(Entity connectionContext, Connection2 _conn) {

        this.connectionContext = connectionContext;
        closed = false;
        started = false;
        temporaryDestinations = new ArrayList();

        clientId = null;
        protocolChecked = false;
        authenticated = false;
        username = null;
        credentials = null;
        // The handler's timeout decides below whether the writer is subscribed to the timer; close
        // unsubscribes with the same value.
        timeout = _conn.getHandler().getTimeout();
        connectionInfo = _conn.toString();
        hostName = _conn.getHostName();
        requestHandler = new RequestDispatcher();

        jmsService = (Subsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$jms");
        networkService = (NetSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
        namingService = (NamingSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");
        securityService = (SecuritySubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$security");
        timerService = (TimerSubscriber) SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
        threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
        queueService = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");

        outbox = new RequestManager(1);
        // A "blocking" connection type gets the synchronous reader and writer pair; any other type
        // gets the asynchronous pair. Both readers share the one outbox.
        if (_conn.getType().equals("blocking")) {
            transport = new SyncNetWriter(_conn);
            sessions = new SyncNetReader(outbox, _conn);
        } else {
            transport = new AsyncNetWriter(_conn);
            sessions = new AsyncNetReader(outbox, _conn);
        }

        // The outbox writes through the transport, and the reader sends replies through it. This
        // connection is registered before any session, so it is the reader's first handler, and
        // close unregisters it separately as slot 0.
        outbox.setTransport(transport);
        sessions.register(this);
        sessions.setReplyHandler(transport);
        // Makes the reader the connection's pump, so incoming data reaches the reader and then
        // handle().
        _conn.setPump(sessions);
        poolTask = threadPool.getPool("ServiceConnectionPOOL");

        if (timeout > 0) {
            timerService.subscribe(timeout, transport, true);
        }
    }

    public boolean isClosed() {
        return closed;
    }
    /**
     * close the connection. all resources will be reclaimed.
     */
    public void close() {
        // Repeated calls return at once, so cleanup runs only once. The flag also makes pending
        // PoolEntry tasks skip their request.
        if (closed) {
            return;
        }
        closed = true;

        // Set only by a successful NameRequest; a failed one resets it to null, so only a
        // registered id is released here.
        if (clientId != null)
            jmsService.releaseClientId(clientId);
        if (timeout > 0) {
            timerService.unsubscribe(timeout, transport);
        }
        // Requests still waiting in the outbox fail with NoServiceException instead of waiting for
        // a connection that is going away.
        outbox.failAll(new NoServiceException("Close connection!"));

        // Each temporary queue is deleted and unbound. A failure is logged as a warning and the
        // loop goes on to the next name.
        for (int i = 0; i < temporaryDestinations.size(); i++) {
            try {
                String queueName = (String) temporaryDestinations.get(i);
                queueService.forceDeleteQueue(queueName);
                namingService.unbindQueue(queueName);
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.WARN))
                    logger.warn("Exception:" + e.getMessage());
            }
        }
        temporaryDestinations.clear();

        // Starts at 1, so every handler after the connection's own slot is cast to SessionService,
        // closed if present, and unregistered. Slot 0 is unregistered after the loop.
        for (int i = 1; i < sessions.getHandlerCount(); i++) {
            SessionService session = (SessionService) sessions.getHandler(i);
            if (session != null)
                session.close();
            sessions.unregister(i);
        }

        sessions.unregister(0);
        connectionContext.clear();
    }

    /**
     * Change started state for this connection and all of its sessions.
     *
     * @param _started a <code>boolean</code> value
     */
    private void setStarted(boolean _started) {
        // Returns at once if the state is unchanged. Otherwise the new state is pushed to every
        // session after slot 0; sessions created later take the current value when they are built.
        if (started == _started) {
            return;
        }
        started = _started;
        for (int i = 1; i < sessions.getHandlerCount(); i++) {
            SessionService session = (SessionService) sessions.getHandler(i);
            if (session != null) {
                session.setRunning(started);
            }
        }
    }

    public void handle(Request request) {
        // Returns without processing: the request runs later on a pool thread, and the order
        // between requests depends on the pool.
        poolTask.submit(new PoolEntry(request));
    }

    /**
     * Method toString
     *
     * @return String
     */
    public String toString() {
        return connectionInfo;
    }

    static Class booleanClass;
    static Class stringClass;

    /**
     * Resolves a class by name for the lazily filled booleanClass and stringClass fields, turning
     * the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * The PoolEntry class.
     */
    private class PoolEntry implements Task {
        Request request;

        PoolEntry(Request _request) {
            request = _request;
        }

        public boolean canRun() {
            // Lets the pool skip the task once the connection has closed.
            return !closed;
        }

        public boolean isLongTask() {
            return false;
        }

        public String getPoolName() {
            return "ServiceConnectionPOOL";
        }

        public String getCategory() {
            return request.getClass().getName();
        }

        public void cancel() {
        }

        public void run() {
            // Checked again at run time, since the connection may close while the task is queued.
            if (closed) {
                return;
            }
            request.accept(requestHandler);
        }
    }

    /**
     * The main request handler which will dispatch all requests.
     */
    class RequestDispatcher extends NullVisitor {

        /**
         * visit session close
         *
         * @param _request a <code>IdRequest</code> value
         */
        public void visit(IdRequest _request) {
            // Closes the session whose id the request carries.
            IdReply reply = (IdReply) _request.newReply();
            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            SessionService session = (SessionService) sessions.getHandler(_request.getId());
            if (session == null) {
                reply.setDone(false);
                reply.setException(new JMSException("Unknown session: " + _request.getId()));
                reply.deliver();
                return;
            }
            // The session is unregistered before it is closed, so the reader stops routing to it.
            // Its slot in the policy is released, and after the reply is sent its "session<id>"
            // child, named as when it was created, is removed.
            sessions.unregister(_request.getId());
            session.close();
            reply.setDone(true);

            subject.getPolicy().releaseSession();
            reply.deliver();
            connectionContext.removeChild("session" + _request.getId());
        }

        /**
         * Routes the message to the session whose handler slot matches the message's first value.
         */
        public void visit(PairMessage message) {
            ((SessionService) sessions.getHandler(message.getFirst())).dispatchMessage(message);
        }

        /**
         * visit start connection
         *
         * @param _request a <code>HeartbeatRequest</code> value
         */
        public void visit(HeartbeatRequest _request) {
            // Starts the connection and all sessions. A failure to set the "started" property is
            // printed, and the reply has already gone out as done.
            setStarted(true);

            HeartbeatReply reply = (HeartbeatReply) _request.newReply();
            reply.setDone(true);
            reply.deliver();
            Attribute2 starte = connectionContext.getProperty("started");
            try {
                starte.setValue(new Boolean(true));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * visit stop connection
         *
         * @param _request a <code>SyncRequest</code> value
         */
        public void visit(SyncRequest _request) {
            // Mirror of the start handler: stops every session, replies done, then sets "started"
            // to false.
            setStarted(false);

            SyncReply reply = (SyncReply) _request.newReply();
            reply.setDone(true);
            reply.deliver();
            Attribute2 starte = connectionContext.getProperty("started");
            try {
                starte.setValue(new Boolean(false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * visit createQueue
         *
         * @param _request a <code>ClientNameMessage</code> value
         */
        public void visit(ClientNameMessage _request) {

            // Creates a queue named by the client name in the request, owned by the authenticated
            // subject. Any failure is returned as a JMSException carrying the cause's text.
            ClientNameAckMessage reply = (ClientNameAckMessage) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            try {
                queueService.createQueue(_request.getClientName(), subject);
                reply.setDone(true);
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();

        }

        /**
         * visit createSession
         *
         * @param _request a <code>SubscribeMessage</code> value
         */
        public void visit(SubscribeMessage _request) {

            // Creates a session. checkSessionLimit throws when the subject's policy allows no more
            // sessions, and that is turned into a failed reply.
            SubscribeAckMessage reply = (SubscribeAckMessage) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            try {
                subject.getPolicy().checkSessionLimit();
                // Reader's pending count becomes the new session's id and is used in the
                // "session<id>" entity name, in the SessionService, and in the reply.
                int id = sessions.getPendingCount();

                SessionService session;
                Entity entity = new Entity("session" + id, "session" + id);
                connectionContext.addChild(entity);
                // The session's entity gets descriptive properties. Errors here are printed and do
                // not stop the session from being created.
                try {

                    Attribute2 a = new Attribute2("transacted");
                    entity.addProperty(a.getName(), a);
                    a.setType((booleanClass != null) ? booleanClass : (booleanClass = classForName("java.lang.Boolean")));
                    a.setDescription("事务会话");
                    // The "transacted" property comes from isNoLocal, the same value passed to
                    // SessionService as its third argument.
                    a.setValue(new Boolean(_request.isNoLocal()));

                    Attribute2 b = new Attribute2("ack_mode");
                    entity.addProperty(b.getName(), b);
                    b.setType((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
                    b.setDescription("应答模式");
                    // Prefetch 1 maps to "Auto Ack" and 2 to "Client Ack"; any other value, such
                    // as 0 or 3, maps to "Dup Ack".
                    if (_request.getPrefetch() == 1) b.setValue("Auto Ack");
                    else if (_request.getPrefetch() == 2) b.setValue("Client Ack");
                    else b.setValue("Dup Ack");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                session = new SessionService(subject, id, _request.isNoLocal(),
                        _request.getPrefetch(), outbox, entity);
                // Takes on the connection's current started state before registering, so a session
                // opened after a start runs at once.
                session.setRunning(started);
                sessions.register(session);
                reply.setDone(true);
                // Sends the new session id back to the client through setAckMode.
                reply.setAckMode(id);
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();
        }

        /**
         * visit createTemporaryQueue
         *
         * @param _request a <code>ReceiveMessage</code> value
         */
        public void visit(ReceiveMessage _request) {

            // Creates a temporary queue after the policy check allows one.
            ReceiveAckMessage reply = (ReceiveAckMessage) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            try {
                subject.getPolicy().checkTemporaryQueue();
                String name = queueService.createTemporaryQueue();
                // Recorded so that only this connection may delete it through the delete handler
                // and close removes it.
                temporaryDestinations.add(name);
                reply.setDone(true);
                // The generated queue name is returned to the client as the reply text.
                reply.setText(name);
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();
        }

        /**
         * visit deleteTemporaryQueue
         *
         * @param _request a <code>SelectorMessage</code> value
         */
        public void visit(SelectorMessage _request) {

            // Deletes a temporary queue named by the request's selector field.
            SelectorAckMessage reply = (SelectorAckMessage) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            try {
                String name = _request.getSelector();
                // Names not created by this connection are rejected; the
                // InvalidDestinationException is caught below and returned wrapped in a
                // JMSException.
                if (!temporaryDestinations.contains(name)) {
                    throw new InvalidDestinationException("Not a temporary queue of this connection: " + name);
                }
                queueService.forceDeleteQueue(name);
                namingService.unbindQueue(name);
                temporaryDestinations.remove(name);
                reply.setDone(true);
                // Policy release runs only after deletion, unbinding and list removal all succeed;
                // an earlier failure skips it.
                subject.getPolicy().releaseTemporaryQueue();
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();

        }

        /**
         * Method Text
         *
         * @param _request a <code>TextRequest</code> value
         */
        public void visit(TextRequest _request) {

            // Returns the subject's label as text; a NameRequest sets that label to the client id.
            TextReply reply = (TextReply) _request.newReply();

            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }


            reply.setDone(true);
            reply.setText(subject.getLabel());

            reply.deliver();
        }

        /**
         * visit clientid
         *
         * @param _request a <code>NameRequest</code> value
         */
        public void visit(NameRequest _request) {

            NameReply reply = (NameReply) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            // Builds the client id as name '@' server name, e.g. "app" on server "s1" gives
            // "app@s1". It is assigned before the try so the catch can reset it to null when the
            // user check or registration fails.
            clientId = _request.getName() + '@' + SubsystemManager.getInstance().getServerName();
            try {
                securityService.ensureUser(subject.getValue());
                jmsService.registerClientId(clientId);
                // After registration the id also becomes the subject's label.
                subject.setLabel(clientId);
                reply.setDone(true);
                reply.setName(clientId);
            } catch (Exception e) {
                clientId = null;
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();
        }

        /**
         * visit SessionInfo
         *
         * @param _request a <code>SessionRequest</code> value
         */
        public void visit(SessionRequest _request) {

            // Built before the gate checks and sent as a new SessionInfo on success; nothing from
            // this connection is put into it.
            com.garridex.synchroflow.synchromq.jms.SessionInfo session = new com.garridex.synchroflow.synchromq.jms.SessionInfo();
            SessionReply reply = (SessionReply) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            if (!authenticated) {
                reply.setDone(false);
                reply.setException(new JMSSecurityException("not authenticated"));
                reply.deliver();
                return;
            }

            reply.setDone(true);
            reply.setSession(session);
            reply.deliver();
        }

        /**
         * visit UserNameRequest
         *
         * @param _request a <code>LabelRequest</code> value
         */
        public void visit(LabelRequest _request) {
            // First authentication step. It needs only the version check and stores the user name,
            // which the password step reads later.
            LabelReply reply = (LabelReply) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }

            try {
                username = _request.getLabel();
                // The user must be allowed to log in from this connection's remote host; a refusal
                // fails the reply through the catch.
                securityService.checkLoginHost(username, hostName);
                CacheKeyGenerator cachePool = jmsService.getPool();
                String password = securityService.getPassword(username);
                // A timestamp key made from the user's password is kept in credentials and sent to
                // the client as the payload. The password step checks the client's answer against
                // this stored key.
                credentials = cachePool.newTimestampKey(password);

                reply.setDone(true);
                reply.setPayload(credentials);

            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }

            reply.deliver();
        }


        /**
         * Ignored: no reply is built or delivered.
         */
        public void visit(PayloadRequest _request) {
        }

        /**
         * visit password check
         *
         * @param _request a <code>SerializedRequest</code> value
         */
        public void visit(SerializedRequest _request) {

            // Second authentication step. It compares the client's object with the key issued by
            // the label step, using the same user's password.
            PingMessage reply = (PingMessage) _request.newReply();
            if (!protocolChecked) {
                reply.setDone(false);
                reply.setException(new JMSException("Protocol version not checked"));
                reply.deliver();
                return;
            }


            try {
                CacheKeyGenerator cachePool = jmsService.getPool();


                String password = securityService.getPassword(username);
                if (cachePool.matchesKey(credentials, _request.getObject(), password)) {
                    reply.setDone(true);
                    // On a match the subject for this user is created and the connection counts as
                    // authenticated, which unlocks every gated handler.
                    subject = securityService.createSubject(username, "JMS", connectionInfo);
                    authenticated = true;

                    Attribute2 user = connectionContext.getProperty("user");
                    Attribute2 loginTime = connectionContext.getProperty("login_time");
                    try {
                        user.setValue(username);
                        // Login time is stored as a medium date-and-time string in the given
                        // locale. Failures while setting the "user" or "login_time" property are
                        // printed and do not undo the login.
                        loginTime.setValue(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                Locale.CHINA).format(new Date()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // A mismatch is logged at warn level, and the client gets a
                    // JMSSecurityException instead of a plain JMSException.
                    if (logger.isEnabledFor(Priority.WARN)) {
                        logger.warn("The password " + username + " provided is invalid.");
                    }
                    reply.setDone(false);
                    reply.setException(new JMSSecurityException("invalid password"));
                }
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }
            reply.deliver();
        }

        /**
         * Method visit
         *
         * @param _request a <code>VersionMessage</code> value
         */
        public void visit(VersionMessage _request) {

            // Gate for every other handler except the close-session one. checkVersion throws on a
            // rejected version, so protocolChecked is set only after it returns, and a later
            // failing check leaves an earlier true value in place.
            VersionAckMessage reply = (VersionAckMessage) _request.newReply();
            try {
                FileUtil.checkVersion(_request);
                reply.setDone(true);
                protocolChecked = true;
            } catch (Exception e) {
                reply.setDone(false);
                reply.setException(new JMSException(e.toString()));
            }
            reply.deliver();
        }


    }

}
