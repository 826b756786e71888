/*
 * Sends one string to a host and port over a socket channel and returns the first reply, decoded
 * with the platform charset, as a String. The singleton holds no state: each send opens its own
 * selector and channel and closes both before returning, and any exception yields an empty string.
 */
package com.caldalix.phy.mytools.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 通过NIO连接
 */
public class ClientByNIO {
  private static final Logger _logger = LogManager.getLogger(ClientByNIO.class);
  private static volatile ClientByNIO instance = null;
  /**
   * 获取单例.
   * @return ClientByNIO
   */
  public static ClientByNIO getInstance() {
    if(instance == null) {
           synchronized(ClientByNIO.class) {
           if(instance == null) {
               instance = new ClientByNIO();
           }
        }
    }
    return instance;
  }
  
  private ClientByNIO() {
    
  }
  /**
   * send msg and get result.
   * @param host 主机
   * @param port 端口
   * @param message 信息
   * @return 结果
   */
  public String send(String host, int port, String message) {
    String returnValue = "";
    Selector selector = null;
    SocketChannel aSocketChannel = null;
    try {
      selector = Selector.open();
      SocketAddress address = new InetSocketAddress(host, port);
      // open(address) connects in blocking mode, so the connection is complete before the channel
      // is switched to non-blocking and registered for reads.
      aSocketChannel = SocketChannel.open(address);
      aSocketChannel.configureBlocking(false);
      aSocketChannel.register(selector, SelectionKey.OP_READ);
      // The buffer is sized to the exact byte count of the message in the default charset.
      ByteBuffer sendbuffer = ByteBuffer.allocate(message.getBytes().length);
      ByteBuffer readBuffer = ByteBuffer.allocate(1024);
      sendbuffer.put(message.getBytes());
      sendbuffer.flip();
      aSocketChannel.write(sendbuffer);
      System.out.println("发送数据: " + new String(sendbuffer.array()));
      // The loop ends only when the channel is closed after a reply; select blocks until the
      // channel is readable.
      while (aSocketChannel.isOpen()) {
        int shijian = selector.select();
        if (shijian == 0)
          continue;
        for (SelectionKey key : selector.selectedKeys()) {
          selector.selectedKeys().remove(key);
          if (key.isReadable()) {
            SocketChannel sc = (SocketChannel) key.channel();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            readBuffer.clear();
            int readResult;
            // Drains all bytes available now in 1024-byte chunks: read returns 0 when nothing more
            // is waiting and -1 at end of stream. For example, 1500 waiting bytes arrive as chunks
            // of 1024 and 476.
            while ((readResult = sc.read(readBuffer)) > 0) {
              bos.write(readBuffer.array(), 0, readBuffer.position());
              readBuffer.clear();
            }
            // 对方未回复就关闭连接时，同样结束
            if (bos.size() > 0 || readResult < 0) {
              byte[] bytes = bos.toByteArray();
              returnValue = new String(bytes);
              aSocketChannel.close();
              _logger.info("接收结束!");
            }

          }
        }
      }
    }
    catch (Exception e) {
      // returnValue is set only after a full read, so any exception returns "".
      _logger.error(e);
      e.printStackTrace();
    }
    finally {
      try {
        // The channel may already be closed by the read branch; closing a closed channel again has
        // no effect.
        if (selector != null)
          selector.close();
        if (aSocketChannel != null)
          aSocketChannel.close();
      }
      catch (IOException e) {
        _logger.error(e);
      }
    }
    return returnValue;
  }
  
  
}
