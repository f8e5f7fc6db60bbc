/*
 * Creates SSL client and server sockets from the JVM's default JSSE factories and limits each
 * socket to one cipher suite: the first supported suite whose name contains "_anon_". A client
 * socket connects either straight to the target or, when HttpTunnelConfig is enabled and
 * shouldProxy accepts the host, through a plain socket to the proxy; connectTunnel runs on that
 * socket and the SSL layer is then put on top of it. Overloads that take buffer sizes choose
 * between two paths by comparing the java.version property as a string. Every client socket
 * creation ends with a one-second pause before it returns.
 */
package com.garridex.synchroflow.synchromq.net.sf;

import com.garridex.synchroflow.synchromq.net.HttpTunnelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Declares no fields, so instances hold no state and serialization carries none; each call reads
 * the proxy settings from the HttpTunnelConfig singleton and takes the key and trust setup from
 * the JVM default SSL factories.
 */
public class JSSESocketFactory implements SocketFactory, Serializable
{
/**
 * Fetches the JVM-wide default factory on each call instead of caching it, so every socket uses
 * whatever the default SSL context currently holds.
 */
private static SSLSocketFactory getDefaultSocketFactory()
    {
    SSLSocketFactory result = (SSLSocketFactory)SSLSocketFactory.getDefault();
    return result;
    }
private static ServerSocketFactory getDefaultServerSocketFactory()
    {
    SSLServerSocketFactory result = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
    return result;
    }
    //=========================================================
    // Returns the first anonymous cipher suite in the list, or null if there is none
private static String selectAnonCipherSuite(String[] cipherSuites)
    {
    String result = null;
    for(int i=0;i<cipherSuites.length;++i)
        {
        if(cipherSuites[i].indexOf("_anon_")!=-1)
            {
            result = cipherSuites[i];
            break;
            }
        }
    return result;
    }
    //=========================================================
public Socket createSocket(String host,int port) throws UnknownHostException, IOException
    {
    SSLSocket socket = null;
    if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(host))
        {
        // The raw socket connects to the proxy, and connectTunnel must finish on its streams
        // before the SSL socket is layered over them; the SSL handshake then runs through the
        // established tunnel.
        Socket rawSocket = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
        HttpTunnelConfig.getInstance().connectTunnel(host, port, rawSocket.getInputStream(), rawSocket.getOutputStream());
        socket = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, host, port, true);
        }
    else
        {
        socket = (SSLSocket)getDefaultSocketFactory().createSocket(host, port);
        }
    // Replaces the enabled list with exactly one entry, so the handshake can negotiate only that
    // suite. If no supported suite matches, the array holds a single null.
    socket.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(socket.getSupportedCipherSuites())});
    try
        {
        // Holds the calling thread for one second before the socket is returned. Any exception
        // from the sleep, including an interrupt, is caught and dropped, and the thread's
        // interrupted flag stays cleared.
        Thread.sleep(1000);
        }
    catch (Exception l)
        {
        }
    return(socket);
    }
    //=========================================================
public Socket createSocket(InetAddress ia,int port) throws UnknownHostException, IOException
    {
    SSLSocket socket = null;
    if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(ia.getHostName()))
        {
        Socket rawSocket = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
        HttpTunnelConfig.getInstance().connectTunnel(ia.getHostName(), port, rawSocket.getInputStream(), rawSocket.getOutputStream());
        socket = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, ia.getHostName(), port, true);
        }
    else
        {
        socket = (SSLSocket)getDefaultSocketFactory().createSocket(ia, port);
        }
    socket.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(socket.getSupportedCipherSuites())});
    try
        {
        Thread.sleep(1000);
        }
    catch (Exception l)
        {
        }
    return(socket);
    }
    //===========================================================
public ServerSocket createServerSocket(int port) throws IOException
    {
    // Server sockets never go through the tunnel. The socket is bound by the factory first, then
    // limited to the same single anonymous suite that client sockets use.
    SSLServerSocket sockSock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket(port);
    sockSock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sockSock.getSupportedCipherSuites())});
    return(sockSock);
    }
    //=============================================================
public ServerSocket createServerSocket(int port,int backlog) throws IOException
    {
    SSLServerSocket sockSock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket(port,backlog);
    sockSock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sockSock.getSupportedCipherSuites())});
    return(sockSock);
    }
    //=============================================================
public ServerSocket createServerSocket(int port,int backlog,InetAddress ia) throws IOException
    {
    // ia picks the local interface to bind to; a null ia means any local address.
    SSLServerSocket sockSock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket(port,backlog,ia);
    sockSock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sockSock.getSupportedCipherSuites())});
    return(sockSock);
    }
    //==============================================================
public Socket createSocket(String hostname,int port,int sendBuf,int receiveBuf) throws UnknownHostException, IOException,SocketException
    {
    SSLSocket sock = null;
    // The version is compared as text, not as a number. "1.8.0_292" passes because '8' > '4', and
    // "11.0.2" passes because its second character '1' sorts above '.'. "1.3.1" sorts below "1.4"
    // and takes the older path.
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(hostname))
            {
            // On the tunnel path the buffer sizes go on the raw proxy socket before it connects,
            // because that socket carries the bytes under the SSL layer.
            Socket rawSocket = new Socket();
            if (sendBuf > 0)
                {
                rawSocket.setSendBufferSize(sendBuf);
                }
            if (receiveBuf > 0)
                {
                rawSocket.setReceiveBufferSize(receiveBuf);
                }
            rawSocket.connect(new InetSocketAddress(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort()));
            HttpTunnelConfig.getInstance().connectTunnel(hostname, port, rawSocket.getInputStream(), rawSocket.getOutputStream());
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, hostname, port, true);
            }
        else
            {
            // The direct path creates an unconnected SSL socket, so the buffer sizes are in place
            // before the TCP connection is set up by connect.
            sock = (SSLSocket)getDefaultSocketFactory().createSocket();
            if (sendBuf > 0)
                {
                sock.setSendBufferSize(sendBuf);
                }
            if (receiveBuf > 0)
                {
                sock.setReceiveBufferSize(receiveBuf);
                }
            sock.connect(new InetSocketAddress(hostname, port));
            }
        }
    else
        {
        // The older path builds an already connected socket, so the buffer sizes can only be set
        // afterwards. In both branches they go on the SSL socket.
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(hostname))
            {
            Socket rawSocket = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
            HttpTunnelConfig.getInstance().connectTunnel(hostname, port, rawSocket.getInputStream(), rawSocket.getOutputStream());
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, hostname, port, true);
            }
        else
            {
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(hostname, port);
            }
        if (sendBuf > 0)
            {
            sock.setSendBufferSize(sendBuf);
            }
        if (receiveBuf > 0)
            {
            sock.setReceiveBufferSize(receiveBuf);
            }
        }
    // The single-suite restriction is applied after whichever branch created sock, so tunnelled
    // and direct sockets end up with the same suite.
    sock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sock.getSupportedCipherSuites())});
    try
        {
        Thread.sleep(1000);
        }
    catch (Exception l)
        {
        }
    return sock;
    }
    //===============================================================
public Socket createSocket(InetAddress address,int port,int sendBuf,int receiveBuf) throws UnknownHostException,IOException,SocketException
    {
    SSLSocket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(address.getHostName()))
            {
            Socket rawSocket = new Socket();
            if (sendBuf > 0)
                {
                rawSocket.setSendBufferSize(sendBuf);
                }
            if (receiveBuf > 0)
                {
                rawSocket.setReceiveBufferSize(receiveBuf);
                }
            rawSocket.connect(new InetSocketAddress(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort()));
            HttpTunnelConfig.getInstance().connectTunnel(address.getHostName(), port, rawSocket.getInputStream(), rawSocket.getOutputStream());
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, address.getHostName(), port, true);
            }
        else
            {
            sock = (SSLSocket)getDefaultSocketFactory().createSocket();
            if (sendBuf > 0)
                {
                sock.setSendBufferSize(sendBuf);
                }
            if (receiveBuf > 0)
                {
                sock.setReceiveBufferSize(receiveBuf);
                }
            sock.connect(new InetSocketAddress(address, port));
            }
        }
    else
        {
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(address.getHostName()))
            {
            Socket rawSocket = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
            HttpTunnelConfig.getInstance().connectTunnel(address.getHostName(), port, rawSocket.getInputStream(), rawSocket.getOutputStream());
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(rawSocket, address.getHostName(), port, true);
            }
        else
            {
            sock = (SSLSocket)getDefaultSocketFactory().createSocket(address,port);
            }
        if (sendBuf > 0)
            {
            sock.setSendBufferSize(sendBuf);
            }
        if (receiveBuf > 0)
            {
            sock.setReceiveBufferSize(receiveBuf);
            }
        }
    sock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sock.getSupportedCipherSuites())});
    try
        {
        Thread.sleep(1000);
        }
    catch (Exception l)
        {
        }
    return sock;
    }
    //===============================================================
public ServerSocket createServerSocket(int port,int backlog,int receiveBuffer) throws IOException,SocketException,UnknownHostException
    {
    SSLServerSocket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        // The socket is created unbound so the receive buffer size is set before it starts
        // listening; accepted connections take that size.
        sock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket();
        if (receiveBuffer > 0)
            {
            sock.setReceiveBufferSize(receiveBuffer);
            }
        sock.bind(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog);
        }
    else
        {
        sock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket(port,backlog);
        }
        sock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sock.getSupportedCipherSuites())});
    return sock;
    }
    //=================================================================
public ServerSocket createServerSocket(int port,int backlog,InetAddress address,int receiveBuffer) throws IOException,SocketException
    {
    SSLServerSocket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        sock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket();
        if (receiveBuffer > 0)
            {
            sock.setReceiveBufferSize(receiveBuffer);
            }
        sock.bind(new InetSocketAddress(address, port), backlog);
        }
    else
        {
        sock = (SSLServerSocket)getDefaultServerSocketFactory().createServerSocket(port,backlog,address);
        }
        sock.setEnabledCipherSuites(new String[]{selectAnonCipherSuite(sock.getSupportedCipherSuites())});
    return sock;
    }
}
