package request;

/**
 * Asks to remove the name of a temporary destination; no reply is sent.
 */
public class UnbindRequest implements ObjectRequest {
	String name;

	public UnbindRequest(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dispatches to onUnbind; the base adapter does nothing.
	 */
	public void accept(NamingAdapter adapter) {
		adapter.onUnbind(this);
	}
}
