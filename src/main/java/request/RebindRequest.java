package request;

import com.garridex.synchroflow.synchromq.jms.QueueDestination;

/**
 * Asks to bind a queue under a new name, dropping the name it had; the reply is a TextMessage
 * holding null on success or the error text.
 */
public class RebindRequest implements ObjectRequest {
	String name;
	QueueDestination destination;

	public RebindRequest(String name, QueueDestination destination) {
		this.name = name;
		this.destination = destination;
	}

	public String getName() {
		return name;
	}

	public QueueDestination getDestination() {
		return destination;
	}

	/**
	 * Dispatches to onRebind; an adapter that does not override it ignores the request and sends
	 * no reply.
	 */
	public void accept(NamingAdapter adapter) {
		adapter.onRebind(this);
	}
}
