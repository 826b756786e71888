/*
 * Starts every gateway once for the class through a single Server.main call of service-class and
 * port pairs. Behind the gateways are helper servers in daemon threads on the fixed ports 8193 and
 * 8194, an accounts file, and rows seeded in the shared database. Each test builds ksmbcc packets
 * with query, pay or refund, checks the signed reply with signedReply, then checks the effect in
 * the database, the accounts file or the helper's own balance. Amounts travel in hundredths, so
 * i:250 becomes 2.50 in the records.
 */
package com.caldalix.phy.mytools.net;

import static com.caldalix.phy.mytools.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caldalix.util.DateUtil;

/**
 * Each gateway service, started by Server, fed ksmbcc packets over a socket, with its stand-in or database behind it.
 */
public class GatewaysTest {
	/**
	 * Ports of the seven gateways, assigned inline when Server.main is called and read by the
	 * tests.
	 */
	private static int aled, cgdz, farad, cityHot, icbc, filter, jjlink;
	private static File accounts;
	/**
	 * One connection for the whole class, opened in startGateways and closed in cleanUp; count
	 * reads through it.
	 */
	private static Connection db;

	@BeforeClass
	public static void startGateways() throws Exception {
		// the stand-ins on the ports system.properties names
		daemon(new Runnable() {
			public void run() {
				// Arguments are the port and room=balance pairs: room 7101 starts at 500 and 7102
				// at 0.
				standin("Aled3Server", "8193", "7101=500", "7102=0");
			}
		});
		daemon(new Runnable() {
			public void run() {
				standin("IcbcServer", "8194");
			}
		});
		accounts = File.createTempFile("drcom", ".properties");
		Files.write(accounts.toPath(), "U1001=10.0\n".getBytes());
		// Set before Server.main so the city-hot gateway in this JVM uses this file holding U1001
		// at 10.0.
		System.setProperty("drcom.accounts", accounts.getPath());
		db = database();
		Statement st = db.createStatement();
		// Deletes come before inserts so a rerun starts from the same rows. For 7101, 100 − 37.5 =
		// 62.5 is the balance the Cgdz checks expect, and for 7103, 10 − 2.5 = 7.5.
		st.executeUpdate("delete from kd_room where room_id in (7101, 7103)");
		st.executeUpdate("delete from kd_tmp where room_id in (7101, 7103)");
		st.executeUpdate("insert into kd_room values (7101, 3, 'East', 'B1', '101', 100, 37.5), (7103, 3, 'East', 'B1', '103', 10, 2.5)");
		st.executeUpdate("delete from fjye where fno in ('T7001', 'T7003')");
		st.executeUpdate("delete from FJCZJL where FNO in ('T7001', 'T7003')");
		// T7001 holds 12.50, answered as 1250.0 in hundredths; T7003 holds 3.00, answered as
		// 300.0.
		st.executeUpdate("insert into fjye values ('T7001', 12.50), ('T7003', 3.00)");
		// Each service class is named either short or fully qualified, and is followed by its
		// port.
		Server.main(new String[] { "ServerForAled3", String.valueOf(aled = freePort()),
				"com.caldalix.phy.mytools.net.ServerForCgdzByDll", String.valueOf(cgdz = freePort()),
				"ServerForFarad", String.valueOf(farad = freePort()), "ServerForCityHot", String.valueOf(cityHot = freePort()),
				"ServerICBCatSICAU", String.valueOf(icbc = freePort()), "ServerForFilter", String.valueOf(filter = freePort()),
				"ServerForJJLink", String.valueOf(jjlink = freePort()) });
		// Waits for both helpers and for the jjlink gateway only; the other gateway ports are not
		// waited on here.
		waitForPort(8193);
		waitForPort(8194);
		waitForPort(jjlink);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		accounts.delete();
		db.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void standin(String name, String... args) {
		try {
			// The cast to Object passes the array as the single String[] argument instead of
			// spreading it as varargs.
			Class.forName("standin." + name).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String aledBalance(String room) {
		// Asks the Aled3 helper directly with amount 0; characters 67 to 73 of its answer hold the
		// seven-digit balance, such as 0000750.
		return ClientByNIO.getInstance().send("127.0.0.1", 8193, Aled3Util.setCMD_Trade("0001", true, true,
				Aled3Util.setRoomName(room), Aled3Util.setYktAccount("1"), Aled3Util.setAmount("0"),
				DateUtil.getCurDateStrMMddhhmmss(), Aled3Util.setTradeId(DateUtil.getCurDateStrYYYYMMDD()),
				Aled3Util.setTermid("1"))).substring(67, 74);
	}

	private static String query(String code, String account) throws Exception {
		// Field two is the trade code and field three the account; the i:0 amount makes it a
		// balance query.
		return ksmbcc("s:8", "s:" + code, "s:" + account, "s:20077310", "s:wang", "s:8868", "i:0", "s:");
	}

	private static String pay(String code, String account, String amount) throws Exception {
		// Amount 250 is in hundredths, and T0001 is the trade number that later shows up in kd_tmp
		// and in replies.
		return ksmbcc("s:8", "s:" + code, "s:" + account, "s:20077310", "s:6834", "s:20077310", "s:wang", "s:01",
				"s:8868", "i:1000", "i:" + amount, "s:20261210120000", "s:T0001", "s:1", "s:1", "s:");
	}

	private static String refund(String account, String amount) throws Exception {
		// Trade code 1002 with the account and amount, used for refunds.
		return ksmbcc("s:8", "s:1002", "s:" + account, "s:8868", "i:" + amount, "s:T0002", "s:");
	}

	private static String count(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		rs.next();
		// Reads the first column of the first row; the query must return a row.
		return rs.getString(1);
	}

	@Test
	public void aled3QueriesAndRechargesARoom() throws Exception {
		assertTrue(signedReply(aled, query("1000", "7101")).contains(":s4:1000:s4:7101:s4:7101:i1:0:s1:0:"));
		assertTrue(signedReply(aled, query("1000", "7999")).contains(":s4:0403:"));
		assertTrue(signedReply(aled, pay("1001", "7101", "250")).contains(":i3:250:s4:7101:i1:0:"));
		// the stand-in's balance grew: ask it directly
		assertEquals("0000750", aledBalance("7101"));
		// a refund takes the amount off the room; one past the balance is refused
		assertTrue(signedReply(aled, refund("7101", "300")).contains(":s4:1002:s4:7101:s4:7101:i3:300:s4:7101:i1:0:"));
		// 750 − 300 = 450.
		assertEquals("0000450", aledBalance("7101"));
		// 900 is more than 450, so the refund is refused with 409 and the balance stays 450.
		assertTrue(signedReply(aled, refund("7101", "900")).contains(":i3:409:s12:存款余额不足:"));
		assertEquals("0000450", aledBalance("7101"));
		// 1005 is not a known trade code and gets the command-error answer.
		assertTrue(signedReply(aled, query("1005", "7101")).contains(":s4:0000:s14:ksmbcc指令错误:"));
	}

	@Test(timeout = 20000)
	public void nioClientEndsWhenTheServerClosesAndCarriesWideText() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		daemon(new Runnable() {
			public void run() {
				try {
					// the first client is left without an answer, the second gets back what it sent
					server.accept().close();
					Socket s = server.accept();
					byte[] buffer = new byte[100];
					// Echoes what one read brings, at most 100 bytes, so the wide text must come
					// back intact.
					s.getOutputStream().write(buffer, 0, s.getInputStream().read(buffer));
					s.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals("", ClientByNIO.getInstance().send("127.0.0.1", server.getLocalPort(), "0001"));
		assertEquals("余额查询", ClientByNIO.getInstance().send("127.0.0.1", server.getLocalPort(), "余额查询"));
		server.close();
	}

	@Test
	public void aled3StatusCodesKeepTheirMeaning() {
		// The status code sits after 102 characters of padding.
		String head = String.format("%102s", "");
		assertEquals("0409 存款余额不足", Aled3Util.getThirdResponseStatusCode(head + "0409")[0] + " "
				+ Aled3Util.getThirdResponseStatusCode(head + "0409")[1]);
		// An unlisted code such as 0999 is expected to give 9.
		assertEquals("9", Aled3Util.getThirdResponseStatusCode(head + "0999")[0]);
	}

	@Test
	public void manualModeSendsTypedCommandsToTheThirdParty() throws Exception {
		File dir = Files.createTempDirectory("manual").toFile();
		int manualJJLink = freePort();
		// the settings of the repository, in manual mode, with a JJLink stand-in of this test's own
		Files.write(new File(dir, "system.properties").toPath(), read(new File("system.properties"))
				.replace("debug=false", "debug=true").replace("8195", String.valueOf(manualJJLink)).getBytes("UTF-8"));
		File booked = new File(dir, "booked.log");
		Process standin = startJava(dir, null, booked, "standin.JJLinkServer", String.valueOf(manualJJLink));
		// Files the gateways read from their working directory.
		Files.copy(new File("err_cityhot.xml").toPath(), new File(dir, "err_cityhot.xml").toPath());
		Files.write(new File(dir, "drcom_accounts.properties").toPath(), "U1001=10.0\n".getBytes());
		File out = new File(dir, "out.log");
		int manualAled = freePort(), manualCityHot = freePort(), manualCgdz = freePort(), manualFarad = freePort(),
				manualIcbc = freePort(), manualJJLinkGateway = freePort();
		Process p = startJava(dir, null, out, Server.class.getName(), "ServerForAled3", String.valueOf(manualAled),
				"ServerForCityHot", String.valueOf(manualCityHot), "ServerForCgdzByDll", String.valueOf(manualCgdz),
				"ServerForFarad", String.valueOf(manualFarad), "ServerICBCatSICAU", String.valueOf(manualIcbc),
				"ServerForJJLink", String.valueOf(manualJJLinkGateway));
		try {
			waitForPort(manualJJLinkGateway);
			waitForPort(manualJJLink);
			// Typed fields go to the third party: room 7102 goes from 0 to 100, read back from the
			// helper as 0000100.
			assertTrue(exchange(manualAled, "0002,7102,20077310,8868,100\n", "quit to close.").startsWith(">cmd: TradeCode,RoomName"));
			waitForText(out, "response from third:");
			assertEquals("0000100", aledBalance("7102"));
			exchange(manualCityHot, "U1001,100\n", "quit to close.");
			// 100 is in hundredths, so 10.0 + 1.00 = 11.0.
			assertTrue(waitForText(out, "recharge success").contains("account:U1001 recharge success.,Balance:11.0"));
			exchange(manualCityHot, "U1001,0\n", "quit to close.");
			// Amount 0 queries, so the balance stays 11.0.
			assertTrue(waitForText(out, ",msg:").contains("account:U1001,msg:充值成功,Balance:11.0"));
			assertTrue(exchange(manualCityHot, "quit\n", "never").endsWith("<EOF>"));
			// a connection that breaks ends its session once
			Socket reset = new Socket("127.0.0.1", manualCityHot);
			reset.setSoLinger(true, 0);
			reset.close();
			Thread.sleep(500);
			// A reset must end the session after logging the read error exactly once; the split
			// counts occurrences.
			assertEquals(1, read(out).split("read data  error", -1).length - 1);
			// Cgdz, Farad, ICBC and JJLink: 0 queries, another amount pays; the client leaving ends each connection
			exchange(manualCgdz, "7103,0\n", "quit to close.");
			// 7103 has 10 − 2.5 = 7.5 left, and its name joins East, B1 and 103.
			assertTrue(waitForText(out, "account:7103,status:1000").contains("account:7103,status:1000,Balance:7.5,msg:EastB1103,"));
			exchange(manualCgdz, "7103,250\n", "quit to close.");
			assertTrue(waitForText(out, "account:7103,status:0").contains("account:7103,status:0,msg:EastB1103充值成功[250.0]"));
			// The typed payment is recorded with buyer manual and amount 250.
			assertEquals("manual test 250", count("select concat_ws(' ', buyer_id, tranamt) from kd_tmp where room_id=7103"));
			exchange(manualFarad, "T7003,0\n", "quit to close.");
			// T7003's 3.00 is shown in hundredths as 300.0.
			assertTrue(waitForText(out, "account:T7003,status:1000").contains("account:T7003,status:1000,Balance:300.0,"));
			exchange(manualFarad, "T7003,250\n", "quit to close.");
			assertTrue(waitForText(out, "account:T7003,status:0").contains("account:T7003,status:0,msg:"));
			// 250 is recorded as 2.50.
			assertEquals("2.50 0", count("select concat_ws(' ', CZJE, DL) from FJCZJL where FNO='T7003'"));
			exchange(manualIcbc, "6222000000000001,0\n", "quit to close.");
			assertTrue(waitForText(out, "response from third:000201").contains("account:6222000000000001,response from third:0002010000"));
			exchange(manualIcbc, "6222000000000001,250\n", "quit to close.");
			assertTrue(waitForText(out, "response from third:000202").contains("account:6222000000000001,response from third:0002020000"));
			// This gateway echoes what it sends; the end mark stops at that echo.
			assertTrue(exchange(manualJJLinkGateway, "J7,0\n", "send to third: J7,0\n").startsWith(">cmd: account,amount"));
			assertTrue(waitForText(out, "account:J7,status:1000").contains("account:J7,status:1000,msg:"));
			exchange(manualJJLinkGateway, "J7,250\n", "quit to close.");
			// The helper prints each booking with the running total.
			assertTrue(waitForText(booked, "total").contains("booked 250 to J7, total 250"));
			assertTrue(waitForText(out, "account:J7,status:0").contains("account:J7,status:0,msg:"));
			// quit is passed on, then the connection closes.
			assertTrue(exchange(manualJJLinkGateway, "quit\n", "never").endsWith("send to third: quit\n<EOF>"));
		} finally {
			p.destroy();
			standin.destroy();
		}
	}

	@Test
	public void cgdzAnswersFromKdRoomAndRecordsInKdTmp() throws Exception {
		// 100 − 37.5 = 62.5, with the room name made of East, B1 and 101.
		assertTrue(signedReply(cgdz, query("1000", "7101")).contains(":s9:EastB1101:i4:62.5:s4:1000:"));
		// 7102 has no kd_room row, so the status is 3000 with an empty name and balance 0.
		assertTrue(signedReply(cgdz, query("1000", "7102")).contains(":s0::i1:0:s4:3000:"));
		assertTrue(signedReply(cgdz, pay("1001", "7101", "250")).contains(":s5:T0001:s1:0:"));
		// One kd_tmp row for 7101 holds the buyer, xiaoqu 3, amount 250 and trade number T0001.
		assertEquals("20077310 3 250 T0001", count("select concat_ws(' ', buyer_id, xiaoqu_id, tranamt, custsn) from kd_tmp where room_id=7101"));
		// a payment whose row the database refuses (a trade number past custsn's 40 characters) is no success
		String refused = ksmbcc("s:8", "s:1001", "s:7101", "s:20077310", "s:6834", "s:20077310", "s:wang", "s:01",
				"s:8868", "i:1000", "i:250", "s:20261210120000", "s:T" + String.format("%044d", 1), "s:1", "s:1", "s:");
		// The refused insert is answered with -1.
		assertTrue(signedReply(cgdz, refused).contains(":s2:-1:"));
		// Refunds on this gateway are answered with 2000 and the not-supported message.
		assertTrue(signedReply(cgdz, pay("1002", "7101", "250")).contains(":s4:2000:s28:第三方支付暂不支持冲正功能！"));
	}

	@Test
	public void faradAnswersFromFjyeAndRecordsInFjczjl() throws Exception {
		// 12.50 is answered as 1250.0; T7002 has no row and gets 3000.
		assertTrue(signedReply(farad, query("1000", "T7001")).contains(":s1:8:s4:1000:s5:T7001:s0::i6:1250.0:s4:1000:"));
		assertTrue(signedReply(farad, query("1000", "T7002")).contains(":s4:3000:"));
		assertTrue(signedReply(farad, pay("1001", "T7001", "250")).contains(":s5:T0001:s1:0:"));
		// 250 is recorded as 2.50 with DL 0.
		assertEquals("2.50 0", count("select concat_ws(' ', CZJE, DL) from FJCZJL where FNO='T7001'"));
	}

	@Test
	public void unknownTradeCodeIsAnsweredWithTheFaultMessage() throws Exception {
		// 1009 is not a trade code this gateway handles and gets status 3 with the fault message.
		assertTrue(signedReply(farad, query("1009", "T7001")).contains(":s1:3:s68:网络出现故障"));
	}

	@Test
	public void cityHotQueriesAndDepositsThroughDrcom() throws Exception {
		// U1001 has 10.0 in the accounts file; U404 is absent and gets status 3 on a query.
		assertTrue(signedReply(cityHot, query("1000", "U1001")).contains(":i4:10.0:s1:1:"));
		assertTrue(signedReply(cityHot, query("1000", "U404")).contains(":i1:0:s1:3:"));
		assertTrue(signedReply(cityHot, pay("1001", "U1001", "250")).contains(":i4:12.5:s5:T0001:s1:0:s8:充值成功:"));
		// 10.0 + 2.50 = 12.5, written back to the file.
		assertTrue(read(accounts).contains("U1001=12.5"));
		assertTrue(signedReply(cityHot, pay("1001", "U404", "250")).contains(":s2:-1:s10:用户不存在:"));
		// Refunds get status 3 here.
		assertTrue(signedReply(cityHot, pay("1002", "U1001", "250")).contains(":s1:3:s40:冲正功能未实现"));
	}

	@Test
	public void icbcRepliesCarryTheBanksAnswer() throws Exception {
		assertTrue(signedReply(icbc, query("1000", "6222000000000001")).contains(":s1:8:s4:1000:s16:6222000000000001:s10:0002010000:s32:"));
		assertTrue(signedReply(icbc, pay("1001", "6222000000000001", "250")).contains(":s4:1001:s16:6222000000000001:s10:0002020000:"));
	}

	@Test
	public void jjlinkInitsAndRechargesThroughItsServer() throws Exception {
		File booked = File.createTempFile("jjlink", ".log");
		// the stand-in on the port system.properties names, its bookings printed to a file
		Process standin = startJava(new File("."), null, booked, "standin.JJLinkServer", "8195");
		File dir = Files.createTempDirectory("jjlink").toFile();
		// Settings for a second gateway whose jjlinkClientIp is not the address it connects from.
		Files.write(new File(dir, "system.properties").toPath(),
				"jjlinkServerURL=http://127.0.0.1:8195/ecard/\njjlinkClientIp=192.0.2.1\n".getBytes());
		int wrongIp = freePort();
		Process other = startJava(dir, null, new File(dir, "out.log"), Server.class.getName(), "ServerForJJLink", String.valueOf(wrongIp));
		try {
			waitForPort(8195);
			assertTrue(signedReply(jjlink, query("1000", "J1")).contains(":s4:1000:s2:J1:s0::s0::s4:1000:"));
			assertTrue(signedReply(jjlink, pay("1001", "J1", "250")).contains(":s4:1001:s2:J1:s0::s0::s5:T0001:s1:0:"));
			assertTrue(waitForText(booked, "total").contains("booked 250 to J1, total 250"));
			assertTrue(signedReply(jjlink, refund("J1", "250")).contains(":s4:2000:s28:第三方支付暂不支持冲正功能！"));
			// a gateway whose client IP is not its address fails the server's code check
			waitForPort(wrongIp);
			// The helper refuses its init, so the query ends with 2000.
			assertTrue(signedReply(wrongIp, query("1000", "J1")).contains(":s4:1000:s2:J1:s0::s0::s4:2000:"));
			assertTrue(read(booked).contains("init refused: wrong code"));
		} finally {
			other.destroy();
			standin.destroy();
			booked.delete();
		}
	}

	@Test
	public void filterRunsManualCommandsUntilQuit() throws Exception {
		String out = captureOut(new Runnable() {
			public void run() {
				try {
					// one connection, commands written at once: a prompt before each, none lost
					Socket s = new Socket("127.0.0.1", filter);
					s.setSoTimeout(10000);
					DataInputStream in = new DataInputStream(s.getInputStream());
					s.getOutputStream().write("add,10.1.2.3\ndel,10.1.2.3\nquit\n".getBytes());
					for (int i = 0; i < 3; i++) {
						byte[] prompt = new byte[47];
						in.readFully(prompt);
						assertEquals(">cmd: add/del/hac,192.168.1.1 \n  quit to close.", new String(prompt));
					}
					assertEquals(-1, in.read());
					s.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// The filter gateway runs in this JVM, so the command lines it prints during the run land
		// in the captured output.
		assertTrue(out.contains("netsh ipsec static add filter filterlist=SomeIPSomePort srcaddr=10.1.2.3 dstaddr=Me"));
		assertTrue(out.contains("netsh ipsec static delete filter filterlist=SomeIPSomePort srcaddr=10.1.2.3 dstaddr=Me"));
	}

	@Test
	public void eachPacketOfAConnectionIsAnswered() throws Exception {
		StringWriter log = captureLog();
		// two queries written at once, with a name of GBK characters, to each gateway
		String twoReplies = ":s32:[0-9a-f]{32}[\\s\\S]*:s32:[0-9a-f]{32}";
		int[] ports = { aled, cgdz, farad, cityHot, icbc };
		String[] accounts = { "7101", "7101", "T7001", "U1001", "6222000000000001" };
		for (int i = 0; i < ports.length; i++) {
			// The Chinese name takes more than one byte per character in GBK, so the length field
			// must count bytes, not characters.
			String packet = ksmbcc("s:8", "s:1000", "s:" + accounts[i], "s:20077310", "s:王小明", "s:8868", "i:0", "s:") + "\n";
			assertEquals(accounts[i], 3, exchange(ports[i], packet + packet, twoReplies).split(":s32:").length);
		}
		String refund = refund("J1", "250") + "\n";
		// The jjlink gateway gets refunds instead of queries.
		assertEquals(3, exchange(jjlink, refund + refund, twoReplies).split(":s32:").length);
		// a client leaving ends its session without an error
		Thread.sleep(500);
		assertFalse(log.toString(), log.toString().contains("connection ended"));
	}

	@Test
	public void cgdzConnectsOnceItsDatabaseIsThere() throws Exception {
		File dir = Files.createTempDirectory("cgdz").toFile();
		// IFEXISTS=TRUE makes each connection fail until the database file has been created.
		String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
		Files.write(new File(dir, "system.properties").toPath(),
				("CgdzServerDriver=org.h2.Driver\nCgdzServerURL=" + url + ";IFEXISTS=TRUE\nCgdzUserName=sa\nCgdzPassword=\n").getBytes());
		int port = freePort();
		Process p = startJava(dir, null, new File(dir, "out.log"), Server.class.getName(), "ServerForCgdzByDll", String.valueOf(port));
		try {
			// the database is not there when the first session starts
			waitForPort(port);
			// Without the database the session ends with no reply.
			assertEquals("<EOF>", exchange(port, query("1000", "7101") + "\n", "never"));
			Connection h2 = DriverManager.getConnection(url, "sa", "");
			// This connection has no IFEXISTS and so creates the database and table.
			h2.createStatement().execute("create table kd_room (room_id int, xiaoqu_id int, xiaoqu varchar(50), Loudong varchar(50), "
					+ "room varchar(50), allAmp float, usedAmp float); insert into kd_room values (7101, 3, 'East', 'B1', '101', 100, 37.5)");
			h2.close();
			// A later session finds the table and answers with 100 − 37.5 = 62.5.
			assertTrue(signedReply(port, query("1000", "7101")).contains(":s9:EastB1101:i4:62.5:"));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void tooShortPacketEndsOnlyThatConnection() throws Exception {
		// the client ends its stream within the packet
		Socket s = new Socket("127.0.0.1", cgdz);
		// The packet without its signature, then end of stream, so the gateway reads a packet cut
		// short.
		s.getOutputStream().write((ksmbcc("s:8").replaceAll(":s32:.*", "") + "\n").getBytes());
		s.shutdownOutput();
		s.setSoTimeout(10000);
		// The gateway must close this connection and still answer the next one.
		assertEquals(-1, s.getInputStream().read());
		s.close();
		assertTrue(signedReply(cgdz, query("1000", "7101")).contains(":s4:1000:"));
	}

	@Test
	public void serverRefusesBadArguments() throws Exception {
		File out = File.createTempFile("server", ".out");
		// A service without a port, and an unknown service, each print the usage and exit with
		// status 1.
		assertEquals(1, runJava(new File("."), out, Server.class.getName(), "ServerForFilter"));
		assertEquals(1, runJava(new File("."), out, Server.class.getName(), "NoSuchService", "0"));
		assertTrue(read(out).contains("Usage: java com.caldalix.phy.mytools.net.Server <ServiceClass> <port>"));
		out.delete();
	}
}
