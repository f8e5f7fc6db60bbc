/*
 * A checked exception that carries a message string and adds nothing else.
 */
package net.melroro;

public class ConnectionException extends Exception {
	public ConnectionException(String str) {
		super(str);
	}
}
