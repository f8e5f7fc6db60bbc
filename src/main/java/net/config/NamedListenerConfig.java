package net.config;

import callback.MessageHandler;

/**
 * An outbound connection to a named host and port, retried at a fixed period.
 */
public class NamedListenerConfig extends ListenerConfig {

	String name;
	int weight;
	long idleTimeout;

	/**
	 * @param host host to connect to
	 * @param port port to connect to
	 * @param retry retry period (ms)
	 * @param owner creating subsystem
	 * @param ping keepalive interval (ms)
	 * @param factory socket factory class name
	 * @param handler connection callback
	 */
	public NamedListenerConfig(String host, int port, long retry, Object owner, long ping,
			String factory, MessageHandler handler) {
		// ping becomes the keepalive interval and factory the socket factory class name of the
		// base config.
		super(owner, ping, factory, handler);
		// Host, port and retry period are kept in name, weight and idleTimeout.
		this.name = host;
		this.weight = port;
		this.idleTimeout = retry;
	}

	/**
	 * @return host
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return port
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @return retry period (ms)
	 */
	public long getIdleTimeout() {
		return idleTimeout;
	}
}
