/*
 * Runs a line-based gateway between ksmbcc and a third-party server. serve loads settings from
 * system.properties into instance fields, then reads one command line at a time from the
 * connection until the stream ends or a manual quit. In auto mode each line is split into a field
 * list by KsmbccUtil and dispatched on its trade code. The matching third-party command is built
 * with Aled3Util, sent through ClientByNIO, and its status code is turned into a ksmbcc feedback
 * string. In debug mode lines are comma-separated commands typed by hand, and the third-party
 * reply is logged rather than written back.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * ksmbcc与第三方系统（aled3）应用网关
 */
public class ServerForAled3 implements Server.Service {

	/**
	 * Builds one feedback string from fixed sample strings with the same field order as the 1000
	 * branch of cmdByAuto, and prints it; it never calls serve or contacts the server.
	 */
	public static void main(String[] args) throws IOException {
		ServerForAled3 aServerForAled3 = new ServerForAled3();
		// Defaults are assigned before loading so the ConfigurationException path still has values
		// to print.
		aServerForAled3._Aled_Server_IP = "127.0.0.1";
		aServerForAled3._Aled_Server_Port = 8193;
		aServerForAled3._DEBUG = false;
		aServerForAled3._DEBUG_THIRD_RESPONSE = false;
		try {
			Configuration config = new PropertiesConfiguration(
					"system.properties");
			aServerForAled3._Aled_Server_IP = config
					.getString("aledServerIp");
			aServerForAled3._Aled_Server_Port = config
					.getInt("aledServerport");
			aServerForAled3._DEBUG = config
					.getBoolean("debug");
			aServerForAled3._DEBUG_THIRD_RESPONSE = config
					.getBoolean("debug_third_response");
		} catch (ConfigurationException e) {
			_logger.error(e);
			System.out
					.println("now use default Aled server configuration. ip is : "
							+ aServerForAled3._Aled_Server_IP
							+ ", port is "
							+ aServerForAled3._Aled_Server_Port);
		}
		
		String thirdResponseString = "1014180020000000000000000100302              80101                 000010108271024592007081600000000011234000189ebfee0c1bae7a27bfbb33f0a37f38e";
		String ksmbccInputString = ":i3:100:s1:8:s4:1000:s0::s14:20077310470103:s6:王小明:i2:10:i3:100:s0::s32:9E492DE1D896068F30F7C7F38E7F6947";
		ArrayList<String> arrayKsmbccInput = KsmbccUtil.getKsmbccInput(ksmbccInputString);
		ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
		// Index 7 is added twice, as the room number and again in the room-name slot, matching
		// cmdByAuto.
		arrayKsmbccFeedback.add("s:"
				+ arrayKsmbccInput.get(3).trim());
		arrayKsmbccFeedback.add("s:"
				+ arrayKsmbccInput.get(5).trim());
		arrayKsmbccFeedback.add("s:"
				+ arrayKsmbccInput.get(7).trim());
		arrayKsmbccFeedback.add("s:"
				+ arrayKsmbccInput.get(7).trim());
		arrayKsmbccFeedback.add("i:0");
		String[] thirdResponse = Aled3Util.getThirdResponseStatusCode(thirdResponseString);
		arrayKsmbccFeedback.add("s:"
				+ thirdResponse[0]);
		arrayKsmbccFeedback.add("s:"
				+ thirdResponse[1]);
		String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
		System.out.println(ksmbccFeedback);

	}

	@Override
	public void serve(InputStream input, OutputStream output) throws IOException {
		// If loading throws, _Config stays null, so the next serve call tries the file again and
		// re-applies the defaults.
		if (_Config == null) {
			try {
				_Config = new PropertiesConfiguration("system.properties");
				// These second arguments apply when the file loads but a key is absent, separately
				// from the catch-block defaults.
				_Aled_Server_IP = _Config.getString(
						"aledServerIp", "127.0.0.1");
				_Aled_Server_Port = _Config.getInt(
						"aledServerport", 8193);
				_DEBUG = _Config.getBoolean("debug", false);
				_DEBUG_THIRD_RESPONSE = _Config.getBoolean(
						"debug_third_response", false);
			} catch (ConfigurationException e) {
				_logger.error(e);
				_Aled_Server_IP = "127.0.0.1";
				_Aled_Server_Port = 8193;
				_DEBUG = false;
				_DEBUG_THIRD_RESPONSE = false;
				_logger.info("now use default Aled server configuration. ip is : "
						+ _Aled_Server_IP + ", port is " + _Aled_Server_Port);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		// _DEBUG is read before every line, so a set_DEBUG call takes effect on the next command
		// rather than the next connection.
		boolean done = false;
		while (!done) {
			if (_DEBUG) {
				done = cmdByManual(in, output);
			} else {
				done = cmdByAuto(in, output);
			}
		}
		// Reached only after a handler returns true: end of stream, or quit in manual mode.
		output.close();
		input.close();
	}

	/**
	 * 接收ksmbcc命令，调用第三方应用网关（aled）的服务并返回数据给ksmbcc
	 * 
	 * @param input
	 * @param output
	 * @return true：ksmbcc断开连接，停止处理
	 * @throws IOException
	 */
	private boolean cmdByAuto(BufferedReader in, OutputStream output) throws IOException {
		// Starts empty so the final debug log still works for unknown trade codes, which send
		// nothing to the third party.
		String thirdResponseString = "";

		// A new PrintWriter is made per command but only flushed, never closed, because closing it
		// would close the shared connection stream.
		PrintWriter out = new PrintWriter(output);

		// A null from readLine means the peer closed the stream; returning true ends the loop in
		// serve.
		String cmdLine = in.readLine();
		if (cmdLine == null)
			return true;
		// The indices used below follow the request layout in the sample comments, e.g. 3 is the
		// command number, 5 the trade code, 7 the room. A shorter list makes get throw, and the
		// exception leaves serve.
		ArrayList<String> arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
		// 充值申请
		if ("1000"
				.equals(arrayKsmbccInput.get(5))) {
			_logger.debug("trade code is " + arrayKsmbccInput.get(5));
			// Trade code 1000 sends a room-existence command with amount "0", account from field
			// 9, terminal from field 13, and time and trade id from the current clock.
			thirdResponseString = sendCommandByNIO(Aled3Util
					.setCMD_Trade(
							Aled3Util._CMD_ROOMEXIST,
							true, true,
							Aled3Util.setRoomName(arrayKsmbccInput
									.get(7).trim()),
							Aled3Util
									.setYktAccount(arrayKsmbccInput
											.get(9).trim()),
							Aled3Util.setAmount("0"),
							DateUtil.getCurDateStrMMddhhmmss(),
							Aled3Util.setTradeId(DateUtil.getCurDateStrYYYYMMDD()),
							Aled3Util
									.setTermid(arrayKsmbccInput
											.get(13).trim())));

			/**
			 * 请求命令eg. (Request Command)
			 * :i3:100:s1:8:s4:1000:s0::s14:04930365:s6::i2:10:i3:100:s0:
			 * :s32:A0FB8BC1AA452078BCD68BF6A38889FA 返回命令 (Response)
			 * :i3:100:s0::s4:s5:房间:s15:ksmbcc指令错误
			 */
			ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
			// 指令编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(3).trim());
			// cmd
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(5).trim());
			// 房间编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 房间名字???
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 余额
			arrayKsmbccFeedback.add("i:0");
			// 结果码
			String[] thirdResponse = Aled3Util
					.getThirdResponseStatusCode(thirdResponseString);
			// Here the status code is copied as a string, while the 1001 and 1002 branches parse
			// it to an integer.
			arrayKsmbccFeedback.add("s:"
					+ thirdResponse[0]);
			// 结果错误信息
			arrayKsmbccFeedback.add("s:"
					+ thirdResponse[1]);
			String ksmbccFeedback = KsmbccUtil
					.setKsmbccFeedback(arrayKsmbccFeedback);

			_logger.debug("send to ksmbcc:" + ksmbccFeedback);
			out.print(ksmbccFeedback);
			
		}
		// 充值（扣费）
		else if ("1001"
				.equals(arrayKsmbccInput.get(5))) {
			_logger.debug("trade code is " + arrayKsmbccInput.get(5));
			// Trade code 1001 takes both account and terminal from field 13 and the amount from
			// field 23. Field 25 supplies the trade time, and its first 8 characters the trade id,
			// e.g. "20081010234211" gives "20081010".
			thirdResponseString = sendCommandByNIO(Aled3Util
					.setCMD_Trade(
							Aled3Util._CMD_TRANSFER,
							true, true,
							Aled3Util.setRoomName(arrayKsmbccInput
									.get(7).trim()),
							Aled3Util.setYktAccount(arrayKsmbccInput
									.get(13).trim()),
							Aled3Util.setAmount(arrayKsmbccInput
									.get(23).trim()), Aled3Util
									.setTradeTime(arrayKsmbccInput
											.get(25).trim()), Aled3Util
									.setTradeId(arrayKsmbccInput
											.get(25).trim().substring(0, 8)),
							Aled3Util
									.setTermid(arrayKsmbccInput
											.get(13).trim())));

			/**
			 * 请求命令eg. (Request Command)
			 * :i3:100:s1:8:s4:1000:s0:::s14:04930365:s6::s0::i7:24:s0::
			 * s14:20081010234211:s0::s14:20081010233700:s0::i10:1:i3:
			 * 100:s0::s32:B3700512D9FD77780B9568CFEA231E5F
			 * 返回命令 (Response) :i3:100:s0::s4:s5:房间:s15:ksmbcc指令错误
			 */
			ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
			// 指令编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(3).trim());
			// cmd
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(5).trim());
			// 房间编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 房间名字???
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 充值的金额
			arrayKsmbccFeedback.add("i:"
					+ arrayKsmbccInput.get(23).trim());
			// 费用名称??
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 结果码
			String[] thirdResponse = Aled3Util
					.getThirdResponseStatusCode(thirdResponseString);
			// parseInt drops leading zeros, so a status of "0000" becomes "i:0". A non-numeric
			// status throws NumberFormatException out of serve.
			arrayKsmbccFeedback.add("i:"
					+ Integer.parseInt(thirdResponse[0]));
			// 结果错误信息（如system error）
			arrayKsmbccFeedback.add("s:"
					+ thirdResponse[1]);
			String ksmbccFeedback = KsmbccUtil
					.setKsmbccFeedback(arrayKsmbccFeedback);

			_logger.debug("send to ksmbcc:" + ksmbccFeedback);
			out.print(ksmbccFeedback);
		}
		// 恢复余额（归还金额）
		else if ("1002"
				.equals(arrayKsmbccInput.get(5))) {
			// Trade code 1002 sends a chargeback: amount from field 11, account from 13, terminal
			// from 9, and time and trade id from the clock as in 1000.
			_logger.debug("trade code is " + arrayKsmbccInput.get(5));
			// 冲正请求：房间编号 7、终端 9、金额 11、流水号 13
			thirdResponseString = sendCommandByNIO(Aled3Util
					.setCMD_Trade(
							Aled3Util._CMD_CHARGEBACK,
							true, true,
							Aled3Util.setRoomName(arrayKsmbccInput
									.get(7).trim()),
							Aled3Util.setYktAccount(arrayKsmbccInput
									.get(13).trim()),
							Aled3Util.setAmount(arrayKsmbccInput
									.get(11).trim()),
							DateUtil.getCurDateStrMMddhhmmss(),
							Aled3Util.setTradeId(DateUtil.getCurDateStrYYYYMMDD()),
							Aled3Util
									.setTermid(arrayKsmbccInput
											.get(9).trim())));

			// Same feedback layout as 1001, with the amount taken from field 11.
			ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
			// 指令编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(3).trim());
			// cmd
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(5).trim());
			// 房间编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 房间名字???
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 冲正的金额
			arrayKsmbccFeedback.add("i:"
					+ arrayKsmbccInput.get(11).trim());
			// 费用名称??
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 结果码
			String[] thirdResponse = Aled3Util
					.getThirdResponseStatusCode(thirdResponseString);
			// Same integer conversion as the 1001 branch; "0000" becomes "i:0".
			arrayKsmbccFeedback.add("i:"
					+ Integer.parseInt(thirdResponse[0]));
			// 结果错误信息
			arrayKsmbccFeedback.add("s:"
					+ thirdResponse[1]);
			String ksmbccFeedback = KsmbccUtil
					.setKsmbccFeedback(arrayKsmbccFeedback);

			_logger.debug("send to ksmbcc:" + ksmbccFeedback);
			out.print(ksmbccFeedback);
		}
		// ksmbcc送过来的指令不在处理范围
		else {
			/**
			 * 请求命令eg. (Request Command)
			 * :i3:100:s1:8:s4:1000:s0::s14:04930365:s6::i2:10:i3:100:s0:
			 * :s32:A0FB8BC1AA452078BCD68BF6A38889FA 返回命令 (Response)
			 * :i3:100:s0::s4:s5:房间:s15:ksmbcc指令错误
			 */
			ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
			// 指令编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(3).trim());
			// cmd
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(5).trim());
			// 房间编号
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 房间名字???
			arrayKsmbccFeedback.add("s:"
					+ arrayKsmbccInput.get(7).trim());
			// 余额
			arrayKsmbccFeedback.add("i:0");
			// 结果码
			arrayKsmbccFeedback.add("s:" + "0000");
			// 结果错误信息
			arrayKsmbccFeedback.add("s:" + "ksmbcc指令错误");
			// Unknown trade codes get a fixed status "0000" and an error message without any
			// third-party call, so thirdResponseString stays empty.
			String ksmbccFeedback = KsmbccUtil
					.setKsmbccFeedback(arrayKsmbccFeedback);

			_logger.debug("send to ksmbcc:" + ksmbccFeedback);
			out.print(ksmbccFeedback);
		}
		// One flush sends whichever feedback the branches printed.
		out.flush();
		_logger.debug("response from third:" + thirdResponseString);
		// Auto mode only stops on end of stream, so every handled line returns false.
		return false;
	}

	/**
	 * 以无限循环模式使用，按照“quit”为指令结束退出 使用逗号分隔命令
	 * 
	 * @param input
	 * @param output
	 * @return false：继续处理，true：停止处理
	 * @throws IOException
	 */
	private boolean cmdByManual(BufferedReader in, OutputStream output)
			throws IOException {
		PrintWriter out = new PrintWriter(output);
		// The prompt is reprinted before every line read, so it appears again after each command.
		out.print(">cmd: TradeCode,RoomName,YktAccount,TermId,amount\n  quit to close.");
		out.flush();

		boolean returnValue = false;
		String cmdLine = in.readLine();
		_logger.debug("gateway input:" + cmdLine);
		String responseString = "";
		if (cmdLine == null) {
			returnValue = true;
		} else {
			// The raw line is echoed back before it is parsed.
			out.println("send to third: " + cmdLine);
			/**
			 * aled收到的命令 0001 00000000000000001003 02 20077310 11234000 8868
			 * 0827102459 2007081600000000 01
			 */
			String[] cmd = cmdLine.split(",");
			// Exactly five fields are needed, in the order code, room, account, terminal, amount;
			// e.g. "0001,101,123,8868,100". The code is passed unchanged as the command. Any other
			// count is ignored unless the first field is quit; a plain "quit" splits to one field.
			if (cmd.length == 5) {
				responseString = sendCommandByNIO(Aled3Util
						.setCMD_Trade(cmd[0], true,
								true, Aled3Util
										.setRoomName(cmd[1].trim()),
								Aled3Util.setYktAccount(cmd[2].trim()),
								Aled3Util.setAmount(cmd[4].trim()), DateUtil
										.getCurDateStrMMddhhmmss(), Aled3Util
										.setTradeId(DateUtil
												.getCurDateStrYYYYMMDD()),
								Aled3Util.setTermid(cmd[3].trim())));
				_logger.debug("response from third:" + responseString);
				if (_DEBUG) {
					System.out.println("response from third:"
							+ responseString);
				}
			} else if (cmd[0].trim().equalsIgnoreCase("quit")) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Every auto and manual command goes through the shared ClientByNIO instance using the host
	 * and port loaded in serve.
	 */
	private String sendCommandByNIO(String cmdString) {
		return ClientByNIO.getInstance().send(_Aled_Server_IP,
				_Aled_Server_Port, cmdString);
	}

	/**
	 * 以同步socket方式发送命令，读取以'\0'结尾的响应
	 * 
	 * @param cmd
	 * @return
	 */
	private String sendCommandBySync(String cmd) {
		// Stays empty when any step throws, because the catch below only logs.
		String reponseString = "";

		Socket socketClient = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			InetSocketAddress aledServer = new InetSocketAddress(
					_Aled_Server_IP, _Aled_Server_Port);

			_logger.debug(cmd);
			System.out.println("command is :" + cmd);

			socketClient = new Socket();
			// A read that waits more than 5000 ms throws SocketTimeoutException, which the catch
			// turns into an empty result.
			socketClient.setSoTimeout(5000);
			socketClient.connect(aledServer);
			out = socketClient.getOutputStream();
			// getBytes uses the platform default charset, so non-ASCII text depends on the JVM
			// setting.
			out.write(cmd.getBytes());
			out.flush();

			in = socketClient.getInputStream();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(in), 4096);
			StringWriter received = new StringWriter(4096);
			char[] charBuf = new char[4096];
			char lastChar = '\0';
			int size = 0;
			// Reads 4096-char chunks until a chunk ends in '\0'. That terminator is dropped, and
			// only the last char of each chunk is checked.
			do {
				size = br.read(charBuf, 0, 4096);
				lastChar = charBuf[size - 1];
				if (lastChar == '\0') {
					received.write(charBuf, 0, size - 1);
				} else {
					received.write(charBuf, 0, size);
				}
			} while (lastChar != '\0');

			reponseString = Aled3Util.getResponseString(received.toString());
		} catch (Exception ex) {
			_logger.error(ex);
			ex.printStackTrace();
		} finally {
			// Each close is guarded separately, so a failure closing the output still lets the
			// input and socket close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					_logger.error(e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					_logger.error(e);
				}
			}
			if (socketClient != null) {
				try {
					socketClient.close();
				} catch (IOException e) {
					_logger.error(e);
				}
			}
		}
		return reponseString;
	}

	/**
	 * @return the _DEBUG
	 */
	public boolean is_DEBUG() {
		return _DEBUG;
	}

	/**
	 * @param _debug
	 *            the _DEBUG to set
	 */
	public void set_DEBUG(boolean _debug) {
		_DEBUG = _debug;
	}

	/**
	 * @return the _DEBUG_THIRD_RESPONSE
	 */
	public boolean is_DEBUG_THIRD_RESPONSE() {
		return _DEBUG_THIRD_RESPONSE;
	}

	/**
	 * @param _debug_third_response
	 *            the _DEBUG_THIRD_RESPONSE to set
	 */
	public void set_DEBUG_THIRD_RESPONSE(boolean _debug_third_response) {
		_DEBUG_THIRD_RESPONSE = _debug_third_response;
	}

	private static final Logger _logger = LogManager
			.getLogger(ServerForAled3.class);
	/**
	 * Chooses cmdByManual (true) or cmdByAuto (false) for each line in serve.
	 */
	private boolean _DEBUG;

	/**
	 * Loaded from the debug_third_response key; in this class it is read only through its getter.
	 */
	private boolean _DEBUG_THIRD_RESPONSE;

	/**
	 * Non-null once system.properties has loaded successfully; serve uses it as the already-loaded
	 * marker.
	 */
	private Configuration _Config;

	/**
	 * Together with the port, the target of both send methods, filled by serve or main.
	 */
	private String _Aled_Server_IP;

	private int _Aled_Server_Port;

}
