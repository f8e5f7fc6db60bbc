/*
 * Tracks live connections and mirrors each one as a child Entity of a statistics tree, holding
 * connect time and throughput figures. addConnection registers the connection and builds its
 * entity. scheduleDisconnect marks the connection closing and submits a Disconnector to the thread
 * pool, which later removes it from the set, closes it and drops its entity. updateStatistics
 * turns each connection's input and output counters into rates over the time since the previous
 * call, adds them to running totals and resets the counters. Every access to the connection set is
 * made under this object's lock.
 */
package net.melroro;

import app.threadpool.ManagedPool;
import app.threadpool.Task;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import entity.Attribute2;
import entity.Entity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class ConnectionManager implements ConnectionPool {
    /**
     * Looked up from the subsystem manager in the constructor; Disconnector tasks are submitted to
     * it.
     */
    ManagedPool threadPool;
    HashSet connections;
    DecimalFormat format;
    /**
     * Time of the previous updateStatistics call in milliseconds, or -1 after construction or
     * resetTimer.
     */
    long lastTime;
    /**
     * Parent entity; each connection's child is stored under the connection's toString, its
     * address:port.
     */
    Entity statistics;

    public ConnectionManager(Entity statistics) {
        this.statistics = statistics;
        // US symbols fix the grouping and decimal marks, so updateStatistics can parse back the
        // strings it formats; e.g. 1234.5 becomes "1,234.50".
        this.format = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(Locale.US));
        this.threadPool = null;
        this.connections = new HashSet();
        this.lastTime = -1;

        this.threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
    }

    /**
     * Return active connections count
     *
     * @return int Active connections count
     */
    public synchronized int getConnectionCount() {
        return connections.size();
    }

    /**
     * Add connection to the list
     *
     * @param con Connection to add
     */
    public synchronized void addConnection(Connection2 con) {
        // A null connection is ignored. Adding the same object again leaves the set unchanged, but
        // a new statistics entity is still built.
        if (con == null)
            return;

        connections.add(con);
        // Both ID and name are address:port, the key that updateStatistics and removeConnection
        // look up later.
        Entity entityCon = new Entity(con.toString(), con.toString());
        statistics.addChild(entityCon);

        try {
            Attribute2 attr;
            attr = new Attribute2("connect_time");
            entityCon.addProperty(attr.getName(), attr);
            // The String class object is cached in a static field on first use, so later
            // attributes reuse it.
            attr.setType((ConnectionManager.stringClass != null) ? ConnectionManager.stringClass :
                    (ConnectionManager.stringClass = ConnectionManager.classForName("java.lang.String")));
            attr.setDisplayName("连接时间");
            // Connect time is stored as a medium date-and-time string in the Chinese locale.
            attr.setValue(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA).format(new Date()));

            attr = new Attribute2("input_throughput_rate");
            entityCon.addProperty(attr.getName(), attr);
            attr.setType((ConnectionManager.stringClass != null) ? ConnectionManager.stringClass :
                    (ConnectionManager.stringClass = ConnectionManager.classForName("java.lang.String")));
            attr.setDisplayName("接收速率");
            // Figures start as the string "0.0"; updateStatistics parses the totals back and adds
            // to them.
            attr.setValue("0.0");

            attr = new Attribute2("output_throughput_rate");
            entityCon.addProperty(attr.getName(), attr);
            attr.setType((ConnectionManager.stringClass != null) ? ConnectionManager.stringClass :
                    (ConnectionManager.stringClass = ConnectionManager.classForName("java.lang.String")));
            attr.setDisplayName("发送速率");
            attr.setValue("0.0");

            attr = new Attribute2("input_throughput");
            entityCon.addProperty(attr.getName(), attr);
            attr.setType((ConnectionManager.stringClass != null) ? ConnectionManager.stringClass :
                    (ConnectionManager.stringClass = ConnectionManager.classForName("java.lang.String")));
            attr.setDisplayName("接收字节数");
            attr.setValue("0.0");

            attr = new Attribute2("output_throughput");
            entityCon.addProperty(attr.getName(), attr);
            attr.setType((ConnectionManager.stringClass != null) ? ConnectionManager.stringClass :
                    (ConnectionManager.stringClass = ConnectionManager.classForName("java.lang.String")));
            attr.setDisplayName("发送字节数");
            attr.setValue("0.0");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void scheduleDisconnect(Connection2 con) {
        if (con == null)
            return;

        // Either flag makes a repeat request do nothing, so at most one Disconnector is submitted
        // for each connection.
        if (con.isClosing() || con.isClosed())
            return;

        con.markClosing();
        threadPool.submit(new Disconnector(con));
    }

    public synchronized void disconnectAll() {
        // iterate over a copy, removeConnection modifies the set
        for (Iterator i = new ArrayList(connections).iterator(); i.hasNext();) {
            Connection2 con = (Connection2) i.next();
            // Runs on the caller's thread while holding the lock, so every connection is closed
            // before disconnectAll returns.
            removeConnection(con);
        }
    }

    /**
     * Remove connection and close it
     *
     * @param con Connection to remove
     */
    private void removeConnection(Connection2 con) {
        // Only the set removal takes the lock; when a Disconnector calls this, close and the
        // statistics removal run outside it.
        synchronized (this) {
            connections.remove(con);
        }

        // Skips close when the connection has already closed itself.
        if (!con.isClosed())
            con.close();

        statistics.removeChild(con.toString());
    }

    public void resetTimer() {
        lastTime = -1;
    }

    public synchronized void updateStatistics() {
        long currentTime = System.currentTimeMillis();
        // Elapsed seconds since the previous call. E.g. 2500 ms gives 2.5, so 5120 counted bytes
        // give a rate of 5120 / 1024 / 2.5 = "2.00".
        double secs = (currentTime - lastTime) / 1000.0;

        for (Iterator i = connections.iterator(); i.hasNext();) {
            Connection2 con = (Connection2) i.next();
            if (con == null) continue;

            ByteCounter incounter = con.getInputCounter();
            ByteCounter outcounter = con.getOutputCounter();
            // Relies on the child entity and the four attributes that addConnection created for
            // this connection.
            Entity entityCon = statistics.getChild(con.toString());
            Attribute2 attrInRate = entityCon.getProperty("input_throughput_rate");
            Attribute2 attrOutRate = entityCon.getProperty("output_throughput_rate");
            Attribute2 attrInThr = entityCon.getProperty("input_throughput");
            Attribute2 attrOutThr = entityCon.getProperty("output_throughput");

            try {
                // Rates are kilobytes per second over the interval. Totals are kilobytes, built by
                // parsing the previous formatted total and adding this interval's count.
                attrInRate.setValue(format.format(new Double(incounter.getBytes() / 1024.0 / secs)));
                attrOutRate.setValue(format.format(new Double(outcounter.getBytes() / 1024.0 / secs)));

                attrInThr.setValue(format.format(new Double(format.parse((String) attrInThr.getValue()).doubleValue() + (incounter.getBytes() / 1024.0))));
                attrOutThr.setValue(format.format(new Double(format.parse((String) attrOutThr.getValue()).doubleValue()  + (outcounter.getBytes() / 1024.0))));
            } catch (Exception e) {
            }

            // The counters are reset whether or not the update above succeeded, so each one holds
            // only the bytes counted since this call.
            incounter.resetBytes();
            outcounter.resetBytes();
        }
        lastTime = currentTime;
    }

    public String toString() {
        return "ConnectionManager";
    }

    /**
     * Task that performs the deferred removal on the thread pool; canRun turns false once the
     * connection is closed, and cancel does nothing.
     */
    private class Disconnector implements Task {
        Connection2 con;

        Disconnector(Connection2 con) {
            this.con = con;
        }

        public boolean canRun() {
            return !con.isClosed();
        }

        public boolean isLongTask() {
            return false;
        }

        public String getPoolName() {
            return "NetworkConnectionMgrPOOL";
        }

        public String getCategory() {
            return "ConnectionManager's Disconnector for Connection: " + con;
        }

        public void cancel() {
        }

        public void run() {
            removeConnection(con);
        }
    }

    static Class stringClass;

    /**
     * Resolves a class by name and turns the checked ClassNotFoundException into an Error, so the
     * call can be used inside the attribute expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
