/*
 * Runs a blocking TCP echo service on its own thread: for each connection it reads one line,
 * replies with it wrapped as send[...], logs both with the client address, and closes the socket.
 * Clients are served one after another on the accepting thread, so a slow client delays every
 * later one.
 */
package com.caldalix.phy.mytools.gametools;

import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class HhmuSocketServer implements Runnable {
	private Socket client;
	private ServerSocket server;
	private int myPort;
	
	
	public HhmuSocketServer(String listenPort) {
		myPort = Integer.parseInt(listenPort);
	}

	Logger _logger = Logger.getLogger(HhmuSocketServer.class);

	@Override
	public void run() {
			_logger.info("java socket 开始执行……");
		    try {
		    	server = new ServerSocket(myPort);
		    	while (true) {
		    		String returnStr = "";
					client = server.accept();
					try {
					client.setKeepAlive(true);
					BufferedReader in=new BufferedReader(new InputStreamReader(client.getInputStream()));
					PrintWriter out=new PrintWriter(client.getOutputStream());
				    // readLine yields null when the client closes without sending a line, and the
				    // reply is then send[null].
				    String reciverInfo=in.readLine( );
				    _logger.info(DateUtil.getCurDateStrALL() + ",recv["+reciverInfo+"],ip["+client.getInetAddress().getHostAddress()+"]");
					returnStr = "send["+reciverInfo+"]";
					out.println(returnStr);
					out.flush();
				    _logger.info(DateUtil.getCurDateStrALL() + ",send["+reciverInfo+"],ip["+client.getInetAddress().getHostAddress()+"]");
					} catch (IOException ex) {
						ex.printStackTrace();
					} finally {
						client.close();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	public static void main(String[] args){
		// The listening port must be given as the first argument.
		Thread t = new Thread(new HhmuSocketServer(args[0]));
		t.start();

	}
	
}
