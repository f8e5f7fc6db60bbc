/*
 * Holds the outcome of a request (done and failed flags, an optional exception and an index) and
 * encodes it as a packet of type 0. write emits done, a 0/1 byte followed by the exception's
 * Java-serialized form when it is 1, then failed, then index. read must consume the same order,
 * and subclasses append their own fields after calling super. The handler is never encoded and is
 * transient, so deliver works only after setHandler has been called on the receiving side.
 */
package messaging;

import codec.Packet;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Reply extends Object implements Packet, Serializable {
    boolean done;
    Exception exception;
    boolean failed;
    int index;
    transient ReplyHandler handler;

    public Reply() {
        this.done = false;
        this.exception = null;
        this.failed = false;
        this.index = 0;
        this.handler = null;
    }

    public int getType() {
        return 0;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(this.done);
        if(this.exception == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            (new ObjectOutputStream(out)).writeObject(this.exception);
        }
        out.writeBoolean(this.failed);
        out.writeInt(this.index);
    }

    /**
     * Expects in to also be an InputStream; a flag byte of 1 means an object stream comes before
     * failed and index.
     */
    public void read(DataInput in) throws IOException {
        this.done = in.readBoolean();
        if(in.readByte() == 0) {
            this.exception = null;
        } else {
            try {
                this.exception = (Exception)(new PacketObjectInputStream((InputStream)in)).readObject();
            } catch (ClassNotFoundException e) {
                ;
            }
        }

        this.failed = in.readBoolean();
        this.index = in.readInt();
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return this.index;
    }

    void setHandler(ReplyHandler handler) {
        this.handler = handler;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return this.done;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return this.exception;
    }

    public void deliver() {
        this.handler.handle(this);
    }
}
