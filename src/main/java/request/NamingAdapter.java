package request;

/**
 * Receives the naming requests by their kind; every call does nothing unless overridden.
 */
public class NamingAdapter {
	/**
	 * Empty bodies let a subclass handle only the kinds it needs.
	 */
	public void onLookup(LookupRequest request) {
	}

	public void onBind(BindRequest request) {
	}

	public void onRebind(RebindRequest request) {
	}

	public void onUnbind(UnbindRequest request) {
	}
}
