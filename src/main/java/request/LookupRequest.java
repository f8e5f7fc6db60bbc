package request;

/**
 * Asks for the object bound under a name; the reply is an ObjectMessage holding it.
 */
public class LookupRequest implements ObjectRequest {
	String name;

	public LookupRequest(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dispatches to onLookup; the base adapter does nothing.
	 */
	public void accept(NamingAdapter adapter) {
		adapter.onLookup(this);
	}
}
