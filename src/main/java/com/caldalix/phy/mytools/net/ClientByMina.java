/*
 * Command-line client built on Apache MINA that connects to one host and port, sends a single
 * fixed message wrapped in a MinaMessage, and blocks until the session closes. The host and port
 * defaults in the code are replaced by the aledServerIp and aledServerport keys from
 * system.properties when that file loads.
 */
package com.caldalix.phy.mytools.net;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ClientByMina {
  private static final Log log = LogFactory.getLog(ClientByMina.class);

  public static void main(String[] args) throws IOException {
    NioSocketConnector connector = new NioSocketConnector();
    DefaultIoFilterChainBuilder chain = connector.getFilterChain();
    // The object serialization codec sends the MinaMessage as a serialized Java object, so the
    // peer must decode Java serialization.
    chain.addLast("myChain", new ProtocolCodecFilter(
        new ObjectSerializationCodecFactory()));
    connector.setConnectTimeoutMillis(10000);
    connector.setHandler(new ClientByMinaHander());
    String host = "10.2.1.10";
    int port = 8193;
    try {
      // If system.properties cannot be loaded, the error is logged and the built-in host and port
      // are kept.
      Configuration config = new PropertiesConfiguration("system.properties");
      host = config.getString("aledServerIp", host);
      port = config.getInt("aledServerport", port);
    } catch (ConfigurationException e) {
      log.error(e);
    }
    try {
      ConnectFuture cf = connector.connect(new InetSocketAddress(host, port));// 建立连接
      // If connecting fails within the 10-second timeout, getSession throws, and the finally block
      // still disposes the connector.
      cf.awaitUninterruptibly();// 等待连接创建完成
    
      String message = "0014100010000000000000000100301              80101                 000000008201647190000000000000000000000000100000000000000000000000000000000";
      MinaMessage msg = new MinaMessage(message.getBytes());
    
      cf.getSession().write(msg);
      cf.getSession().getCloseFuture().awaitUninterruptibly();// 等待回复，直到读超时或对方断开
    } finally {
      // dispose releases the connector's I/O threads so the JVM can exit.
      connector.dispose();
    }
  }
}
