/*
 * Starts a Netty 3 static file server over HTTP. It takes an optional port from the command line,
 * builds an NIO server bootstrap whose connection pipelines come from
 * HttpStaticFileServerPipelineFactory, and binds on all local addresses at that port.
 */
package com.caldalix.phy.mytools.fileserver;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class HttpStaticFileServer {

    public static void main(String[] args) {
    	int iPort = 55900; // default port
        // Configure the server.
        if (args.length > 0){
        	// A non-numeric first argument makes parseInt throw NumberFormatException, ending main
        	// before binding; extra arguments are ignored.
        	iPort = Integer.parseInt(args[0]);
        } else {
        	System.err.println("Command must be : myapp SelfPort(监听的端口)" + ",now default is " + iPort);
        }
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new HttpStaticFileServerPipelineFactory());

        // Bind and start to accept incoming connections.
        bootstrap.bind(new InetSocketAddress(iPort));
    }
}
