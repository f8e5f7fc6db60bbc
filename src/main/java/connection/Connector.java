/*
 * Base class for active connectors. startConnecting tries once and, when the idle timeout is
 * positive, subscribes to the timer so that each timeout calls connect again. Subclasses make
 * connect a no-op while they are connected. onDisconnect unsubscribes at most once, guarded by the
 * scheduled flag.
 */
package connection;

import com.garridex.synchroflow.synchromq.SubsystemManager;

import event.TimeoutEvent;
import event.TimeoutListener;
import net.config.NamedListenerConfig;
import subscription.TimerSubscriber;

/**
 * 连接建立器，扮演主动连接对方的角色；
 * 建立的链接为SocketConnection（阻塞式）或者SocketChannelConnection（非阻塞式）
 */
public abstract class Connector implements TimeoutListener {
    TimerSubscriber timer;
    NamedListenerConfig settings;
    /**
     * Set by the first onDisconnect and never cleared, so later calls skip the unsubscribe.
     */
    boolean scheduled = false;
    int retryDelayMin;
    int retryDelayMax;

    public Connector(NamedListenerConfig settings) {
        this.settings = settings;
        this.timer = (TimerSubscriber)SubsystemManager.getInstance().getActiveSubsystem("kernel$timer");
    }

    public NamedListenerConfig getSettings() {
        return this.settings;
    }

    public void handle(TimeoutEvent timeoutEvent) {
        this.connect();
    }

    public void startConnecting() {
        this.connect();
        // A timeout of zero or less means no retry subscription is made.
        if(this.settings.getIdleTimeout() > 0L) {
            this.timer.subscribe(this.settings.getIdleTimeout(), this, true);
        }

    }

    public abstract void connect();

    public void onDisconnect() {
        if(!this.scheduled) {
            this.scheduled = true;
            this.timer.unsubscribe(this.settings.getIdleTimeout(), this);
        }

    }

    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append(this.settings.getName());
        out.append(":");
        out.append(this.settings.getWeight());
        return out.toString();
    }
}
