/*
 * Maps service ids to request handlers and routes each request to the handler registered at its
 * service id. register returns the handler's list position as its id. unregister nulls that slot
 * so the other ids keep their handlers.
 */
package messaging;

import java.util.ArrayList;

public class RequestRouter {
    ReplyHandler replyHandler;
    ArrayList handlers;

    public RequestRouter() {
        this.handlers = new ArrayList();
    }

    public void setReplyHandler(ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;
    }

    public int getHandlerCount() {
        return this.handlers.size();
    }

    public int getPendingCount() {
        return this.handlers.size();
    }

    public int register(RequestHandler handler) {
        int id = -1;
        synchronized(this.handlers) {
            this.handlers.add(handler);
            id = this.handlers.size() - 1;
        }

        return id;
    }

    public void unregister(int id) {
        synchronized(this.handlers) {
            this.handlers.set(id, (Object)null);
        }
    }

    /**
     * An id past the end of the list throws IndexOutOfBoundsException from ArrayList.get; an
     * unregistered id returns null.
     */
    public RequestHandler getHandler(int id) {
        RequestHandler handler = null;
        synchronized(this.handlers) {
            handler = (RequestHandler)this.handlers.get(id);
        }

        return handler;
    }

    public void dispatch(Request request) {
        // Async requests get the router's reply handler first, so any reply built from them,
        // including the error reply below, carries it.
        if(request.isAsync()) {
            request.setReplyHandler(this.replyHandler);
        }

        RequestHandler handler = this.getHandler(request.getServiceId());
        if(handler != null) {
            handler.handle(request);
        } else if(request.isAsync()) {
            Reply reply = request.newReply();
            reply.setDone(false);
            reply.setException(new NoServiceException((new StringBuffer()).append("request: ").append(request).append(" did not define requestService!").toString()));
            reply.deliver();
        }

    }
}
