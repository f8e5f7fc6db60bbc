package net.config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import callback.MessageHandler;

/**
 * A TCP server port to listen on.
 */
public class TcpListenerConfig extends ListenerConfig {

	InetAddress bindAddress;
	int port;
	/**
	 * Hosts allowed to connect; empty means every host
	 */
	List allowedHosts = new ArrayList();

	public TcpListenerConfig(InetAddress bindAddress, int port, Object owner, long ping,
			String factory, MessageHandler handler) {
		super(owner, ping, factory, handler);
		this.bindAddress = bindAddress;
		this.port = port;
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	public int getPort() {
		return port;
	}

	public void addAllowedHost(String host) {
		allowedHosts.add(host);
	}

	public List getAllowedHosts() {
		return allowedHosts;
	}
}
