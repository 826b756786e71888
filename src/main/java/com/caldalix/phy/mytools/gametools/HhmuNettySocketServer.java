/*
 * Starts a Netty 3 NIO server on the port given as the only argument, and each accepted connection
 * gets its own pipeline with a new HhmuNettySocketServerHandler. bind returns at once; the process
 * keeps running on the executors' non-daemon threads.
 */
package com.caldalix.phy.mytools.gametools;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class HhmuNettySocketServer {
	public static void main(String[] args) throws Exception {
		  int iPort = 55900;
		  if(args.length<1){
		   System.err.println("Command must be : myapp SelfPort(监听的端口)");
		   System.exit(1);
		  }
		  iPort = Integer.parseInt(args[0]);
		  // Both the boss and worker threads come from unbounded cached pools.
		  ServerBootstrap bootstrap = new ServerBootstrap(
		    new NioServerSocketChannelFactory(
		      Executors.newCachedThreadPool(),
		      Executors.newCachedThreadPool()));
		 
		  bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
		    public ChannelPipeline getPipeline() throws Exception {
		      return Channels.pipeline(new HhmuNettySocketServerHandler());
		    }
		  });
		  // 启动服务并监听iPort端口
		  bootstrap.bind(new InetSocketAddress(iPort));
		}
}
