/*
 * Base class for a network connection of one of three types: blocking, nonblocking or multicast.
 * It holds the state every type shares: creation time, the MessageHandler told of closing, the
 * listener configuration, the Pump that drives input, an attachment, and the closing and closed
 * flags. Subclasses supply address, port, streams and byte counters. The connection pool sets
 * closing when it queues a disconnect. close sets closed and is called by subclasses before they
 * release their own resources. toString gives "address:port", which is also the statistics key.
 */
package net.melroro;

import java.io.InputStream;
import java.io.OutputStream;

import callback.MessageHandler;
import net.config.ListenerConfig;

public abstract class Connection2 {
    public static final String TYPE_BLOCKING = "blocking";
    public static final String TYPE_NONBLOCKING = "nonblocking";
    public static final String TYPE_MULTICAST = "multicast";

    long created;
    MessageHandler owner;
    ListenerConfig handler;
    Pump pump;
    Object attachment;

    boolean closing;
    boolean closed;

    protected Connection2() {
        this.created = System.currentTimeMillis();
        this.handler = null;
        this.attachment = null;
        this.closing = false;
        this.closed = false;
    }

    public void setOwner(MessageHandler owner) {
        this.owner = owner;
    }

    public void setHandler(ListenerConfig handler) {
        this.handler = handler;
    }

    public ListenerConfig getHandler() {
        return handler;
    }

    public void setAttachment(Object attach) {
        this.attachment = attach;
    }

    public Object getAttachment() {
        return attachment;
    }

    public abstract String getHostName();

    public abstract String getHostAddress();

    public abstract int getPort();

    public void setPump(Pump pump) {
        this.pump = pump;
    }

    public Pump getPump() {
        return pump;
    }

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract ByteCounter getInputCounter();

    public abstract ByteCounter getOutputCounter();

    public abstract String getType();

    public long getCreated() {
        return created;
    }

    public void markClosing() {
        this.closing = true;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Close the channel */
    public void close() {
        closed = true;
        // owner must be set before close is called, since it is dereferenced here.
        owner.acknowledge(this);
    }

    public String toString() {
        return getHostAddress() + ":" + getPort();
    }
}
