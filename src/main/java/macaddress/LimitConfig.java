package macaddress;

/**
 * Limit configuration of the licence check for routing connections: whether it allows them and
 * how many (-1 for no limit). Nothing here enforces it.
 */
public class LimitConfig {

	/**
	 * Package-private, with no setter: only code in package macaddress sets these.
	 */
	boolean enforced;
	int maxConnections;

	public boolean isEnforced() {
		return enforced;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
}
