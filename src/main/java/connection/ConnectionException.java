/*
 * Checked exception that carries a message about a connection failure.
 */
package connection;

/**
 * 链接异常
 */
public class ConnectionException extends Exception {
    public ConnectionException(String reason) {
        super(reason);
    }
}
