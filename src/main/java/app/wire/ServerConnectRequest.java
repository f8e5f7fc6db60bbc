package app.wire;

import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server connect request message for connecting to a server.
 * <p>
 * The reply is a {@link ServerConnectReply}.
 *
 */
public class ServerConnectRequest extends Request {

	/**
	 * Server name
	 */
	String serverName;
	
	/**
	 * Base constructor.
	 * @param serverName server name
	 */
	public ServerConnectRequest(String serverName) {
		super(0, true);
		this.serverName = serverName;
	}
	
	/**
	 * The no-argument form leaves serverName null until read fills it.
	 */
	public ServerConnectRequest() {
		super(0, true);
	}
	
	public void write(DataOutputStream d) throws IOException {
		super.write(d);
		// There is no marker byte here, so serverName must be non-null; writeUTF throws on null.
		d.writeUTF(serverName);
	}
	
	public void read(DataInput d) throws IOException {
		super.read(d);
		// Reads a single UTF string after the base fields, matching write.
		serverName = d.readUTF();
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public int getType() {
		return 67;
	}
	
	protected Reply allocateReply() {
		// The reply carries the server name, the auth flag and the keepalive interval.
		return new ServerConnectReply();
	}

	public void accept(RequestVisitor visitor) {
		((MessageVisitor) visitor).visit(this);
	}
	
	/**
	 * Print debug string.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// Appends the base request's toString, then the server name.
		buff.append("ServerConnectReq ").append(super.toString());
		buff.append(", serverName=").append(serverName);
		return buff.toString();
	}
}
