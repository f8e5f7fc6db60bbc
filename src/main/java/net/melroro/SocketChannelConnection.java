/*
 * A nonblocking connection around a SocketChannel. Callers read and write through readFrom and
 * writeTo with ByteBuffers instead of streams, which is why both stream getters return null. Each
 * call adds the bytes moved to a SimpleByteCounter for the statistics. Address and port come from
 * the channel's socket. close marks the connection closed, notifies the owner, then closes the
 * channel.
 */
package net.melroro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import net.config.ListenerConfig;

public class SocketChannelConnection extends Connection2 {
	SocketChannel channel;
	SimpleByteCounter readCounter;
	SimpleByteCounter writeCounter;

	public SocketChannelConnection(SocketChannel channel) {
		this.channel = channel;
		this.readCounter = new SimpleByteCounter();
		this.writeCounter = new SimpleByteCounter();
	}

	public void setHandler(ListenerConfig handler) {
		super.setHandler(handler);
	}

	public Socket getSocket() {
		return channel.socket();
	}

	public String getHostName() {
		return channel.socket().getInetAddress().getHostName();
	}

	public String getHostAddress() {
		return channel.socket().getInetAddress().getHostAddress();
	}

	public int getPort() {
		return channel.socket().getPort();
	}

	public int readFrom(ByteBuffer buff) throws IOException {
		int read = channel.read(buff);
		// -1 marks end of stream and is not counted; a read of 0 adds nothing.
		if (read != -1)
			readCounter.addBytes(read);
		return read;
	}

	public int writeTo(ByteBuffer buff) throws IOException {
		int wrote = channel.write(buff);
		// Only positive counts are added; a nonblocking write may return 0.
		if (wrote > 0)
			writeCounter.addBytes(wrote);
		return wrote;
	}

	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	public ByteCounter getInputCounter() {
		return readCounter;
	}

	public ByteCounter getOutputCounter() {
		return writeCounter;
	}

	public String getType() {
		return TYPE_NONBLOCKING;
	}

	public SocketChannel getChannel() {
		return channel;
	}
	
	public void close() {
		if (isClosed())
			return;
		super.close();
		// Errors closing the channel are ignored, since the connection is already marked closed.
		try {
			channel.close();
		}
		catch (Exception e) {}
	}
}
