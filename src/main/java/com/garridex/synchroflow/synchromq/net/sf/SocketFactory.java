/*
 * Declares the socket-creation operations that NormalSocketFactory and JSSESocketFactory
 * implement, so callers can pick plain or SSL sockets behind one type.
 */
package com.garridex.synchroflow.synchromq.net.sf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * In both implementations the four-argument createSocket forms take host, port, send buffer size
 * and receive buffer size. The three- and four-argument createServerSocket forms end with a
 * receive buffer size, and non-positive sizes leave the defaults.
 */
public interface SocketFactory {
	Socket createSocket(String paramString, int paramInt)
			throws UnknownHostException, IOException;

	Socket createSocket(InetAddress paramInetAddress, int paramInt)
			throws UnknownHostException, IOException;

	ServerSocket createServerSocket(int paramInt) throws IOException;

	ServerSocket createServerSocket(int paramInt1, int paramInt2)
			throws IOException;

	ServerSocket createServerSocket(int paramInt1, int paramInt2,
			InetAddress paramInetAddress) throws IOException;

	Socket createSocket(String paramString, int paramInt1, int paramInt2,
			int paramInt3) throws UnknownHostException, IOException,
			SocketException;

	Socket createSocket(InetAddress paramInetAddress, int paramInt1,
			int paramInt2, int paramInt3) throws UnknownHostException,
			IOException, SocketException;

	ServerSocket createServerSocket(int paramInt1, int paramInt2,
			int paramInt3) throws IOException, SocketException,
			UnknownHostException;

	ServerSocket createServerSocket(int paramInt1, int paramInt2,
			InetAddress paramInetAddress, int paramInt3) throws IOException,
			SocketException;
}
