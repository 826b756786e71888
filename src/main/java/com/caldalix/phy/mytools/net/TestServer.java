/*
 * Runs a small TCP test server that answers each chunk a client sends with a fixed reply string.
 * main serves many clients on one thread through a non-blocking selector, replying with the bytes
 * preloaded into inbuf. The constructor instead serves one blocking client at a time through
 * createSocket, which reopens the listening socket after each client ends. The two paths share no
 * state: main never creates a TestServer and uses none of the fields.
 */
package com.caldalix.phy.mytools.net;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class TestServer {

	private ServerSocket ss;

	private Socket socket;

	private BufferedReader in;

	private PrintWriter out;

	private String _type;

	private int _portAmount;

	public static void main(String[] args) {
		// Only the first argument is read, as the local port to listen on.
		if (args.length != 1) {
			System.err.println("Params must be: SelfPort MuServerPort Type(6007 "
					+ "40911:40922:40933... 1/2) 1表示限制端口,2表示限制IP.");

			System.exit(1);
		}

		try {
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			ByteBuffer inbuf = ByteBuffer.allocate(1024);
			String output = ":i2:81:s2:26:s4:1000:s0::s0::i1:0:s1:1:s8:\u00d5\u00ca\u00bb\u00a7\u00b4\u00e6\u00d4\u00da:s32:53e54c91d21904d48e6b29bb3e6cc161";
			output = ":i2:42:s8:00000000:s4:1000:s0::s0::i1:0:s1:1:s0:";
			// After put, inbuf's position sits at the end of the reply, so the first flip below
			// sets the limit to exactly the reply length.
			inbuf.put(output.getBytes());
			Selector selector = Selector.open();
			InetSocketAddress socketAddress = new InetSocketAddress(Integer
					.parseInt(args[0]));
			ServerSocketChannel serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			serverChannel.socket().bind(socketAddress);

			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			System.out.println("start");
			while (true) {
				int temp = selector.select();
				Set<SelectionKey> keys = selector.selectedKeys();
				System.out.println("1--keys.size()=" + temp);
				if (temp > 0) {
					Iterator<SelectionKey> it = keys.iterator();
					while (it.hasNext()) {
						
						SelectionKey key = it.next();

						System.out.println("key=" + key);
						System.out.println("key.isAcceptable()="
								+ key.isAcceptable());

						if (key.isAcceptable()) {
							ServerSocketChannel ssc = (ServerSocketChannel) key
									.channel();
							SocketChannel sc = ssc.accept();

							sc.configureBlocking(false);
							sc.register(selector, SelectionKey.OP_READ);
						} else if (key.isReadable()) {
							SocketChannel sc = (SocketChannel) key.channel();
							int i = 0;
							// Reads repeat until read returns 0 or -1. On a non-blocking channel,
							// 0 means no data is buffered right now, so each readable event ends
							// with the key cancelled and the channel closed. A read exception
							// leaves r at 0 and has the same result.
							while (true) {
								int r = 0;
								++i;
								buffer.clear();
								try {
									r = sc.read(buffer);
								} catch (IOException e) {
									System.err.println("read client message failure.");
								}
								System.out.println(i + "," + r);
								if (r <= 0) {
									key.cancel();
									sc.close();
									break;
								}
								System.out.println("readbuffer="
										+ new String(buffer.array(), "GBK")
												.trim());
								// After a complete write the position equals the limit, so flip
								// restores position 0 with the same limit, and every later chunk
								// gets the same reply bytes again.
								inbuf.flip();
								sc.write(inbuf);
								System.out.println("writeBuffer="
										+ new String(inbuf.array()).trim());
							}
						}
						// Removing the handled key stops it from being processed again, since the
						// selector never clears its selected set by itself.
						it.remove();
					}
				}
				System.out.println("2--keys.size()=" + keys.size());
			}
		} catch (ClosedChannelException cce) {
			cce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	public TestServer(int port) {
		createSocket(port);
	}

	private void createSocket(int port) {
		try {
			ss = new ServerSocket(port);

			ss.setSoTimeout(0);

			socket = ss.accept();

			System.out.println("The server is waiting your input...");

			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			while (true) {

				out = new PrintWriter(socket.getOutputStream());

				String line = "";

				char[] charArray = new char[1024];

				// One reply is sent per read call, not per line: a message split across two reads
				// gets two replies, and input longer than 1024 chars is taken in 1024-char chunks.
				int length = in.read(charArray);
				if (length == -1)
					throw new EOFException("client closed.");
				line = new String(charArray, 0, length);

				System.out.println("you input is : " + line);

				String output = ":i2:81:s2:26:s4:1000:s0::s0::i1:0:s1:1:s8:\u00d5\u00ca\u00bb\u00a7\u00b4\u00e6\u00d4\u00da:s32:53e54c91d21904d48e6b29bb3e6cc161";
				out.println(output);
				out.flush();
			}

		} catch (Exception e) {
			String output = ":i2:81:s2:26:s4:1000:s0::s0::i1:0:s1:1:s8:\u00d5\u00ca\u00bb\u00a7\u00b4\u00e6\u00d4\u00da:s32:53e54c91d21904d48e6b29bb3e6cc161";
			if (out != null) {
				out.println(output);
				out.flush();
			}
			// 端口未能打开时不再重试
			boolean listening = ss != null && !ss.isClosed();
			try {
				if (socket != null)
					socket.close();
				if (ss != null)
					ss.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			if (listening)
				createSocket(port);
		}
	}
}
