/*
 * Echo handler over raw TCP. Each received buffer is read as UTF-8, has trailing CR/LF stripped,
 * and is logged with the sender's IP. It is then answered with send[text] plus a newline, after
 * which the channel closes.
 */
package com.caldalix.phy.mytools.gametools;

import com.caldalix.util.DateUtil;

import java.net.InetSocketAddress;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * HhmuSocketServer的Netty版：记录收到的数据，回复send[数据]后关闭连接
 */
public class HhmuNettySocketServerHandler extends SimpleChannelUpstreamHandler {
	private static final Logger _logger = LogManager.getLogger(HhmuNettySocketServerHandler.class);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		String ip = ((InetSocketAddress) e.getRemoteAddress()).getAddress().getHostAddress();
		// A message is whatever one buffer holds; only trailing CR and LF are cut, so "hi\r\n" is
		// echoed as send[hi].
		String reciverInfo = ((ChannelBuffer) e.getMessage()).toString(CharsetUtil.UTF_8).replaceAll("[\r\n]+$", "");
		_logger.info(DateUtil.getCurDateStrALL() + ",recv[" + reciverInfo + "],ip[" + ip + "]");
		e.getChannel().write(ChannelBuffers.copiedBuffer("send[" + reciverInfo + "]\n", CharsetUtil.UTF_8))
				.addListener(ChannelFutureListener.CLOSE);
		// Logged once the write is queued, not when it completes, so the close may still be
		// pending.
		_logger.info(DateUtil.getCurDateStrALL() + ",send[" + reciverInfo + "],ip[" + ip + "]");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// Any error closes the channel with no reply.
		_logger.error(e.getCause());
		e.getChannel().close();
	}
}
