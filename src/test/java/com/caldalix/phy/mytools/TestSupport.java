package com.caldalix.phy.mytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

import com.caldalix.phy.mytools.net.KsmbccUtil;

/**
 * Helpers of the tests: ports, programs in their own JVM, socket exchanges, captured output, the database.
 */
public final class TestSupport {
	/**
	 * A signed ksmbcc reply is ":i", the length's digit count and the length, then the body, then
	 * ":s32:" and 32 hex digits. DOTALL lets the body span lines, and the final \s* takes the
	 * trailing newline.
	 */
	private static final Pattern _SIGNED = Pattern.compile(":i\\d+:(\\d+)(.*):s32:([0-9a-f]{32})\\s*", Pattern.DOTALL);

	private TestSupport() {
	}

	public static int freePort() throws IOException {
		// The port was free when asked but is closed before return, so another process may bind it
		// before the caller does.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** starts a main class in its own JVM, in dir, its output going to out */
	public static Process startJava(File dir, Map<String, String> env, File out, String mainClass, String... args) throws IOException {
		// The child runs this JVM's java with its class path, so it sees the same classes. UTF-8
		// file encoding keeps the Chinese output comparable.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and both replace whatever out held before.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out);
		// With null the inherited environment is kept as is; given entries override inherited
		// ones.
		if (env != null) {
			pb.environment().putAll(env);
		}
		return pb.start();
	}

	/** runs a main class in its own JVM to its end; returns its exit code, its output in out */
	public static int runJava(File dir, File out, String mainClass, String... args) throws Exception {
		Process p = startJava(dir, null, out, mainClass, args);
		// A child still running after 60 s fails the test instead of hanging it.
		assertTrue(mainClass + " did not end", p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	public static String read(File f) throws IOException {
		// A missing file reads as "", so the polling helpers can call this before the file exists.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** waits until the text appears in the file */
	public static String waitForText(File f, String text) throws Exception {
		// Polls 200 times, 100 ms apart, about 20 s in all. It returns the last content whether or
		// not the text came, and the callers assert on it.
		for (int i = 0; i < 200 && !read(f).contains(text); i++) {
			Thread.sleep(100);
		}
		return read(f);
	}

	public static void waitForPort(int port) throws Exception {
		// Polls for about 20 s; a refused connection means nothing listens yet.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	/** sends the text, then reads until the reply holds the end mark, the peer closes (<EOF>) or 10 s pass */
	public static String exchange(int port, String send, String endMark) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write(send.getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			try {
				// endMark is a regex, tested before every read so reading stops as soon as it
				// matches. A read of -1 (the peer closed) also ends the loop. A mark that never
				// matches, such as "never", reads until the close.
				while (!Pattern.compile(endMark).matcher(reply.toString("UTF-8")).find() && (n = in.read(buffer)) > 0) {
					reply.write(buffer, 0, n);
				}
				if (!Pattern.compile(endMark).matcher(reply.toString("UTF-8")).find()) {
					// "<EOF>" is added only when the mark was missing, so a complete reply never
					// ends with it.
					reply.write("<EOF>".getBytes());
				}
			} catch (SocketTimeoutException e) {
				// Ten seconds without data gives "<TIMEOUT>" in the reply rather than an
				// exception.
				reply.write("<TIMEOUT>".getBytes());
			}
			return reply.toString("UTF-8");
		} finally {
			s.close();
		}
	}

	/** a ksmbcc packet of the given type:value fields, as KsmbccUtil writes them */
	public static String ksmbcc(String... fields) throws IOException {
		return KsmbccUtil.setKsmbccFeedback(new ArrayList<String>(Arrays.asList(fields)));
	}

	/** sends a ksmbcc packet, asserts that the reply is a signed ksmbcc packet of the right length, returns it */
	public static String signedReply(int port, String packet) throws IOException {
		String reply = exchange(port, packet + "\n", ":s32:[0-9a-f]{32}");
		Matcher m = _SIGNED.matcher(reply);
		assertTrue("not a signed ksmbcc reply: " + reply, m.matches());
		// The digest is the MD5 hex of the body alone.
		assertEquals(DigestUtils.md5Hex(m.group(2)), m.group(3));
		// The length covers body, ":s32:" and digest in GBK bytes, where a Chinese character takes
		// 2. A 10-byte ASCII body gives 10 + 5 + 32 = 47.
		assertEquals(Integer.parseInt(m.group(1)), (m.group(2) + ":s32:" + m.group(3)).getBytes("GBK").length);
		return reply;
	}

	/** runs the code with System.out captured, returns what it printed */
	public static String captureOut(Runnable code) throws IOException {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts every print into out before it is read. The finally restores System.out
		// even when code throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			code.run();
		} finally {
			System.setOut(original);
		}
		return out.toString("UTF-8");
	}

	/** collects what log4j logs from now on */
	public static StringWriter captureLog() {
		StringWriter log = new StringWriter();
		// The appender stays on the root logger, so the writer keeps collecting until the JVM
		// ends.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		return log;
	}

	/** the local MariaDB of system.properties */
	public static Connection database() throws Exception {
		Configuration config = new PropertiesConfiguration("system.properties");
		return DriverManager.getConnection(config.getString("CgdzServerURL"), config.getString("CgdzUserName"),
				config.getString("CgdzPassword"));
	}
}
