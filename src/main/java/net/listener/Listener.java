package net.listener;

/**
 * A running server port that accepts connections until stopped.
 */
public interface Listener {
	/**
	 * Stop accepting connections and release the port.
	 */
	public void stop();
}
