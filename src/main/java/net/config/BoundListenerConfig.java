/*
 * Adds a group address and port to the shared settings; the base gets a keepalive of -1, meaning
 * none, and no socket factory class name.
 */
package net.config;

import java.net.InetAddress;

import callback.MessageHandler;

/**
 * A multicast group address and port to join.
 */
public class BoundListenerConfig extends ListenerConfig {

	InetAddress address;
	int port;

	public BoundListenerConfig(InetAddress address, int port, Object owner, MessageHandler handler) {
		super(owner, -1, null, handler);
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
