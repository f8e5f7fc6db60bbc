package request;

import com.garridex.synchroflow.synchromq.jms.QueueDestination;

/**
 * Asks to bind a queue under a name (the queue name when the name is null); the reply is a
 * TextMessage holding null on success or the error text.
 */
public class BindRequest implements ObjectRequest {
	String name;
	QueueDestination destination;

	public BindRequest(String name, QueueDestination destination) {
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
	 * Dispatches to onBind; an adapter that does not override it ignores the request and sends no
	 * reply.
	 */
	public void accept(NamingAdapter adapter) {
		adapter.onBind(this);
	}
}
