/*
 * Runs each standalone tool through its main method and checks the files, output, exit codes and
 * database rows it leaves behind. A tool runs either in this JVM with System.out captured, or in a
 * child JVM started in a fresh temporary directory. JUnit makes a new instance for each test
 * method, so each test writes into its own directory from the field initializer. Some tests use
 * the database named in system.properties and its kd_tmp table; they delete their own room ids
 * before inserting, so a rerun starts from the same rows.
 */
package com.caldalix.phy.mytools;

import static com.caldalix.phy.mytools.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import com.caldalix.phy.mytools.gametools.NetworkMonitor;
import com.caldalix.phy.mytools.maventools.MakeJarPom;
import com.caldalix.phy.mytools.net.CityHotUtil;
import com.caldalix.phy.mytools.net.JJLinkUtil;
import com.caldalix.phy.mytools.ykt.ProcessTools;
import com.caldalix.phy.util.SigarUtil;
import com.caldalix.phy.util.TestDB;

/**
 * The standalone tools, each through its main.
 */
public class ToolsTest {
	private final File dir = tempDir();

	/**
	 * A field initializer cannot throw a checked exception, so the IOException from
	 * createTempDirectory is wrapped in an unchecked one.
	 */
	private static File tempDir() {
		try {
			return Files.createTempDirectory("tools").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the text as UTF-8 into this test's directory, replacing any file of that name, and
	 * returns the file so its path can be passed on as an argument.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void testDbPrintsTheServerTimeOfOracleAndDb2() throws Exception {
		String out = captureOut(new Runnable() {
			public void run() {
				TestDB.main(new String[] { "oracle", "127.0.0.1", "1521", "yktdb", "u", "p" });
				TestDB.main(new String[] { "db2", "127.0.0.1", "50000", "sample", "u", "p" });
			}
		});
		// (?s) lets .* span lines. The first call must print its server time as eight digits, a
		// space and hh:mm:ss, and the second a date starting with four digits and a dash.
		assertTrue(out, out.matches("(?s)Oracle is ok\\. Oracle Server Time is \\d{8} \\d\\d:\\d\\d:\\d\\d\\s+DB Server Time is \\d{4}-.*"));
		File log = new File(dir, "out.log");
		// With two of the six arguments the tool must print its parameter error and exit with
		// status 1; it runs in a child JVM so that the exit status can be read.
		assertEquals(1, runJava(dir, log, TestDB.class.getName(), "oracle", "127.0.0.1"));
		assertTrue(read(log).startsWith("parameters error."));
	}

	/**
	 * Its three %s slots are the source type, the separator and the target type. startline 2 skips
	 * the header line. Columns 1 to 4 fill $1 to $4 of insertsql and are checked as length 8, int,
	 * none and yyyy-MM-dd. The room and amount are numbers, so their placeholders carry no quotes.
	 */
	private static final String RULE = "<definition><configuration><originaltype>%s</originaltype><separator>%s</separator>"
			+ "<enclose>\"</enclose><replacestring></replacestring><startline>2</startline><targettype>%s</targettype>"
			+ "<insertsql>insert into kd_tmp(buyer_id, room_id, tranamt, endatatime) values('$1', $2, $3, '$4');</insertsql></configuration>"
			+ "<relationship>"
			+ "<field seq=\"1\"><name>buyer_id</name><type>varchar</type><validate>length</validate><scale>8</scale><col>1</col></field>"
			+ "<field seq=\"2\"><name>room_id</name><type>number</type><validate>int</validate><scale>0</scale><col>2</col></field>"
			+ "<field seq=\"3\"><name>tranamt</name><type>number</type><validate>none</validate><scale>0</scale><col>3</col></field>"
			+ "<field seq=\"4\"><name>endatatime</name><type>date</type><validate>yyyy-MM-dd</validate><scale>0</scale><col>4</col></field>"
			+ "</relationship><target_database><driver-class>org.mariadb.jdbc.Driver</driver-class>"
			+ "<driver-url>jdbc:mariadb://127.0.0.1:3306/mytools</driver-url><dbuser>mytools</dbuser><dbpass>mytools</dbpass>"
			+ "</target_database></definition>";

	@Test
	public void transferToolWritesInsertsForTxtAndRejectsBadLines() throws Exception {
		write("rule.xml", String.format(RULE, "txt", "space", "file"));
		// After the header come one good line, which has two spaces after the buyer, a buyer of
		// seven characters that fails the length-8 check, and a month 13 that fails the date
		// check. So one insert is expected and two data errors.
		write("in.txt", "buyer room amount date\n20077310  7201 250 2026-12-10\n2007731 7201 250 2026-12-10\n20077311 7201 300 2026-13-10\n");
		File log = new File(dir, "out.log");
		// The output path names a subdirectory that does not exist yet; the expected content shows
		// the tool must create it.
		assertEquals(0, runJava(dir, log, TransferTool.class.getName(), "rule.xml", "in.txt", "sql/out.sql"));
		assertEquals("insert into kd_tmp(buyer_id, room_id, tranamt, endatatime) values('20077310', 7201, 250, '2026-12-10');\n",
				read(new File(dir, "sql/out.sql")));
		// split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
		// number of matches: two errors give three pieces.
		assertEquals(2, read(log).split("data error\\.", -1).length - 1);
	}

	@Test
	public void transferToolFillsTenColumnsAndReadsLongSegments() throws Exception {
		StringBuilder fields = new StringBuilder(), values = new StringBuilder(), line = new StringBuilder();
		// Builds ten varchar fields f1 to f10 on columns 1 to 10, the values list '$1', '$2' …
		// '$10', and one input line "v1 v2 … v10".
		for (int i = 1; i <= 10; i++) {
			fields.append("<field seq=\"" + i + "\"><name>f" + i + "</name><type>varchar</type><validate>none</validate><scale>0</scale><col>"
					+ i + "</col></field>");
			values.append(i > 1 ? ", '$" : "'$").append(i).append("'");
			line.append(i > 1 ? " v" : "v").append(i);
		}
		// startline 1 makes the first line data. The target is a file, so no target_database is
		// needed.
		write("rule.xml", "<definition><configuration><originaltype>txt</originaltype><separator>space</separator><replacestring></replacestring>"
				+ "<startline>1</startline><targettype>file</targettype><insertsql>insert into t values(" + values + ");</insertsql>"
				+ "</configuration><relationship>" + fields + "</relationship></definition>");
		write("in.txt", line + "\n");
		assertEquals(0, runJava(dir, new File(dir, "out.log"), TransferTool.class.getName(), "rule.xml", "in.txt", "out.sql"));
		assertEquals("insert into t values('v1', 'v2', 'v3', 'v4', 'v5', 'v6', 'v7', 'v8', 'v9', 'v10');\n", read(new File(dir, "out.sql")));
		// a segment past the 4 KB cache, then a tab-separated one
		String longSegment = new String(new char[5000]).replace('\0', 'x');
		// The 5000-character segment is longer than the 4096-character cache. readLine is expected
		// to return the segments joined without the tab.
		TransferTool reader = new TransferTool(write("long.txt", longSegment + "\tend\n"));
		assertEquals(longSegment + "end", reader.readLine());
		reader.close();
	}

	@Test
	public void transferToolInsertsCsvIntoTheTargetDatabase() throws Exception {
		Connection db = database();
		// Clears rows from earlier runs so the row read below can only come from this run.
		db.createStatement().executeUpdate("delete from kd_tmp where room_id in (7202, 7203)");
		write("rule.xml", String.format(RULE, "csv", ",", "db"));
		// The second row's amount "x" passes validate none, so it reaches the database as the bare
		// x of an unquoted number and is refused there; it ends up in translog.err, not in the
		// data-error log.
		write("in.csv", "buyer,room,amount,date\n\"20077312\",\"7202\",\"350\",\"2026-12-11\"\n\"20077313\",\"7203\",\"x\",\"2026-12-11\"\n");
		assertEquals(0, runJava(dir, new File(dir, "out.log"), TransferTool.class.getName(), "rule.xml", "in.csv", "out.sql"));
		ResultSet rs = db.createStatement().executeQuery("select buyer_id, tranamt from kd_tmp where room_id=7202");
		assertTrue(rs.next());
		assertEquals("20077312 350", rs.getString(1) + " " + rs.getInt(2));
		db.close();
		// Both logs are written to the working directory, one line per statement, prefixed right:
		// or err:.
		assertTrue(read(new File(dir, "translog.suc")).startsWith("right: insert into kd_tmp"));
		assertTrue(read(new File(dir, "translog.err")).startsWith("err: insert into kd_tmp(buyer_id, room_id, tranamt, endatatime) values('20077313', 7203, x,"));
	}

	@Test
	public void makeJarPomWritesPomsAndTheUploadBat() throws Exception {
		// Only the jar should get a pom; the text file checks that other files are skipped.
		write("a-1.0.jar", "");
		write("notes.txt", "");
		// Arguments are the directory, group id, version, host:port and repository id. The
		// expected names use lib, the last part of the group id.
		MakeJarPom.main(new String[] { dir.getPath(), "com.example.lib", "1.0", "127.0.0.1:5022", "local.repo" });
		assertTrue(read(new File(dir, "a-1.0.pom")).contains("<artifactId>a-1.0</artifactId>\n    <version>1.0</version>"));
		assertTrue(read(new File(dir, "lib-main-v2.pom")).contains("<artifactId>a-1.0</artifactId>"));
		assertTrue(read(new File(dir, "lib-Upload.bat")).startsWith("call mvn deploy:deploy-file -Durl=scpexe://127.0.0.1:5022/"
				+ "opt/sonatype-work/nexus/storage/lib -DrepositoryId=local.repo -Dfile=a-1.0.jar -DpomFile=a-1.0.pom\n"));
		assertFalse(new File(dir, "notes.pom").exists());
	}

	@Test
	public void jjlinkUtilRunsTheSqlOrKeepsItWhenTheSettingsCannotBeRead() throws Exception {
		Connection db = database();
		db.createStatement().executeUpdate("delete from kd_tmp where room_id=7204");
		String sql = "insert into kd_tmp(buyer_id, room_id) values('J1', 7204)";
		// Run from the project directory, where the database settings are, so the SQL runs and
		// exits 0.
		assertEquals(0, runJava(new File("."), new File(dir, "out.log"), JJLinkUtil.class.getName(), sql));
		ResultSet rs = db.createStatement().executeQuery("select buyer_id from kd_tmp where room_id=7204");
		assertTrue(rs.next());
		db.close();
		// In an empty directory the settings cannot be read; the exit status is not checked, only
		// that the SQL is appended to jjlink.err there.
		runJava(dir, new File(dir, "out.log"), JJLinkUtil.class.getName(), sql);
		assertEquals(sql + "\n", read(new File(dir, "jjlink.err")));
		// SQL that the database refuses is kept too
		File withSettings = Files.createTempDirectory("jjlink").toFile();
		Files.copy(new File("database.xml").toPath(), new File(withSettings, "database.xml").toPath());
		// With settings present, a statement the database refuses makes the tool exit 1 and keeps
		// the statement as well.
		assertEquals(1, runJava(withSettings, new File(dir, "out.log"), JJLinkUtil.class.getName(), "insert into no_such_table values (1)"));
		assertEquals("insert into no_such_table values (1)\n", read(new File(withSettings, "jjlink.err")));
	}

	@Test
	public void cityHotUtilCommandsReachDrcom() throws Exception {
		File accounts = write("accounts.properties", "U1=10.0\n");
		// Set before the first getInstance and left set for the rest of this JVM, so every later
		// call in this test works on the same accounts file.
		System.setProperty("drcom.accounts", accounts.getPath());
		CityHotUtil drcom = CityHotUtil.getInstance();
		assertTrue(drcom.testConnection());
		assertTrue(drcom.existUser("U1"));
		assertFalse(drcom.existUser("U2"));
		// A negative amount gives -2. forceUpdateBalance then sets U1 from 10.0 to 20, read back
		// as "20.0".
		assertEquals(-2, drcom.deposit("U1", -5, "ykt", "test", "T1"));
		assertEquals(0, drcom.forceUpdateBalance("U1", 20));
		assertEquals("20.0", drcom.getUserInfo("U1", "Balance")[1]);
		assertEquals("-1", drcom.getUserInfo("U2", "Balance")[0]);
		// a call that fails is no zero balance
		assertEquals("-3", drcom.getUserInfo("U1", "NoSuchProperty")[0]);
		File log = new File(dir, "out.log");
		String accountsProperty = "-Ddrcom.accounts=" + accounts.getPath();
		// startJava has no place for JVM options such as -D, so this command is built by hand; its
		// waitFor has no time limit.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", accountsProperty,
				"-cp", System.getProperty("java.class.path"), CityHotUtil.class.getName(), "recharge", "U1", "5")
				.redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, p.waitFor());
		assertTrue(read(log).contains("deposit() return value is: 充值成功"));
		// 20.0 plus the child's recharge of 5 gives 25.0, read from the same file by this JVM.
		assertEquals("25.0", drcom.getUserInfo("U1", "Balance")[1]);
		assertEquals(1, runJava(dir, log, CityHotUtil.class.getName()));
		assertTrue(read(log).startsWith("Params can not be empty."));
	}

	@Test
	public void networkMonitorRunsTheRulesPastTheLimit() throws Exception {
		// command.properties holds one command, a touch of rule-ran, so the file appearing proves
		// a rule was run.
		write("command.properties", "touch " + new File(dir, "rule-ran").getPath() + "\n");
		File log = new File(dir, "out.log");
		// Limit 0 MB, so any traffic is past it.
		Process p = startJava(dir, null, log, NetworkMonitor.class.getName(), "127.0.0.1", "0", "2", "1");
		// a limit past 2048 MB stays a limit
		File bigLog = new File(dir, "big.log");
		// 4096 MB is 4096 × 1048576 = 4294967296 bytes, above the int maximum of 2147483647; the
		// expected maxSize shows the value is kept whole.
		Process big = startJava(dir, null, bigLog, NetworkMonitor.class.getName(), "127.0.0.1", "4096", "2", "1");
		// traffic on the loopback interface while it watches
		ServerSocket sink = new ServerSocket(0);
		Socket s = new Socket("127.0.0.1", sink.getLocalPort());
		sink.accept();
		OutputStream out = s.getOutputStream();
		// Sends 1000 bytes every 100 ms for at most 40 rounds, about 40 KB over four seconds, and
		// stops early once the first monitor logs that it ran the command.
		for (int i = 0; i < 40 && !read(log).contains("execute command ok!"); i++) {
			out.write(new byte[1000]);
			Thread.sleep(100);
		}
		p.destroy();
		s.close();
		sink.close();
		// Waits for the second monitor's first report before stopping it; its limit must not have
		// been reached.
		String bigOut = waitForText(bigLog, ",maxSize=");
		big.destroy();
		assertTrue(bigOut.contains(",maxSize=4294967296\n"));
		assertFalse(read(bigLog).contains("execute command"));
		assertTrue(new File(dir, "rule-ran").exists());
		assertTrue(read(log).contains(",maxSize=0\n"));
		// A dataSize starting with a non-zero digit shows the loopback traffic was counted.
		assertTrue(read(log).matches("(?s).*,dataSize=[1-9].*"));
	}

	@Test
	public void processToolsStartsTheProgramOnlyWhenTheProcessIsMissing() throws Exception {
		File started = new File(dir, "started");
		// The watched name matches no process, so with interval 1 the monitor should start the
		// touch command.
		Process p = startJava(dir, null, new File(dir, "out.log"), ProcessTools.class.getName(), "no_such_process", "1", "touch " + started);
		// java always matches, since this test itself runs on a java process, so started2 must
		// never be touched.
		Process q = startJava(dir, null, new File(dir, "out2.log"), ProcessTools.class.getName(), "java", "1", "touch " + started + "2");
		// Waiting for the second monitor's round message ensures it checked at least once before
		// its absence of started2 is judged.
		waitForText(new File(dir, "out2.log"), "next monitor time");
		for (int i = 0; i < 50 && !started.exists(); i++) {
			Thread.sleep(100);
		}
		p.destroy();
		q.destroy();
		assertTrue(started.exists());
		assertTrue(read(new File(dir, "out2.log")).contains("processName=java exists."));
		assertFalse(new File(dir, "started2").exists());
	}

	@Test
	public void sigarUtilListsProcessesAndTheSystem() throws Exception {
		String out = captureOut(new Runnable() {
			public void run() {
				SigarUtil.main(new String[0]);
			}
		});
		assertTrue(out.contains(",processName=java\n"));
		// Ends with the not-found line followed by the OS name, so the expected output holds only
		// on Linux.
		assertTrue(out.endsWith("process is not exist.\nLinux\n"));
	}
}
