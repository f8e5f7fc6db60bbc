/*
 * Callback that receives the reply to an asynchronous request.
 */
package messaging;

public interface ReplyHandler {
    public void handle(Reply reply);
}
