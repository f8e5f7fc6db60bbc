/*
 * A blocking connection over a Socket. Reads go through a counting filter wrapped in a
 * DataInputStream. Writes go through a CountingOutputStream sized to the socket's send buffer.
 * These two counting layers are also the statistics counters. close marks the connection closed,
 * notifies the owner, then closes the socket.
 */
package net.melroro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.config.ListenerConfig;

public class SocketConnection extends Connection2 {
	private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
	Socket sock;

	InputStream input;
	CountingInputStream inputCounter;
	OutputStream output;
	int bufferSize;

	public SocketConnection(Socket socket) throws IOException {
		super();
		sock = socket;

		inputCounter = new CountingInputStream(sock.getInputStream());
		input = new DataInputStream(inputCounter);
		
		bufferSize = 0;
		try {
			// Falls back to 8 KB when the send buffer size is not positive or cannot be read.
			bufferSize = sock.getSendBufferSize();
			if (bufferSize <= 0)
				bufferSize = DEFAULT_BUFFER_SIZE;
		}
		catch (Exception e) {
			bufferSize = DEFAULT_BUFFER_SIZE;	
		}
		output = new CountingOutputStream(sock.getOutputStream(), bufferSize);
	}

	public void setHandler(ListenerConfig handler) {
		super.setHandler(handler);
	}

	public Socket getSocket() {
		return sock;
	}

	public String getHostName() {
		return sock.getInetAddress().getHostName();
	}

	public String getHostAddress() {
		return sock.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return sock.getPort();
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	public ByteCounter getInputCounter() {
		return inputCounter;
	}

	public ByteCounter getOutputCounter() {
		// The cast holds because output is only ever the CountingOutputStream built in the
		// constructor.
		return (ByteCounter) output;
	}

	public String getType() {
		return TYPE_BLOCKING;
	}
	
	public void close() {
		if (isClosed())
			return;
		super.close();
		try {
			sock.close();
		}
		catch (Exception e) {}
	}
}
