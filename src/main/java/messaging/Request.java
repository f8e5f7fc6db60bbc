/*
 * Base request packet that carries a service id, a slot index, a deadline and an async flag;
 * subclasses supply the reply type and the visitor dispatch. newReply stamps each reply with the
 * request's index and handler so the reply can be matched back to its waiting slot.
 */
package messaging;

import codec.Packet;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class Request extends Object implements Packet, Serializable {
    /**
     * Deadline value meaning the manager's sweep never times this request out.
     */
    public static final long NO_DEADLINE = -1L;
    int serviceId;
    int index;
    /**
     * reply and replyHandler are transient, so Java serialization leaves them null on the
     * receiving side.
     */
    transient Reply reply;
    long deadline;
    boolean async;
    transient ReplyHandler replyHandler;

    public Request(int serviceId, boolean async) {
        this.index = 0;
        this.reply = null;
        this.deadline = -1L;
        this.replyHandler = null;
        this.serviceId = serviceId;
        this.async = async;
    }

    public int getType() {
        return 0;
    }

    /**
     * The field order here must match read exactly: service id, index, deadline, then the async
     * flag, 17 bytes in all.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.serviceId);
        out.writeInt(this.index);
        out.writeLong(this.deadline);
        out.writeBoolean(this.async);
    }

    public void read(DataInput in) throws IOException {
        this.serviceId = in.readInt();
        this.index = in.readInt();
        this.deadline = in.readLong();
        this.async = in.readBoolean();
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return this.async;
    }

    void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    long getDeadline() {
        return this.deadline;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return this.index;
    }

    void setReply(Reply reply) {
        this.reply = reply;
    }

    Reply getReply() {
        return this.reply;
    }

    void setReplyHandler(ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;
    }

    protected abstract Reply allocateReply();

    /**
     * Copying the index and handler here is what lets RequestManager.handleReply find the pending
     * slot later.
     */
    public Reply newReply() {
        Reply reply = this.allocateReply();
        reply.setIndex(this.index);
        reply.setHandler(this.replyHandler);
        return reply;
    }

    public abstract void accept(RequestVisitor visitor);
}
