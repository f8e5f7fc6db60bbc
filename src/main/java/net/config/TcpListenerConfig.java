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

	/**
	 * Stored as given: an IP address must be written as getHostAddress() returns it; a host name
	 * is compared ignoring case.
	 */
	public void addAllowedHost(String host) {
		allowedHosts.add(host);
	}

	/**
	 * @param address remote address
	 * @return true when no allowed hosts are set or the address matches one by name or number
	 */
	public boolean isAllowed(InetAddress address) {
		if (allowedHosts.isEmpty())
			return true;
		for (int i = 0; i < allowedHosts.size(); i++) {
			String host = (String) allowedHosts.get(i);
			// getHostName() may do a reverse lookup, so a check by name can wait on DNS.
			if (host.equals(address.getHostAddress()) || host.equalsIgnoreCase(address.getHostName()))
				return true;
		}
		return false;
	}
}
