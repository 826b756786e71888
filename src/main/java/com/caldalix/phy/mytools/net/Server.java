/*
 * Command-line launcher that reads its arguments as class/port pairs. It instantiates each class
 * as a Service through its no-arg constructor and binds a ServerSocket to the port. Every pair is
 * set up before any listener starts, so a bad class name or busy port exits with status 1 and no
 * service runs. Each listener accepts connections forever and hands each client its own thread,
 * which passes the socket streams to the shared service instance.
 */
package com.caldalix.phy.mytools.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 网关启动类：按“服务类 端口”成对启动服务，每个连接由单独的线程交给服务处理。
 */
public class Server {
	private static final Logger _logger = LogManager.getLogger(Server.class);

	/**
	 * 网关服务接口，处理一个连接的输入输出流
	 */
	public interface Service {
		/**
		 * One instance serves every connection on its port, possibly from several threads at once.
		 */
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	public static void main(String[] args) {
		ArrayList<Thread> listeners = new ArrayList<Thread>();
		try {
			if (args.length == 0 || args.length % 2 != 0) {
				throw new IllegalArgumentException("service and port must be given in pairs");
			}
			for (int i = 0; i < args.length; i += 2) {
				String className = args[i];
				// 不带包名的服务类在本包中查找
				if (className.indexOf('.') < 0) {
					// E.g. "Echo" becomes com.caldalix.phy.mytools.net.Echo.
					className = Server.class.getPackage().getName() + "." + className;
				}
				Service service = (Service) Class.forName(className).newInstance();
				listeners.add(new Listener(new ServerSocket(Integer.parseInt(args[i + 1])), service));
			}
		} catch (Exception e) {
			System.err.println(e);
			System.err.println("Usage: java " + Server.class.getName() + " <ServiceClass> <port> [<ServiceClass> <port> ...]");
			System.exit(1);
		}
		for (Thread listener : listeners) {
			listener.start();
		}
	}

	/**
	 * 监听一个端口，为每个连接启动一个处理线程
	 */
	private static class Listener extends Thread {
		private final ServerSocket _serverSocket;
		private final Service _service;

		Listener(ServerSocket serverSocket, Service service) {
			_serverSocket = serverSocket;
			_service = service;
		}

		@Override
		public void run() {
			_logger.info(_service.getClass().getName() + " is listening on port " + _serverSocket.getLocalPort());
			while (true) {
				try {
					final Socket client = _serverSocket.accept();
					_logger.info("connected from " + client.getInetAddress().getHostAddress() + " to port " + _serverSocket.getLocalPort());
					new Thread() {
						@Override
						public void run() {
							try {
								_service.serve(client.getInputStream(), client.getOutputStream());
							} catch (Exception e) {
								_logger.error("connection ended: " + e);
							} finally {
								try {
									// Closed in finally, so the socket is released whether serve
									// returns or throws.
									client.close();
								} catch (IOException e) {
									_logger.error(e);
								}
							}
						}
					}.start();
				} catch (IOException e) {
					// An accept failure is only logged and the loop keeps accepting.
					_logger.error(e);
				}
			}
		}
	}
}
