/*
 * STAND-IN for the product's licence check, whose source is not available. It grants nothing:
 * its access policy is not enabled and its limit configuration is not enforced, with limits 0,
 * so client and routing connections through a listener are refused.
 */
package router;

import macaddress.AccessPolicy;
import macaddress.LimitConfig;

public class Router {

	private static Router instance;

	private final AccessPolicy rootHolder = new AccessPolicy();
	private final LimitConfig limitConfig = new LimitConfig();

	private Router() {
	}

	public static synchronized void init() {
		instance = new Router();
	}

	public static synchronized Router getInstance() {
		return instance;
	}

	public AccessPolicy getRootHolder() {
		return rootHolder;
	}

	public LimitConfig getLimitConfig() {
		return limitConfig;
	}
}
