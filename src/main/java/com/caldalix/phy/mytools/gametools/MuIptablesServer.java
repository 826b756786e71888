/*
 * Starts a Netty 3 NIO server on the port given as the only command-line argument. Each accepted
 * connection gets its pipeline from MuIptablesServerPipelineFactory.
 */
package com.caldalix.phy.mytools.gametools;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * 处理所有请求
 */
public class MuIptablesServer {
	public static void main(String[] args) throws Exception {
		
		  // Exactly one argument is required; with none or several, the process exits with status
		  // 1 before any socket opens.
		  if( args.length!=1 )
		  {
		   System.err.println("Command must be : myapp port(监听的端口)");
		   System.exit(1);
		  }
		  ServerBootstrap bootstrap = new ServerBootstrap(
		   new NioServerSocketChannelFactory(
		    Executors.newCachedThreadPool(),
		    Executors.newCachedThreadPool()));
		 
		  //注册处理事件的ChannelPipeline
		  bootstrap.setPipelineFactory(new MuIptablesServerPipelineFactory());
		   
		  //启动服务并监听指定端口
		  bootstrap.bind(new InetSocketAddress(Integer.parseInt(args[0])));
	}
}
