package app.wire;

import messaging.Reply;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply to the {@link ServerConnectRequest} message.
 *
 */
public class ServerConnectReply extends Reply {

	/**
	 * Server name
	 */
	String serverName = null;
	
	/**
	 * Whether authentication with the server is required
	 */
	boolean authRequired = false;
	
	/**
	 * Keepalive interval
	 */
	long keepaliveInterval = -1;
	
	/**
	 * Type code 68 answers request 67.
	 */
	public int getType() {
		return 68;
	}
	
	/**
	 * Serialize message
	 * @param os output serialization stream
	 * @throws IOException if failed to write data
	 */
	public void write(DataOutputStream os) throws IOException {
		super.write(os);
		// serverName must be set before writing, since writeUTF throws on null and this field has
		// no marker byte.
		os.writeUTF(serverName);
		// Order on the wire is name, auth flag, then keepalive as an 8-byte long.
		os.writeBoolean(authRequired);
		os.writeLong(keepaliveInterval);
	}

	public void read(DataInput in) throws IOException {
		super.read(in);
		// Read order must match write order: name, auth flag, then keepalive.
		this.serverName		   = in.readUTF();
		this.authRequired      = in.readBoolean();
		this.keepaliveInterval = in.readLong();
	}

	public void setServerName(String arg) {
		serverName = arg;
	}

	public String getServerName() {
		return serverName;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public boolean isAuthRequired() {
		return this.authRequired;
	}

	/**
	 * The parameter name suggests seconds, but the value is stored and sent unchanged, with no
	 * unit conversion.
	 */
	public void setKeepaliveInterval(long keepAliveinSecs) {
		this.keepaliveInterval = keepAliveinSecs;
	}

	public long getKeepaliveInterval() {
		return this.keepaliveInterval;
	}

	/**
	 * Print debug string.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		
		// Appends the base reply's toString, then each field.
		buff.append("ServerConnectRep ").append(super.toString());
		buff.append(" serverName=").append(serverName);
		buff.append(" authRequired=").append(authRequired);
		buff.append(" keepaliveInterval=").append(keepaliveInterval);
		
		return buff.toString();
	}
}
