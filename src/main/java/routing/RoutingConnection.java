/*
 * Manages one server-to-server routing link: it wires a reader, writer and request dispatcher onto
 * a connection, runs a handshake of version check, server-name exchange and optional challenge
 * login, and then forwards incoming JMS query messages into local queues. The side whose
 * connection handler is not a TcpListenerConfig drives the handshake from a pool task; the other
 * side answers each step in MessageHandler, which refuses steps taken out of order. Incoming
 * requests reach handle, are queued as WriteTasks on the shared pool and are visited there. The
 * flags versionChecked, nameExchanged and authenticated gate later steps, and close fails pending
 * calls and closes cached producer sessions.
 */
package routing;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.naming.NamingSubsystem;
import com.garridex.synchroflow.synchromq.net.AbstractNetEntity;
import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import messaging.NoServiceException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestHandler;
import messaging.RequestManager;

import app.cache.CacheException;
import app.cache.CacheKeyGenerator;
import app.cache.SecuritySubsystem;

import app.queue.ProcessingException;
import app.queue.QueueException2;
import app.queue.QueueSubsystem;
import app.queue.SwapException;

import app.session.ProducerSession;

import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.threadpool.Task;

import app.wire.LabelReply;
import app.wire.LabelRequest;
import app.wire.NullVisitor;
import app.wire.PingMessage;
import app.wire.QueryReply;
import app.wire.QueryRequest;
import app.wire.SerializedRequest;
import app.wire.ServerConnectReply;
import app.wire.ServerConnectRequest;
import app.wire.VersionAckMessage;
import app.wire.VersionMessage;

import jms.message.JmsMessage;

import macaddress.FileUtil;

import net.config.TcpListenerConfig;

import net.melroro.Connection2;

import service.SyncNetReader;

import subscription.TimerSubscriber;

import transaction.ConsumerTransaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class RoutingConnection implements RequestHandler
{
    static Logger log = Logger.getLogger("routing.ConnectionService");
    NamingSubsystem namingService;
    NetSubsystemBase network;
    SecuritySubsystem security;
    TimerSubscriber timer;
    ManagedPool threadPool;
    QueueSubsystem queue;

    Pool pool = null;
    RoutingListener listener = null;
    CacheKeyGenerator authenticator;
    /**
     * Once true, new requests are rejected and queued tasks stop running.
     */
    boolean closed=false;
    AbstractNetEntity reader;
    AbstractNetHandler writer;
    RequestManager dispatcher;
    String serverName = null;
    /**
     * Producer sessions cached by target queue name; guarded by synchronizing on this map during
     * query routing.
     */
    HashMap sessions = new HashMap();
    /**
     * Maps each RouteInfo's path string to the route; every access is synchronized on this map.
     */
    HashMap routes = new HashMap(); // system route table
    String description = null;
    Connection2 connection;
    /**
     * Keepalive interval for the timer subscriptions; zero or less means reader and writer are
     * never subscribed.
     */
    long timeout = 0;
    boolean local = false;
    boolean versionChecked = false;
    boolean nameExchanged = false;
    boolean authenticated = false;
    /**
     * A null caseName means the answering side requires no login.
     */
    String caseName;
    Serializable credential;
    MessageHandler handler;

    RoutingConnection( RoutingListener listener, String caseName, CacheKeyGenerator authenticator, Connection2 conn )throws Exception
    {
        this.caseName   = caseName;
        this.credential = null;
        this.handler    = new MessageHandler();
        this.listener   = listener;
        this.authenticator = authenticator;
        connection        = conn;
        // Local is chosen when the connection handler is a TcpListenerConfig; that side waits for
        // the peer to start the handshake.
        local = (conn.getHandler() instanceof TcpListenerConfig);
        network = (NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
        namingService = (NamingSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$naming");
        security = (SecuritySubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$security");
        timer = (TimerSubscriber)SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
        threadPool = (ManagedPool)SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
        queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
        if (local)
        {
            // On the answering side the interval comes from the handler; the driving side instead
            // takes it from the peer's ServerConnectReply.
            timeout = conn.getHandler().getSessionKey();
        }
        else
        {
            // The driving side marks itself authenticated at once, since only the answering side
            // checks credentials.
            authenticated = true;
        }
        description = conn.toString();
        dispatcher  = new RequestManager(1);
        // A connection typed "blocking" gets the stream-based reader and writer; any other type
        // uses the channel-based pair.
        if ( conn.getType().equals("blocking") )
        {
            writer = new SyncNetWriter( conn );
            reader = new SyncNetReader( dispatcher, conn );
        }
        else
        {
            writer = new AsyncNetWriter( conn );
            reader = new AsyncNetReader( dispatcher, conn );
        }
        // Wiring order: outgoing calls go through the writer, the reader passes incoming requests
        // to this handler and replies to the writer, and the connection pumps data into the
        // reader.
        dispatcher.setTransport( writer );
        reader.register( this );
        reader.setReplyHandler( writer );
        conn.setPump( reader );
        pool = threadPool.getPool("RouteConnectionPOOL"); // thread pool to process request or net message.
        if (!local)
        {
            // The handshake runs on the pool rather than in the constructor, because each step
            // waits on dispatcher.invoke for the peer's reply.
            pool.submit( new PrologueTask() );
        }
    }

    // The handshake process read version,server name,password,and so on.
    private void handshake ()throws Exception
    {
        // Step one: the peer must accept protocol version 2.0.0; a failed ack rethrows its
        // exception, which aborts the handshake and, through PrologueTask, the connection.
        VersionAckMessage ack = (VersionAckMessage)dispatcher.invoke( new VersionMessage(2,0,0) );
        if ( !ack.isDone() )
        {
            throw ack.getException();
        }
        versionChecked = true;
        ServerConnectReply reply = (ServerConnectReply)dispatcher.invoke(
                                       new ServerConnectRequest(SubsystemManager.getInstance().getServerName() ) );
        if ( !reply.isDone() )
        {
            throw reply.getException();
        }
        // The answering side sends its own interval, which replaces the local one, so both ends
        // subscribe with the same value.
        timeout     = reply.getKeepaliveInterval();
        serverName  = reply.getServerName();
        listener.setServerName(serverName);
        nameExchanged = true;
        if ( reply.isAuthRequired() ) // login check
        {
            // Challenge login: fetch the peer's credential payload, hash it with caseName and send
            // the result back; the peer compares it in visit(SerializedRequest).
            LabelReply labelReply = (LabelReply)dispatcher.invoke( new LabelRequest(serverName) );
            byte[]s = null;
            byte[] encodedkey = null;
            if ( !labelReply.isDone() )
            {
                throw labelReply.getException();
            }
            Serializable payload = labelReply.getPayload();
            Serializable key     = new CacheKeyGenerator().hashKey( payload, caseName );
            PingMessage ping     = (PingMessage)dispatcher.invoke( new SerializedRequest(key) );
            if ( !ping.isDone() )
            {
                throw ping.getException();
            }
        }
        // Registers reader and writer with the timer at this interval; close later unsubscribes
        // them using the same value, so timeout must not change in between.
        if ( timeout > 0 )
        {
            timer.subscribe( timeout, reader, true );
            timer.subscribe( timeout, writer, true );
        }
    }

    String getServerName()
    {
        return serverName;
    }

    /**
     * Returns true only for a new path; a duplicate path replaces the stored route and returns
     * false.
     */
    boolean addRoute( RouteInfo route )
    {
        synchronized(routes)
        {
            return routes.put( route.getPath(), route ) == null;
        }
    }

    /**
     * Removes by path key; an unknown key leaves the table unchanged.
     */
    void removeRoute( String key )
    {
        synchronized(routes)
        {
            RouteInfo route = (RouteInfo)routes.remove(key);
        }
    }

    /**
     * Copies the routes into an array in the map's iteration order, empty when there are no
     * routes; with flush true the table is cleared in the same locked block, so no route added in
     * between is lost.
     */
    RouteInfo[] drainRoutes( boolean flush )
    {
        RouteInfo[] routeInfo = null;
        synchronized(routes)
        {
            routeInfo = new RouteInfo[routes.size()];
            int index = 0;
            for ( Iterator i = routes.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)i.next();
                routeInfo[index++] = (RouteInfo)entry.getValue();
            }
            if ( flush )
            {
                routes.clear();
            }
        }
        return routeInfo;
    }

    // send a JMS message to a target.
    private long routeMessage(String targetName, JmsMessage query) throws Exception
    {
        // Opens and caches one producer session per target on first use; this method is not
        // synchronized itself, so its callers hold the sessions lock.
        ProducerSession session = (ProducerSession)sessions.get(targetName);
        if ( session == null )
        {
            session = queue.openSender(targetName,null);
            sessions.put(targetName,session);
        }
        // Each message is sent in its own transaction and committed at once; the session's delay
        // is returned and becomes the reply timestamp.
        ConsumerTransaction tx = session.createProducer();
        tx.send(query);
        tx.commit();
        return session.getDelay();
    }

    // put request to the thread pool for transfering.
    public void handle(Request request)
    {
        // Each incoming request becomes a WriteTask, so the visit methods run on
        // RouteConnectionPOOL threads.
        pool.submit(new WriteTask(request));
    }

    boolean isClosed()
    {
        return closed;
    }

    void close()
    {
        // Repeat calls return here, so cleanup runs once.
        if (closed)
        {
            return;
        }
        closed = true;
        if ( timeout > 0 )
        {
            timer.unsubscribe(timeout, reader);
            timer.unsubscribe(timeout, writer);
        }
        // Any call still pending in the dispatcher is failed with NoServiceException.
        dispatcher.failAll( new NoServiceException("closing routing connection") );
        if ( sessions.size() > 0 )
        {
            for ( Iterator i = sessions.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)i.next();
                ProducerSession session = (ProducerSession)entry.getValue();
                // A session that fails to close is skipped so the rest still close.
                try
                {
                    session.close();
                }
                catch (Exception ex)
                {
                }
            }
            sessions.clear();
        }
    }

    public Reply request(Request request)throws Exception
    {
        // After close, callers get an exception instead of a dispatched request.
        if (closed)
        {
            throw new Exception("RoutingConnection is closed");
        }
        return dispatcher.invoke(request);
    }

    public String toString()
    {
        return description;
    }

    /**
     * Answers each handshake step on the side that waits for the peer, and routes query messages;
     * each visit delivers its reply even on failure.
     */
    class MessageHandler extends NullVisitor
    {
        public void visit( ServerConnectRequest request )
        {
            ServerConnectReply reply = (ServerConnectReply)request.newReply();
            // A name exchange before the version check is refused, and because nameExchanged stays
            // false the link is disconnected after the reply.
            if ( !versionChecked )
            {
                reply.setDone( false );
                reply.setException( new Exception("version not checked") );
            }
            else
            {
                serverName = request.getServerName();
                try
                {
                    reply.setDone( true );
                    reply.setServerName( SubsystemManager.getInstance().getServerName() );
                    // Login is required exactly when this side has a caseName.
                    reply.setAuthRequired( caseName != null );
                    reply.setKeepaliveInterval(timeout);
                    listener.setServerName(serverName);
                    if ( timeout > 0 )
                    {
                        timer.subscribe( timeout, reader, true );
                        timer.subscribe( timeout, writer, true );
                    }
                    // With no caseName the link is usable at once and is handed to the listener
                    // now; otherwise that waits for visit(SerializedRequest).
                    authenticated = ( caseName == null );
                    nameExchanged = true;
                    if ( authenticated )
                    {
                        listener.setRoutingConnection( RoutingConnection.this );
                    }
                }
                catch (Exception ex)
                {
                    // If the failure comes before nameExchanged is set, the link is disconnected
                    // after this reply.
                    reply.setDone( false );
                    reply.setException( ex );
                }
            }
            // The reply goes out before the disconnect, so the peer receives the failure.
            reply.deliver();
            if ( !nameExchanged )
            {
                network.getWorkerPool().scheduleDisconnect( connection );
            }
        }

        public void visit( LabelRequest request )
        {
            LabelReply reply = (LabelReply)request.newReply();
            if ( !versionChecked )
            {
                reply.setDone( false );
                reply.setException( new Exception("version not checked") );
                reply.deliver();
                return;
            }
            if ( !nameExchanged )
            {
                reply.setDone( false );
                reply.setException( new Exception("Server name exchange failure") );
                reply.deliver();
                return;
            }
            try
            {
                // A fresh timestamp key is kept in credential; the later SerializedRequest must
                // match this value.
                credential = authenticator.newTimestampKey(caseName);
                reply.setDone(true);
                reply.setPayload(credential);
            }
            catch( Exception ex)
            {
                reply.setDone(false);
                reply.setException(ex);
            }
            reply.deliver();
        }

        public void visit(SerializedRequest request)
        {
            PingMessage reply = (PingMessage)request.newReply();
            if ( !versionChecked )
            {
                reply.setDone( false );
                reply.setException( new Exception("version not checked") );
                reply.deliver();
                return;
            }
            if ( !nameExchanged )
            {
                reply.setDone( false );
                reply.setException( new Exception("Server name exchange failure") );
                reply.deliver();
                return;
            }
            try
            {
                // Compares the peer's answer with the stored credential under caseName; a match
                // authenticates and registers the link, and a mismatch replies with
                // CacheException.
                if ( authenticator.matchesKey(credential,request.getObject(),caseName ) )
                {
                    authenticated = true;
                    reply.setDone(true);
                    listener.setRoutingConnection(RoutingConnection.this);
                }
                else
                {
                    reply.setDone(false);
                    reply.setException(new CacheException("Wrong password!"));
                }
            }
            catch (Exception ex)
            {
                reply.setDone(false);
                reply.setException(ex);
            }
            reply.deliver();
        }

        public void visit(VersionMessage m)
        {
            VersionAckMessage reply = (VersionAckMessage)m.newReply();
            try
            {
                // checkVersion throws on an unacceptable version; only success sets
                // versionChecked, which the later steps require.
                FileUtil.checkVersion(m);
                reply.setDone(true);
                versionChecked = true;
            }
            catch( Exception e)
            {
                reply.setDone(false);
                reply.setException(e);
            }
            reply.deliver();
        }

        public void visit(QueryRequest request)
        {
            QueryReply reply = (QueryReply)request.newReply();
            // Queries before login completes are refused without touching any queue.
            if( !authenticated )
            {
                reply.setDone(false);
                reply.setException(new Exception("Authentication failure!"));
                reply.deliver();
                return;
            }
            long timestamp=0;
            JmsMessage query = request.getQuery();
            // The whole routing step holds the sessions lock, so other pool tasks cannot open or
            // remove cached sessions at the same time.
            synchronized (sessions)
            {
                String queueName = null;
                try
                {
                    query.removeProperty("JMS_ILINK_SWAPID");
                    query.removeProperty("JMS_ILINK_ASID");
                    // A routing key equal to this server's name delivers to the named queue; any
                    // other key goes to that server's proxy queue, e.g. key B on server A targets
                    // proxy$B.
                    if (query.getRoutingKey().equals(SubsystemManager.getInstance().getServerName()) )        // it is to my local server.
                    {
                        queueName = query.getQueueName3();  // get target queueName
                    }
                    else
                    {
                        queueName = new StringBuffer().append("proxy$").append(query.getRoutingKey()).toString();
                    }
                    timestamp = routeMessage(queueName, query);  // routing message to the queue.
                }
                catch (SwapException swap)
                {
                    // SwapException keeps the cached session; unless the target is remote, the
                    // message is tagged with the reason and sent to the unroutable queue. A remote
                    // target gets no fallback, and the reply still reports success.
                    if ( !queue.isRemoteQueue(queueName) )
                    {
                        try
                        {
                            query.setStringProperty("JMS_ILINK_UR_REASON", swap.toString() );
                            routeMessage( RoutingSubsystem.unroutableQueueName, query );
                        }
                        catch (Exception ex)
                        {
                            reply.setDone(false);
                            reply.setException(ex);
                            reply.deliver();
                            return;
                        }
                    }
                }
                catch (QueueException2 qe )
                {
                    // Queue and processing errors drop the cached session so the next message
                    // reopens it, then take the same unroutable fallback unless the target is
                    // remote.
                    if ( queueName != null )
                    {
                        sessions.remove(queueName);
                    }
                    if ( !queue.isRemoteQueue(queueName) )
                    {
                        try
                        {
                            query.setStringProperty("JMS_ILINK_UR_REASON", qe.toString() );
                            routeMessage( RoutingSubsystem.unroutableQueueName, query );
                        }
                        catch (Exception e)
                        {
                            reply.setDone(false);
                            reply.setException(e);
                            reply.deliver();
                            return;
                        }
                    }
                }
                catch (ProcessingException pe)
                {
                    if ( queueName != null )
                    {
                        sessions.remove(queueName);
                    }
                    if ( !queue.isRemoteQueue(queueName) )
                    {
                        try
                        {
                            query.setStringProperty("JMS_ILINK_UR_REASON", pe.toString() );
                            routeMessage( RoutingSubsystem.unroutableQueueName, query );
                        }
                        catch (Exception e)
                        {
                            reply.setDone(false);
                            reply.setException(e);
                            reply.deliver();
                            return;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any other failure always goes to the unroutable queue, whether the target is
                    // remote or not.
                    if (queueName != null)
                    {
                        sessions.remove(queueName);
                    }
                    try
                    {
                        query.setStringProperty("JMS_ILINK_UR_REASON", ex.toString() );
                        routeMessage( RoutingSubsystem.unroutableQueueName, query );
                    }
                    catch (Exception e)
                    {
                        reply.setDone(false);
                        reply.setException(e);
                        reply.deliver();
                        return;
                    }
                }
            }
            // Reached on success or after a fallback; timestamp stays 0 when the message went to
            // the unroutable queue or was not sent for a remote target.
            reply.setDone(true);
            reply.setTimestamp(timestamp);
            reply.deliver();
        }
    }

    private class WriteTask implements Task
    {
        Request request = null;

        WriteTask(Request r)
        {
            this.request = r;
        }

        /**
         * canRun reports false after close; run also checks closed in case the task starts anyway.
         */
        public boolean canRun()
        {
            return !closed;
        }

        public boolean isLongTask()
        {
            return false;
        }

        public String getPoolName()
        {
            return "RouteConnectionPOOL";
        }

        public String getCategory()
        {
            return request.getClass().getName();
        }

        public void cancel()
        {
        }

        public void run()
        {
            if (closed)
            {
                return;
            }
            // Double dispatch into the matching MessageHandler.visit overload.
            request.accept(handler);
        }
    }

    private class PrologueTask implements Task
    {
        public boolean canRun()
        {
            return true;
        }

        public boolean isLongTask()
        {
            return false;
        }

        public String getPoolName()
        {
            return "RouteConnectionPOOL";
        }

        public String getCategory()
        {
            return "PrologueProcessor";
        }

        public void cancel()
        {
        }

        public void run()
        {
            try
            {
                // Handshake first; only a complete handshake registers the link with the listener,
                // and any failure disconnects it.
                handshake();
                listener.setRoutingConnection(RoutingConnection.this);
            }
            catch (Exception e)
            {
                network.getWorkerPool().scheduleDisconnect( connection );
            }
        }
    }
}
