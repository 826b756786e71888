/*
 * Reads text requests from a Netty channel and, for each line of the form add,IP or del,IP, runs
 * an iptables command that inserts or deletes a DROP rule on INPUT for that source address. It
 * waits for each command and puts the command and its exit value into one reply per message. A
 * message from a non-loopback address gets a single error line and runs nothing. An exception on
 * the channel is logged and closes that connection.
 */
package com.caldalix.phy.mytools.gametools;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * 按本机的请求行 add,IP 或 del,IP 增删 iptables 的 DROP 规则，回复所执行的命令及其返回值
 */
public class MuIptablesServerHandler extends SimpleChannelUpstreamHandler {
	private static final Logger _logger = LogManager.getLogger(MuIptablesServerHandler.class);
	private static final Pattern _REQUEST = Pattern.compile("(add|del),(\\d{1,3}(\\.\\d{1,3}){3})");

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		StringBuilder reply = new StringBuilder();
		// 规则以root权限改动防火墙，只接受本机的请求
		if (!((InetSocketAddress) e.getRemoteAddress()).getAddress().isLoopbackAddress()) {
			_logger.error("request from " + e.getRemoteAddress() + " is refused.");
			e.getChannel().write(ChannelBuffers.copiedBuffer("error: only loopback requests may change the rules\n", CharsetUtil.UTF_8));
			return;
		}
		for (String line : ((ChannelBuffer) e.getMessage()).toString(CharsetUtil.UTF_8).split("\r?\n")) {
			Matcher matcher = _REQUEST.matcher(line.trim());
			if (!matcher.matches()) {
				_logger.error("request is wrong:[" + line + "]");
				reply.append("error: request must be add,IP or del,IP\n");
				continue;
			}
			String cmd = "iptables " + ("add".equals(matcher.group(1)) ? "-I" : "-D") + " INPUT -s " + matcher.group(2) + " -j DROP";
			_logger.debug("line command is =" + cmd);
			// Blocks this handler until the process ends; only the exit value is kept, not the
			// process output.
			int exitVal = Runtime.getRuntime().exec(cmd).waitFor();
			_logger.info(cmd + " exitValue=" + exitVal);
			reply.append(cmd).append(" exitValue=").append(exitVal).append("\n");
		}
		e.getChannel().write(ChannelBuffers.copiedBuffer(reply.toString(), CharsetUtil.UTF_8));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		_logger.error(e.getCause());
		e.getChannel().close();
	}
}
