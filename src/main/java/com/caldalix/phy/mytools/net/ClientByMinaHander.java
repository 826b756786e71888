/*
 * Handles MINA client session events by printing them to standard output or error and closing
 * stale or failed connections. Opening a session sets a 10-second reader idle time, which is what
 * later drives sessionIdle to close it. Sent messages print only when they are byte arrays or
 * strings, and replies print whatever object the filter chain delivers.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ClientByMinaHander extends IoHandlerAdapter {

  private static final Logger _logger = LogManager.getLogger(ClientByMinaHander.class);
  @Override
  public void sessionCreated(IoSession session) {
    System.out.println("Session is created:" + DateUtil.getCurDateStrMMddhhmmss());
    
  }
  
  @Override
  public void sessionIdle(IoSession session, IdleStatus status) {
    // Writer-idle and both-idle events fall through, so only a lack of reads ends the session.
    if (status == IdleStatus.READER_IDLE)
      session.close(true);// 10秒内没有读操作，断开连接
  }

  @Override
  public void sessionOpened(IoSession session) {
    session.getConfig().setIdleTime(IdleStatus.READER_IDLE, 10); // 设置了读超时时间为10秒，10秒内没有读操作idle响应就会被调用
  }

  @Override
  public void messageSent(IoSession session, Object message) {// 消息发送后调用
    if (message instanceof byte[]) {
      byte[] bytes = (byte[]) message;
      // The bytes are decoded with the platform default charset.
      System.out.println("报告b:" + new String(bytes));
    } else if (message instanceof String) {
      System.out.println("报告s:" + message);
    }

  }

  @Override
  public void messageReceived(IoSession session, Object message) {// session接受的是服务器收到数据以后的回复
    System.out.println("批复:" + message);
  }

  @Override
  public void exceptionCaught(IoSession session, Throwable cause) {// 当出现异常的时候调用
    System.err.println("session error." + DateUtil.getCurDateStrMMddhhmmss());
    cause.printStackTrace();
    // Passing true closes immediately, discarding any writes still queued.
    session.close(true);
  }
  
  @Override
  public void sessionClosed(IoSession session) {
    // The count is cumulative bytes read over the whole session.
    System.err.println("Total " + session.getReadBytes() + " byte(s)," + DateUtil.getCurDateStrMMddhhmmss());
  }
  

}
