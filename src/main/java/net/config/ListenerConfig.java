package net.config;

import callback.MessageHandler;

/**
 * Settings shared by every kind of network end point: the callback that receives new
 * connections, the socket factory class, socket buffer sizes, keepalive interval, a tag naming
 * the configured demon or connector, and the slot id the network subsystem keeps for it.
 */
public abstract class ListenerConfig {

	/**
	 * Object that created this config (a subsystem)
	 */
	Object owner;
	/**
	 * Callback for connections made through this config
	 */
	MessageHandler handler;
	/**
	 * Class name of the socket factory
	 */
	String label;
	/**
	 * Keepalive interval in milliseconds; 0 or less means none
	 */
	long timeout;
	/**
	 * Configured name
	 */
	String tag;
	/**
	 * -1 means not set; AsyncTcpListener applies a buffer size only when it is above 0.
	 */
	int receiveBufferSize = -1;
	int sendBufferSize = -1;
	/**
	 * Slot id given by the network subsystem
	 */
	int connectionLimit = -1;

	/**
	 * Buffer sizes, tag and slot id are not taken here; they are set afterwards through the
	 * setters, and the buffer sizes and slot id stay -1 until then.
	 */
	protected ListenerConfig(Object owner, long timeout, String label, MessageHandler handler) {
		this.owner = owner;
		this.timeout = timeout;
		this.label = label;
		this.handler = handler;
	}

	public MessageHandler getHandler() {
		return handler;
	}

	public String getLabel() {
		return label;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	/**
	 * @return keepalive interval (ms)
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * @return keepalive interval (ms), the same value as getTimeout
	 */
	public long getSessionKey() {
		return timeout;
	}
}
