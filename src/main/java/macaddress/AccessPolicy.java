package macaddress;

/**
 * Access policy of the licence check for client connections: whether they are allowed at all
 * and how many (-1 for no limit). Nothing here enables it.
 */
public class AccessPolicy {

	/**
	 * Package-private, with no setter: only code in package macaddress sets these.
	 */
	boolean enabled;
	int connectionLimit;

	public boolean isEnabled() {
		return enabled;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}
}
