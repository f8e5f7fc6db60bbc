package flow.store;

import I18N.I18NTools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import config.Config;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import event.TimeoutEvent;
import event.TimeoutListener;
import subscription.TimerSubscriber;

/**
 * Pool of JDBC connections kept in a TreeSet ordered by lastUsed, so iteration yields the least
 * recently used first. Every access to the set holds lock.
 */
public class ConnectionPool implements TimeoutListener{

    static Logger logger = Logger.getLogger("queue.JDBCConnectionPool");

    private String url;
    private Properties properties;
    private int minSize, maxSize;
    private long timeout;
    private long keepInterval;
    private Set connections;
    private final Object lock;
    boolean closed ;
    private IdleChecker evictor;

    TimerSubscriber timer;
    long connectionCount = 0;

    ConnectionPool(String url, String user, String password) throws SwapException {
        if (logger.isDebugEnabled()) logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.56"));

        timer =  (TimerSubscriber)
                SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");

        // Defaults are 10 and 30 connections, a one hour idle timeout and a 30 minute check
        // interval. A timeout or interval of 0 or less turns that timer off, and a negative max
        // removes the upper bound.
        this.minSize = Config.getInt("queues#jdbc#min",10);
        this.maxSize = Config.getInt("queues#jdbc#max",30);
        this.timeout = Config.getLong("queues#jdbc#timeout",60L*60L*1000L);      // 1 hour
        this.keepInterval = Config.getLong("queues#jdbc#keepinterval",30*60L*1000L); // 30 minutes
        this.connections = new TreeSet();
        this.lock = new Object();
        this.closed = false;
        this.evictor = new IdleChecker();
        this.url = url;


// create the initial connections, so connection errors show up right away
        try {
            // Every later newConnection call reuses these properties, so they must be filled
            // before the first connection is opened.
            this.properties = new Properties();
            this.properties.put("user",user);
            this.properties.put("lockWaitTime","60000");
            this.properties.put("password",password);
            if (url.startsWith("jdbc:hsqldb")) {
                this.properties.put("hsqldb.default_table_type",new String("cached"));
            }
            // Opening minSize connections here makes a bad url or bad credentials fail the
            // constructor with a SwapException.
            for (int i=0; i<minSize; i++) {
                this.connections.add(new PooledConnection(newConnection()));
            }
        } catch(SQLException ex) {
            if (logger.isEnabledFor(Priority.ERROR)) logger.error(ex.getStackTrace());
            throw new SwapException(ex.toString());
        }
        // The timers are subscribed only after the pool was filled, so a failed constructor leaves
        // no subscription behind.
        if (timeout > 0) {
            timer.subscribe(timeout,this,true);
        }
        if (keepInterval > 0) {
            timer.subscribe(keepInterval,evictor,true);
        }
    }

    public PooledConnection acquire() throws SwapException {
        PooledConnection conn=null;
        synchronized(lock) {
            // Takes the first idle connection, or opens a new one while below maxSize. Otherwise
            // it waits until release or close calls notifyAll. Interrupts are ignored and
            // the loop simply retries.
            while (!closed) {
                conn = null;
                Iterator it = connections.iterator();
                while (it.hasNext()) {
                    PooledConnection candidate = (PooledConnection)it.next();
                    if (candidate.isAvailable()) {
                        conn = candidate;
                        break;
                    }
                }
//create new connection, if needed
                if ((conn == null) && (maxSize < 0 || connections.size() < maxSize)) {
                    try {
                        conn = new PooledConnection(newConnection());
                    } catch(SQLException ex) {
                        if (logger.isEnabledFor(Priority.ERROR)) logger.error(ex.getStackTrace());
                        throw new SwapException(ex.toString());
                    }

                    connections.add(conn);
                } 
//return connection, if exists
                if (conn != null) {
                    // Marked in use while still holding lock, so no other caller can be handed the
                    // same connection.
                    conn.markInUse();
                    return conn;
                }
                try {
                    lock.wait();
                } catch (InterruptedException ex) {}
            }
        }
        // Reached only after close has set closed.
        throw new SwapException("System has shutdown");
    }


/**
 * Creates a new connection to the database
 */
    private Connection newConnection() throws SQLException{
        return DriverManager.getConnection(url,properties);
    }

    /**
     * Runs every timeout ms. It walks oldest first and closes idle expired connections, but never
     * goes below minSize. Expired connections that are in use are skipped. The first unexpired one
     * ends the walk.
     */
    public void handle(TimeoutEvent e) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            int size = connections.size();
            Iterator iter = connections.iterator();
            while (iter.hasNext() && (size > minSize)) {
                PooledConnection cur = (PooledConnection)iter.next();
                if (cur.isExpired(now)) {
                    if (cur.isAvailable()) {
                        cur.closeConnection();
                        iter.remove();
                        size--;
                    }
                } else {
                    break;              // short-circuit, as sorted set will give expired connections first
                }
                
            }

        }
    }
    /**
     * The timers are dropped before closing. Connections still in use are closed as well.
     * notifyAll wakes callers waiting in acquire, and they then throw. Any exception here is
     * swallowed.
     */
    void close() {
        try {
            if (timeout > 0) {
                timer.unsubscribe(timeout, this);
            }
            if (keepInterval > 0) {
                timer.unsubscribe(keepInterval, evictor);
            }
            synchronized(lock) {
                Iterator i = connections.iterator();
                while (i.hasNext()) {
                    PooledConnection c = (PooledConnection)i.next();
                    c.closeConnection();
                }
                connections.clear();
                closed=true;
                lock.notifyAll();

            }
        } catch (Exception ex) {}
    }

    /**
     * Runs every keepInterval ms. Each idle connection is probed with a query on the subscriptions
     * table, and one that fails is closed and removed. The pool is then refilled to minSize. A
     * failed refill is only logged and is retried on the next run.
     */
    class IdleChecker implements TimeoutListener {
        public void handle(TimeoutEvent e) {
            String sql = JdbcSwap2.subscriptionsTable;
            synchronized(lock) {
                PooledConnection cur;
                Iterator it = connections.iterator();
                while (it.hasNext()) {
                    cur = (PooledConnection)it.next();
                    if (cur.isAvailable()) {
// check, if connection is still up
                        Statement stmt = null;
                        ResultSet rset = null;
                        try {

                            stmt = cur.getConnection().createStatement();

                            rset = stmt.executeQuery("select  DURABLEQUEUENAME from  "+sql);
                        } catch (SQLException  ex) {
                            cur.closeConnection();
                            it.remove();
                        } finally {
                            try {
                                if (rset!=null) rset.close();
                                if (stmt!=null) stmt.close();
                            } catch (SQLException ex2) {}
                        }
                    }
                }
                int size = connections.size();
                if (size < minSize) {
                    try {
                        for (int i=0; i<(minSize-size); i++) {
                            connections.add(new PooledConnection(newConnection()));
                        }
                    } catch(SQLException ex) {
                        if (logger.isEnabledFor(Priority.WARN)) logger.warn(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.57") + ex.getStackTrace());
                    }
                }
            }
        }
    }

    class PooledConnection implements Comparable {
        private Connection connection;
        long lastUsed;
        private boolean available;
        final long number = connectionCount++;

        PooledConnection(Connection connection) {
            this.connection = connection;
            this.lastUsed = System.currentTimeMillis();
            this.available = true;
        }

        synchronized boolean isExpired(long time) {
            // With a timeout of 3600000, a connection last used exactly 3600000 ms ago already
            // counts as expired.
            if (time-lastUsed >= timeout) return true;
            return false;
        }
        synchronized void setLastUsed(long time) {lastUsed=time;}
        public Connection getConnection() {return connection;}
        void markAvailable() {available = true;}
        void markInUse() {available = false;}
        boolean isAvailable() { return available; }

        void closeConnection() {
            try {
                connection.close();
            } catch (SQLException ex) {}
        }
        /**
         * lastUsed is the sort key, so the connection must leave the set before it changes and be
         * re-added afterwards. Otherwise the TreeSet can no longer find it. It is marked available
         * only then, under lock, so the expiry timer never sees it available with its old time.
         */
        void release() {
            synchronized(lock) {
// remove from the pool and add again, so it gets sorted again
                connections.remove(this);
                this.setLastUsed(System.currentTimeMillis());
                connections.add(this);
                markAvailable();
                lock.notifyAll();
            }
        }

        public int compareTo(Object o) {
            PooledConnection pc = (PooledConnection)o;
            // Connections last used in the same millisecond are ordered by creation, so the set
            // keeps each of them instead of dropping one as a duplicate (and leaking it open).
            if (this.lastUsed == pc.lastUsed) return this.number < pc.number ? -1 : this.number == pc.number ? 0 : 1;
            // Maps the sign of the long difference to -1, 0 or 1, because the difference itself
            // cannot be returned as an int.
            return this.lastUsed-pc.lastUsed > 0 ? 1 : this.lastUsed-pc.lastUsed == 0 ? 0 : -1;
        }
    }
}
