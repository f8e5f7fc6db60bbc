/*
 * A long-running pool task that drives one blocking socket connection: run calls the connection's
 * Pump step in a loop until the stopped flag is set. A missing pump, an exception or a call to
 * cancel hands the connection to the network worker pool for disconnection. The worker pool is
 * fetched in the constructor, so the network subsystem must be active before a task is built.
 */
package net.melroro;

import app.threadpool.Task;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystem;

import org.apache.log4j.Logger;

public class BlockingConnectionTask implements Task {
    static Logger logger = Logger.getLogger("net.BlockingHandler");

    NetSubsystem network;
    ConnectionPool connectionPool;
    boolean stopped;
    SocketConnection connection;

    public BlockingConnectionTask(SocketConnection connection) {
        this.stopped = false;
        this.connection = connection;

        // The cast assumes the subsystem registered under this key is a NetSubsystem; its worker
        // pool receives every disconnect request from this task.
        this.network = (NetSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
        this.connectionPool = network.getWorkerPool();
    }

    public boolean canRun() {
        return !stopped;
    }

    public boolean isLongTask() {
        return true;
    }

    public String getPoolName() {
        return "NetworkConnectionPOOL";
    }

    public String getCategory() {
        return connection.toString();
    }

    public void cancel() {
        // The loop in run checks the flag only between steps, so it ends once the current step
        // returns.
        connectionPool.scheduleDisconnect(connection);
        stopped = true;
    }

    public void run() {
        Pump pump = connection.getPump();
        // Without a pump there is nothing to drive, so the connection is handed off for
        // disconnection at once.
        if (pump == null) {
            connectionPool.scheduleDisconnect(connection);
            stopped = true;
            return;
        }
        try {
            while (!stopped) {
                pump.step();
            }
        }
        catch (Exception e) {
            // An exception after cancel is treated as the end of the loop, and no second
            // disconnect is requested.
            if (!stopped) {
                connectionPool.scheduleDisconnect(connection);
                stopped = true;
            }
        }
    }
}
