/*
 * Holds the HTTP proxy settings used to tunnel connections, as one shared instance built by the
 * first getInstance call. The constructor reads them from the properties file named by the
 * httptunnelfile system property. load and loadFile replace them from a Properties object or a
 * file, each starting from reset. isEnabled and shouldProxy tell a caller whether to use the proxy
 * for a host, and connectTunnel then performs the CONNECT handshake on the caller's streams. Parse
 * errors are printed to standard error, not thrown, and fields set before the failure keep their
 * values.
 */
package com.garridex.synchroflow.synchromq.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

import macaddress.Encoder;
import macaddress.WildcardMatcher;

/**
 * <p>Title: HttpTunnel配置管理</p>
 * <p>Description: 隧道配置可从属性文件或属性对象载入，
 * 系统属性 httptunnelfile 指定默认的属性文件。</p>
 *
 */
public class HttpTunnelConfig implements Serializable {

  public static final String TUNNEL_FILE_KEY = "httptunnelfile";
  public static final String DEBUG_KEY = "debug_httptunnel";
  public static final String PROXY_HOST_KEY = "proxyhost";
  public static final String PROXY_PORT_KEY = "proxyport";
  public static final String PROXY_USER_KEY = "proxyusername";
  public static final String PROXY_PASSWORD_KEY = "proxypassword";
  public static final String BYPASS_HOST_KEY = "bypassproxyhost";

  private static HttpTunnelConfig instance = null;
  private String proxyHost = null;
  private int proxyPort = -1;
  private String proxyUser = null;
  private String proxyPassword = null;
  private String[] bypassHosts = null;
  private boolean debug = false;

  /**
   * 默认配置：隧道关闭和调试关闭
   */
  private HttpTunnelConfig() {
    try {
      String tmp = System.getProperty(DEBUG_KEY);
      // Only the exact lower-case string "true" turns debug output on; any other value or an
      // absent property leaves it off.
      debug = ( tmp != null && tmp.equals("true"));
      FileInputStream in = null;
      String filename = System.getProperty(TUNNEL_FILE_KEY);
      if (filename != null) {
        in = new FileInputStream(filename);
      }
      // With no file property the defaults stay in place, so isEnabled returns false.
      if (in == null) {
        return;
      }
      Properties prop = new Properties();
      prop.load(in);
      in.close();
      proxyHost = prop.getProperty(PROXY_HOST_KEY);
      // A missing or non-numeric port makes parseInt throw, so the catch below runs with proxyHost
      // already set and proxyPort still -1, which keeps the tunnel disabled.
      proxyPort = Integer.parseInt(prop.getProperty(PROXY_PORT_KEY));
      proxyUser = prop.getProperty(PROXY_USER_KEY);
      proxyPassword = prop.getProperty(PROXY_PASSWORD_KEY);
      String hosts = prop.getProperty(BYPASS_HOST_KEY);
      if (hosts == null) {
        bypassHosts = null;
      } else {
        // Each comma-separated item is trimmed, so "h1, *.lan" gives {"h1", "*.lan"};
        // StringTokenizer skips the empty item in "h1,,h2", leaving two entries that match
        // countTokens.
        StringTokenizer st = new StringTokenizer(hosts, ",");
        String[] a = new String[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens()) {
          a[idx++] = (st.nextToken()).trim();
        }
        bypassHosts = a;
      }
    } catch (Exception e) {
      System.err.println("httptunnel error: " + e);
    }
  }

  private void log(String msg){
    if(debug){
      System.out.println(msg);
    }
  }

  /**
   * 获取HTTP  tunnel 管理的单一（singleton）
   * @return HttpTunnelConfig 当前（current）
   */
  public static HttpTunnelConfig getInstance() {
    // Built on the first call; every later call returns the same object.
    if (instance == null) {
        instance = new HttpTunnelConfig();
    }
    return instance;
  }

  /**
   * 重置tunnel配置
   */
  public void reset() {
    // Clears every proxy setting but leaves the debug flag as the constructor set it; afterwards
    // isEnabled returns false.
    proxyHost = null;
    proxyPort = -1;
    proxyUser = null;
    proxyPassword = null;
    bypassHosts = null;
  }

  /**
   * 从属性装载tunnel的配置
   * @param info Properties
   */
  public void load(Properties info) {
    // Because of the reset, a null or empty Properties disables the tunnel instead of keeping the
    // earlier settings.
    reset();
    if (info == null || info.size() == 0) {
      return;
    }
    try {
      proxyHost = info.getProperty(PROXY_HOST_KEY);
      proxyPort = Integer.parseInt(info.getProperty(PROXY_PORT_KEY));
      proxyUser = info.getProperty(PROXY_USER_KEY);
      proxyPassword = info.getProperty(PROXY_PASSWORD_KEY);
      String hosts = info.getProperty(BYPASS_HOST_KEY);
      if (hosts == null) {
        bypassHosts = null;
      } else {
        StringTokenizer st = new StringTokenizer(hosts, ",");
        String[] a = new String[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens()) {
          a[idx++] = (st.nextToken()).trim();
        }
        bypassHosts = a;
      }
    } catch (Exception e) {
      System.err.println("httptunnel error: " + e);
    }
  }

  /**
   * 从文件装载tunnel的配置
   * @param fileName String
   * @throws IOException 不能装载文件名
   */
  public void loadFile(String fileName) throws IOException {
    // A missing file makes the FileInputStream constructor throw FileNotFoundException, which
    // reaches the caller before any setting changes.
    FileInputStream in = new FileInputStream(fileName);
    if (in == null) {
      throw new FileNotFoundException(fileName);
    }
    Properties prop = new Properties();
    prop.load(in);
    load(prop);
    in.close();
  }

  /**
   * tunnel 允许?
   * @return boolean true-允许 false-禁止
   */
  public boolean isEnabled() {
    // Both a host and a positive port are needed, so a port left at -1 by a failed parse disables
    // the tunnel even when a host is set.
    return proxyHost != null && proxyPort > 0;
  }

  /**
   * HTTP  proxy 地址?
   * @return String proxy 服务的主机名
   */
  public String getProxyHost() {
    return proxyHost;
  }

  /**
   * HTTP  proxy 端口?
   * @return int proxy 服务的端口号
   */
  public int getProxyPort() {
    return proxyPort;
  }

  /**
   * 消息是不是通过proxy：主机匹配任一旁路主机时不通过
   */
  public boolean shouldProxy(String host) {
    // Without a bypass list, every host goes through the proxy.
    if (bypassHosts == null) {
      return true;
    }
    WildcardMatcher wm = new WildcardMatcher();
    for (int i = 0; i < bypassHosts.length; i++) {
      // The first bypass pattern that WildcardMatcher matches against the host exempts that host
      // from the proxy.
      if (wm.matches(host, bypassHosts[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * 通过 HTTP  proxy连接
   */
  public void connectTunnel(String host, int port,
          InputStream in, OutputStream out)
          throws IOException {
      // For host h and port 8080 the request line reads "CONNECT h:8080 HTTP/1.0". It is followed
      // by the User-Agent header, an optional Proxy-Authorization header and the blank line that
      // ends the headers.
      StringBuffer sb = new StringBuffer();
      sb.append("CONNECT ");
      sb.append(host);
      sb.append(':');
      sb.append(port);
      sb.append(" HTTP/1.0\r\n");
      sb.append("User-Agent: Example MQ\r\n");
      // If the proxy server requires basic authorization
      if (proxyUser != null) {
          // The Basic credential is the user name and password joined by a colon and passed
          // through Encoder.
          Encoder encoder = new Encoder(proxyUser + ":" + proxyPassword);
          sb.append("Proxy-Authorization: Basic " + encoder.encode() + "\r\n");
      }
      sb.append("\r\n");
      out.write(sb.toString().getBytes());
      out.flush();
      // Read replay from the HTTP proxy server
      String replay = new String();
      int temp;
      // Reads one byte at a time and stops right after the blank line that ends the reply headers,
      // so no byte of the tunnelled stream that follows is consumed; end of stream also stops the
      // loop.
      while((temp = in.read()) != -1)
      {
          replay += String.valueOf((char)temp);
          if (replay.endsWith("\r\n\r\n"))
              break;
      }
      StringTokenizer replayString = new StringTokenizer(replay);
      replayString.nextToken(); // skip HTTP/1.0 string.
      // The status code is the second whitespace-separated token, as in "HTTP/1.0 200 Connection
      // established". Only "200" counts as success; any other code raises IOException carrying the
      // whole reply.
      String responseCode = replayString.nextToken();
      if (responseCode.equals("200"))
          return;
      throw new IOException("tunneling failures! proxy's response is :\n" + replay);
  }
}
