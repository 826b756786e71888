/*
 * Checks the bank and card clients through their own calls. Helper servers from the standin
 * package run in child JVMs, log4j output is collected through captureLog, and System.out is
 * collected through captureOut. The fixed port 8193 is used because ClientByMina takes its address
 * from system.properties.
 */
package com.caldalix.phy.mytools.net;

import static com.caldalix.phy.mytools.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.caldalix.phy.mytools.ykt.CardUtil;

/**
 * BankTest, YnrccUtil, CardUtil and ClientByMina, each through its own calls.
 */
public class BankCardTest {

	@Test
	public void bankTestSendsTheBindingRequestAndLogsTheAnswer() throws Exception {
		int port = freePort();
		File standin = File.createTempFile("ynrcc", ".log");
		// Runs standin.YnrccServer in its own JVM, its output going to a temporary file that is
		// read back for the server's view of the request.
		Process p = startJava(new File("."), null, standin, "standin.YnrccServer", String.valueOf(port));
		try {
			waitForPort(port);
			// The appender stays on the root logger after the test; this writer sees only what is
			// logged from here on.
			StringWriter log = captureLog();
			BankTest.main(new String[] { "127.0.0.1", String.valueOf(port) });
			// the whole body after the 46-character header, and a request holding the bank account
			assertTrue(log.toString().contains("server said:[011000binding accepted]"));
			assertTrue(log.toString().contains("166200000000000001"));
			// Waits until the helper has logged its response code before matching.
			assertTrue(waitForText(standin, "response code").matches("(?s).*binding request of \\d+ bytes, response code 00.*"));
		} finally {
			p.destroy();
			// Waiting for the process to end frees the port, so the second call below must fail to
			// connect and log so.
			p.waitFor();
			standin.delete();
		}
		StringWriter log = captureLog();
		BankTest.main(new String[] { "127.0.0.1", String.valueOf(port) });
		assertTrue(log.toString().contains("服务器连接失败"));
	}

	@Test
	public void bankAnswerArrivingInPiecesIsReadWhole() throws Exception {
		// The header is padded to 46 characters and the body is 10. Each read returns at most 3
		// characters and ready() is false, so the reader must loop until the whole body is in.
		Reader trickle = new FilterReader(new StringReader(String.format("%-46s", "xx0056") + "0110000ok!")) {
			@Override
			public int read(char[] c, int off, int len) throws IOException {
				return super.read(c, off, Math.min(len, 3));
			}

			@Override
			public boolean ready() {
				return false;
			}
		};
		assertEquals("0110000ok!", SocketUtil.getYnrccStringForYNCS(new BufferedReader(trickle), 46));
	}

	@Test
	public void ynrccUtilPrintsTheBitmapMacAndRequest() throws Exception {
		String out = captureOut(new Runnable() {
			public void run() {
				try {
					YnrccUtil.main(new String[0]);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// 0xf2 is 242, and as a signed byte 242 − 256 = −14.
		assertTrue(out.startsWith("0:[f2],byteValue:-14\n1:[3a],"));
		// The key and the MAC are each 16 uppercase hex characters on one line.
		assertTrue(out.matches("(?s).*\nkey=\\[[0-9A-F]{16}\\],mac=\\[[0-9A-F]{16}\\]\n.*"));
		// each field of the MAC input stands apart
		assertTrue(YnrccUtil.getMacString(1, "6222", "100", "T", "S", "D", "100").matches("\\d{4}\\|6222\\|\\d{6}\\|000000000100\\|T\\|.*"));
		// variable fields carry their length and their value
		assertTrue(out.contains("166222000000000001"));
		// the last bitmap byte comes from the odd-length hex "1"
		assertArrayEquals(new byte[] { (byte) 0xf2, 0x3a, 0x44, (byte) 0x81, (byte) 0x88, (byte) 0xe1, (byte) 0x80, 0x10, 0, 0, 0, 0, 0x16, 0, 0, 1 },
				YnrccUtil.getBitmap(1));
	}

	@Test
	public void cardUtilCallsTheCardMachine() throws Exception {
		String out = captureOut(new Runnable() {
			public void run() {
				// Calls in order: library check, init, opening port 100 at 19200, then sign-in.
				assertTrue(CardUtil.dlltest());
				assertTrue(CardUtil.KS_Init());
				assertTrue(CardUtil.KS_OpenPort(100, 19200));
				// KS_SignIn calls its own function, not the one before it
				assertTrue(CardUtil.KS_SignIn());
			}
		});
		assertTrue(out.startsWith("dll_file.maxNum=[9]\nsumValue=[12]\n_DllCardInterface.KS_Init=[0]\n"));
		assertTrue(out.endsWith("shopID=[1]\nshopName=[card machine shop 1]\n"));
	}

	@Test
	public void clientByMinaReachesTheMinaReceiver() throws Exception {
		File received = File.createTempFile("mina", ".log");
		// the receiver on the address system.properties gives ClientByMina
		Process p = startJava(new File("."), null, received, "standin.MinaReceiver", "8193");
		try {
			waitForPort(8193);
			String out = captureOut(new Runnable() {
				public void run() {
					try {
						ClientByMina.main(new String[0]);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			// The receiver logs the message it got; the client's output must show the answer.
			assertTrue(waitForText(received, "received").contains("received MinaMessage [0014100010000000000000000100301 "));
			// the client stays for the answer
			assertTrue(out, out.contains("批复:received 0014100010000000000000000100301 "));
		} finally {
			p.destroy();
			received.delete();
		}
	}
}
