/*
 * Creates plain TCP client and server sockets with no encryption. A client socket connects either
 * straight to the target or, when HttpTunnelConfig is enabled and shouldProxy accepts the host, to
 * the proxy; connectTunnel then runs on that same socket, which is returned as the connection to
 * the target. Overloads that take buffer sizes choose by a string comparison of java.version: on
 * newer JVMs the sizes are set on an unconnected socket, otherwise on an already connected one.
 * Server sockets never go through the tunnel.
 */
package com.garridex.synchroflow.synchromq.net.sf;

import com.garridex.synchroflow.synchromq.net.HttpTunnelConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Declares no fields, so instances hold no state; each call reads the proxy settings from the
 * HttpTunnelConfig singleton.
 */
public class NormalSocketFactory implements SocketFactory, Serializable
{
    //----------------------------------------------------------------
    //----------------------------------------------------------------
 public Socket createSocket(String hostname,int port) throws UnknownHostException,IOException
    {
    Socket sock = null;
    if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(hostname))
        {
        sock = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
        HttpTunnelConfig.getInstance().connectTunnel(hostname, port, sock.getInputStream(), sock.getOutputStream());
        }
    else
        {
        sock = new Socket(hostname,port);
        }
    return sock;
    }
    //----------------------------------------------------------------
 public Socket createSocket(InetAddress address,int port) throws UnknownHostException,IOException
    {
    Socket sock = null;
    if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(address.getHostName()))
        {
        sock = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
        HttpTunnelConfig.getInstance().connectTunnel(address.getHostName(), port, sock.getInputStream(), sock.getOutputStream());
        }
    else
        {
        sock = new Socket(address,port);
        }
    return sock;
    }
    //----------------------------------------------------------------
 public ServerSocket createServerSocket(int port) throws IOException
    {
    // Binds on all local addresses with the default backlog.
    return(new ServerSocket(port));
    }
    //----------------------------------------------------------------
 public ServerSocket createServerSocket(int port,int backlog) throws IOException
    {
    // A backlog of zero or less makes ServerSocket use its default queue length.
    return(new ServerSocket(port,backlog));
    }
    //----------------------------------------------------------------
 public ServerSocket createServerSocket(int port,int backlog,InetAddress address) throws IOException
    {
    return(new ServerSocket(port,backlog,address));
    }
    //----------------------------------------------------------------
    //----------------------------------------------------------------
    //----------------------------------------------------------------
 public Socket createSocket(String hostname,int port,int sendBuf,int receiveBuf) throws UnknownHostException, IOException,SocketException
    {
    Socket sock = null;
    // String comparison, e.g. "1.8.0_292" passes since '8' > '4', while "1.3.1" sorts below "1.4"
    // and takes the older path.
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        // One unconnected socket serves both branches, so the buffer sizes set here also apply to
        // the proxy connection when tunnelling.
        sock = new Socket();
        if (sendBuf > 0)
            {
            sock.setSendBufferSize(sendBuf);
            }
        if (receiveBuf > 0)
            {
            sock.setReceiveBufferSize(receiveBuf);
            }
        InputStream is = null;
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(hostname))
            {
            sock.connect(new InetSocketAddress(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort()));
            HttpTunnelConfig.getInstance().connectTunnel(hostname, port, sock.getInputStream(), sock.getOutputStream());
            }
        else
            {
            sock.connect(new InetSocketAddress(hostname, port));
            }
        }
    else
        {
        // The older path constructs an already connected socket and can only set the buffer sizes
        // after the tunnel or direct connection is made.
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(hostname))
            {
            sock = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
            HttpTunnelConfig.getInstance().connectTunnel(hostname, port, sock.getInputStream(), sock.getOutputStream());
            }
        else
            {
            sock = new Socket(hostname,port);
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
    return sock;
    }
    //----------------------------------------------------------------
 public Socket createSocket(InetAddress address,int port,int sendBuf,int receiveBuf) throws UnknownHostException,IOException,SocketException
    {
    Socket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        sock = new Socket();
        if (sendBuf > 0)
            {
            sock.setSendBufferSize(sendBuf);
            }
        if (receiveBuf > 0)
            {
            sock.setReceiveBufferSize(receiveBuf);
            }
        InputStream is = null;
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(address.getHostName()))
            {
            sock.connect(new InetSocketAddress(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort()));
            HttpTunnelConfig.getInstance().connectTunnel(address.getHostName(), port, sock.getInputStream(), sock.getOutputStream());
            }
        else
            {
            sock.connect(new InetSocketAddress(address, port));
            }
        }
    else
        {
        if (HttpTunnelConfig.getInstance().isEnabled() && HttpTunnelConfig.getInstance().shouldProxy(address.getHostName()))
            {
            sock = new Socket(HttpTunnelConfig.getInstance().getProxyHost(), HttpTunnelConfig.getInstance().getProxyPort());
            HttpTunnelConfig.getInstance().connectTunnel(address.getHostName(), port, sock.getInputStream(), sock.getOutputStream());
            }
        else
            {
            sock = new Socket(address,port);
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
    return sock;
    }
    //----------------------------------------------------------------
 public ServerSocket createServerSocket(int port,int backlog,int receiveBuffer) throws IOException,SocketException,UnknownHostException
    {
    ServerSocket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        // The socket is created unbound so the receive buffer size is in place before listening
        // starts; accepted sockets take that size.
        sock = new ServerSocket();
        if (receiveBuffer > 0)
            {
            sock.setReceiveBufferSize(receiveBuffer);
            }
        sock.bind(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog);
        }
    else
        {
        sock = new ServerSocket(port,backlog);
        }
    return sock;
    }
    //----------------------------------------------------------------
 public ServerSocket createServerSocket(int port,int backlog,InetAddress address,int receiveBuffer) throws IOException,SocketException
    {
    ServerSocket sock = null;
    if (System.getProperty("java.version").compareTo("1.4") >= 0)
        {
        sock = new ServerSocket();
        if (receiveBuffer > 0)
            {
            sock.setReceiveBufferSize(receiveBuffer);
            }
        sock.bind(new InetSocketAddress(address, port), backlog);
        }
    else
        {
        sock = new ServerSocket(port,backlog,address);
        }
    return sock;
    }
}
