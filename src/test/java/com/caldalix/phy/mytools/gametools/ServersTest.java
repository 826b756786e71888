/*
 * Starts each server through its main and talks to it over local sockets with TestSupport's
 * exchange, which reads until an end mark, the peer closing (<EOF>) or a timeout. In-process
 * servers run from the test thread or from daemon threads; the iptables server runs in a child JVM
 * so its PATH can be changed. freePort opens and closes a socket, so the port is only known to be
 * free at that moment, and waitForPort retries connecting for up to 20 seconds.
 */
package com.caldalix.phy.mytools.gametools;

import static com.caldalix.phy.mytools.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;

import com.caldalix.phy.mytools.fileserver.HttpStaticFileServer;
import com.caldalix.phy.mytools.net.TestServer;

/**
 * The socket, Netty and HTTP servers, each started by its main.
 */
public class ServersTest {

	@Test
	public void hhmuSocketServerAnswersSend() throws Exception {
		int port = freePort();
		HhmuSocketServer.main(new String[] { String.valueOf(port) });
		waitForPort(port);
		// a client that resets its connection ends only its own
		Socket reset = new Socket("127.0.0.1", port);
		// Linger 0 makes close send a reset; the server must still answer the next client.
		reset.setSoLinger(true, 0);
		reset.close();
		// The end mark "never" never matches, so exchange reads until the server closes and
		// appends <EOF>.
		assertEquals("send[hello]\n<EOF>", exchange(port, "hello\n", "never"));
	}

	@Test
	public void hhmuNettySocketServerAnswersSend() throws Exception {
		int port = freePort();
		HhmuNettySocketServer.main(new String[] { String.valueOf(port) });
		waitForPort(port);
		assertEquals("send[hello]\n<EOF>", exchange(port, "hello\n", "never"));
	}

	@Test
	public void muIptablesServerRunsTheRuleAndRefusesOtherRequests() throws Exception {
		File dir = Files.createTempDirectory("iptables").toFile();
		File rules = new File(dir, "calls.log");
		Map<String, String> env = new HashMap<String, String>();
		// The stubs directory comes first on PATH, so the iptables that the handler executes
		// resolves there; judging by the last assertion, it writes its arguments to the
		// IPTABLES_LOG file.
		env.put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		env.put("IPTABLES_LOG", rules.getPath());
		int port = freePort();
		Process p = startJava(dir, env, new File(dir, "out.log"), MuIptablesServer.class.getName(), String.valueOf(port));
		try {
			waitForPort(port);
			// End mark "\n" stops at the first reply line.
			assertEquals("iptables -I INPUT -s 10.9.8.7 -j DROP exitValue=0\n", exchange(port, "add,10.9.8.7\n", "\n"));
			assertEquals("iptables -D INPUT -s 10.9.8.7 -j DROP exitValue=0\n", exchange(port, "del,10.9.8.7\n", "\n"));
			assertTrue(exchange(port, "add,10.9.8.7 -j ACCEPT\n", "\n").startsWith("error"));
			// a request that comes from another address changes nothing
			Socket remote = new Socket(siteAddress(), port);
			remote.getOutputStream().write("add,10.9.8.6\n".getBytes());
			assertTrue(new BufferedReader(new InputStreamReader(remote.getInputStream())).readLine().startsWith("error"));
			remote.close();
			// Exactly the two accepted commands, so neither refused request ran anything.
			assertEquals("-I INPUT -s 10.9.8.7 -j DROP\n-D INPUT -s 10.9.8.7 -j DROP\n", read(rules));
		} finally {
			p.destroy();
		}
	}

	/** an address of this machine that is not the loopback one */
	private static InetAddress siteAddress() throws Exception {
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address;
				}
			}
		}
		// assumeTrue(false) throws, marking the test skipped, so the null below is not returned.
		Assume.assumeTrue("no address but the loopback one", false);
		return null;
	}

	@Test
	public void httpStaticFileServerServesTheWorkingDirectory() throws Exception {
		int port = freePort();
		HttpStaticFileServer.main(new String[] { String.valueOf(port) });
		waitForPort(port);
		String pom = read(new File("pom.xml"));
		// Reads until the closing tag of pom.xml. The body must equal the file, and Content-Length
		// counts its UTF-8 bytes.
		String ok = exchange(port, "GET /pom.xml HTTP/1.1\r\nHost: x\r\n\r\n", "</project>\n");
		assertTrue(ok.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(ok.contains("Content-Length: " + pom.getBytes("UTF-8").length + "\r\n"));
		assertTrue(ok.endsWith("\r\n\r\n" + pom));
		assertTrue(exchange(port, "GET /nothere HTTP/1.1\r\n\r\n", "never").startsWith("HTTP/1.1 404"));
		// A directory is answered 404 like a missing file. A path with .. gets 403, and POST gets
		// 405.
		assertTrue(exchange(port, "GET /src HTTP/1.1\r\n\r\n", "never").startsWith("HTTP/1.1 404"));
		assertTrue(exchange(port, "GET /../pom.xml HTTP/1.1\r\n\r\n", "never").startsWith("HTTP/1.1 403"));
		assertTrue(exchange(port, "POST /pom.xml HTTP/1.1\r\nContent-Length: 0\r\n\r\n", "never").startsWith("HTTP/1.1 405"));
	}

	@Test
	public void testServerAnswersEachRead() throws Exception {
		final int port = freePort();
		// TestServer.main does not return, so it runs in a daemon thread that will not keep the
		// JVM alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				TestServer.main(new String[] { String.valueOf(port) });
			}
		});
		t.setDaemon(true);
		t.start();
		waitForPort(port);
		assertEquals(":i2:42:s8:00000000:s4:1000:s0::s0::i1:0:s1:1:s0:", exchange(port, "hello", ":s0:$"));
		// the blocking server of the constructor answers each read as well
		final int blocking = freePort();
		Thread b = new Thread(new Runnable() {
			public void run() {
				new TestServer(blocking);
			}
		});
		b.setDaemon(true);
		b.start();
		String reply = null;
		// The constructor's server may not be listening yet; ConnectException is retried up to 100
		// times at 100 ms.
		for (int i = 0; i < 100 && reply == null; i++) {
			try {
				reply = exchange(blocking, "hello", "cc161\r?\n");
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(reply, reply.startsWith(":i2:81:s2:26:s4:1000:"));
		// a port in use ends it
		ServerSocket busy = new ServerSocket(0);
		// With the port taken, the constructor returns rather than blocking, so this line ends.
		new TestServer(busy.getLocalPort());
		busy.close();
	}
}
