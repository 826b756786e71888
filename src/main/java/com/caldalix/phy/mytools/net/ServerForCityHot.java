/*
 * Serves one connection under the Server.Service contract: it reads commands from the input stream
 * and answers on the output stream until a handler reports that the connection should end. serve
 * loads system.properties once per instance into the debug flags, then calls cmdByManual or
 * cmdByAuto over and over, each returning true to stop. In auto mode a KsmbccUtil packet is split
 * into a field list, and the trade code at index 5 selects a balance query (1000), a deposit
 * (1001), a fixed reply for 1002, or a fixed error. The reply list is then encoded by KsmbccUtil
 * and written back. _DEBUG_THIRD_RESPONSE swaps CityHotUtil calls for canned answers in both
 * modes.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 功能描述 ：CityHot 第三方接口服务<br>
 */
public class ServerForCityHot implements Server.Service {
	/**
	 * One logger shared by every instance; main also uses it before any instance exists.
	 */
	private static final Logger _logger = LogManager.getLogger(ServerForCityHot.class);
	/**
	 * Chooses the loop handler in serve: true runs cmdByManual on each pass, false runs cmdByAuto.
	 */
	private boolean _DEBUG = false;
	/**
	 * When true, CityHotUtil is not called and fixed answers (result code 0, balance 0) are sent
	 * back instead.
	 */
	private boolean _DEBUG_THIRD_RESPONSE = false;
	/**
	 * Stays null until serve loads the file; if loading throws, it stays null and the next serve
	 * call tries again.
	 */
	private Configuration _Config;
	
	/**
	 * Builds an instance and fills its two flags from system.properties with no default values;
	 * nothing else runs after that.
	 */
	public static void main(String[] args) {
		_logger.debug("CityHot Server is start.");
		ServerForCityHot aServerForCityHot = new ServerForCityHot();
		try {
			Configuration config = new PropertiesConfiguration("system.properties");
			aServerForCityHot._DEBUG = config.getBoolean("debug");
			aServerForCityHot._DEBUG_THIRD_RESPONSE = config.getBoolean("debug_third_response");
		} catch (ConfigurationException e) {
			e.printStackTrace();
			_logger.error("system.properties reading error.");
		}
	}
	
	/**
	 * 功能描述 ：处理连接，直到对方结束
	 * 输入参数 ：@param in
	 * 输入参数 ：@param out
	 */
	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		_logger.debug("CityHot is servicing.");
		// 从配置文件中，读数据
		if (_Config == null) {
			// Only the first serve call on an instance reaches this; missing keys give false, and
			// a load failure is logged while the flags keep their current values.
			try {
				_Config = new PropertiesConfiguration("system.properties");
				this._DEBUG = _Config.getBoolean("debug", false);
				this._DEBUG_THIRD_RESPONSE = _Config.getBoolean("debug_third_response", false);
			} catch (ConfigurationException e) {
				_logger.error(e);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		// _DEBUG is read again on every pass, so the mode follows the field as it stands for each
		// command.
		boolean done = false;
		while (!done) {
			// 测试能不能连接第三方
			if (_DEBUG) {
				done = cmdByManual(br, out);
			} else {
				done = cmdByAuto(br, out);
			}
		}
		out.close();
		in.close();
	}
	
	/**
	 * 功能描述 ：自动方式，处理ksmbcc的情况
	 * 输入参数 ：@param in
	 * 输入参数 ：@param out
	 * 输入参数 ：@return 是否跳出循环 true结束
	 */
	private boolean cmdByAuto(BufferedReader br, OutputStream out) {
		// false keeps the serve loop going; it becomes true for a null packet, a packet of six
		// fields or fewer, or any exception.
		boolean returnValue = false;
		try {
			// 取得inputStream
			String cmdLine = KsmbccUtil.getKsmbccData(br);
			// A new writer is made on each call; only flush pushes its data to out.
			PrintWriter pw = new PrintWriter(out);

			if (cmdLine == null) {
				returnValue = true;// 致命错误
				_logger.error("command is null, please check ksmbcc data.");
			} else {
				_logger.info("from ksmbcc data - " + cmdLine);
				// 解析命令，调用第三方的功能，并向ksmbcc写回数据
				ArrayList arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
				ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
				
				// Guarantees only index 5; if a branch reads a higher index that is missing, the
				// general catch below ends the connection.
				if (arrayKsmbccInput.size() > 5) {
					String[] thirdResponse = new String[2];
					// Query reply has seven fields: payer code, trade code, account twice,
					// balance, RetCode and Message.
					if ("1000".equals(arrayKsmbccInput.get(5))) {
						// 1.调用第三方接口
						// 2.取得第三方返回的命令
						// 3.向ksmbcc写返回数据
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(3)).trim());// 接入方编号
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(5)).trim());// 交易代码
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());// 银行帐户
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());
						if (this._DEBUG_THIRD_RESPONSE) {
							thirdResponse[0] = "1";
							thirdResponse[1] = "\u5e10\u6237\u5b58\u5728"; // 帐户存在
							arrayKsmbccFeedback.add("i:0");
						} else if (CityHotUtil.getInstance().existUser((String) arrayKsmbccInput.get(7))) {
							thirdResponse[0] = "1";
							thirdResponse[1] = "\u5e10\u6237\u5b58\u5728"; // 帐户存在
							arrayKsmbccFeedback.add("i:" + CityHotUtil.getInstance().getUserInfo((String) arrayKsmbccInput.get(7), "Balance")[1]);// 余额
						} else {
							// RetCode is "1" when the account exists and "3" when it does not;
							// both give balance 0 if unknown.
							thirdResponse[0] = "3";
							thirdResponse[1] = "\u5e10\u6237\u4e0d\u5b58\u5728"; // 帐户不存在
							arrayKsmbccFeedback.add("i:0");
						}
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);// RetCode
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);// Message

					} else if ("1001".equals(arrayKsmbccInput.get(5))) {
						int cityhotResult = 0;
						// 1.调用第三方接口
						if (this._DEBUG_THIRD_RESPONSE) {
							cityhotResult = 0;
						} else {
							// The amount field is in cents, so "1500" at index 23 becomes 15.0;
							// fields 13 and 27 are passed through unchanged.
							cityhotResult = CityHotUtil.getInstance().deposit((String)arrayKsmbccInput.get(7), Double.parseDouble((String)arrayKsmbccInput.get(23))/100, "smartcardweb", (String)arrayKsmbccInput.get(13), (String)arrayKsmbccInput.get(27));
						}
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(3)).trim());// 接入方编号
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(5)).trim());// 交易代码
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());// 银行帐户
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());
						if (this._DEBUG_THIRD_RESPONSE) {
							arrayKsmbccFeedback.add("i:0");
						} else {
							// The balance is read again after the deposit, so the reply shows the
							// balance after the change.
							arrayKsmbccFeedback.add("i:" + CityHotUtil.getInstance().getUserInfo((String) arrayKsmbccInput.get(7), "Balance")[1]);// 余额
						}
						// Index 27 is echoed before RetCode, so deposit replies carry eight fields
						// against seven for a query.
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(27)).trim());
						// 3.向ksmbcc写返回数据

						thirdResponse[0] = String.valueOf(cityhotResult);
						// The message is found by result code in err_cityhot.xml through XPath and
						// read as GBK; result 0 selects /errors/error[@code="0"]/value.
						thirdResponse[1] = XMLUtil.getInstance("err_cityhot.xml").getString("/errors/error[@code=\"" + String.valueOf(cityhotResult) + "\"]/value", "GBK");
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);// RetCode
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);// Message
					} else if ("1002".equals(arrayKsmbccInput.get(5))) {
						// 冲正功能未实现，直接返回错误
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(3)).trim());// 接入方编号
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(5)).trim());// 交易代码
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());// 银行帐户
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());
						arrayKsmbccFeedback.add("i:0");
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(27)).trim());

						thirdResponse[0] = "3";
						thirdResponse[1] = "\u51b2\u6b63\u529f\u80fd\u672a\u5b9e\u73b0\uff0c\u8bf7\u4e0e\u6821\u56ed\u5361\u7ba1\u7406\u4e2d\u5fc3\u8054\u7cfb\uff01";
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);// RetCode
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);// Message
						
					} else {
						// The fallback reply has seven fields and no index 27, and the unknown
						// code is logged only at debug level.
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(3)).trim());// 接入方编号
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(5)).trim());// 交易代码
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());// 银行帐户
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(7)).trim());
						arrayKsmbccFeedback.add("i:0");
						thirdResponse[0] = "3";
						thirdResponse[1] = "\u7f51\u7edc\u51fa\u73b0\u6545\u969c\uff0c\u8bf7\u91cd\u8bd5\u3002\u5982\u4e00\u76f4\u51fa\u73b0\u672c\u9519\u8bef\u4fe1\u606f\uff0c\u8bf7\u4e0e\u6821\u56ed\u5361\u7ba1\u7406\u4e2d\u5fc3\u8054\u7cfb\uff01";
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);// RetCode
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);// Message
						_logger.debug("trade code is "+arrayKsmbccInput.get(5));
					}
					// 3.向ksmbcc写返回数据
					String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
					_logger.info("sendto ksmbcc data - " + ksmbccFeedback);
					// println ends the encoded reply with the platform line separator.
					pw.println(ksmbccFeedback);
					pw.flush();
				} else {
					// 收到的数据格式错误
					returnValue = true;
					_logger.error("ksmbcc datapacket is wrong. from ksmbcc data is - " + cmdLine);
				}
			}
		} catch (IOException e) {
			returnValue = true;
			_logger.error("read ksmbcc data is error.");
		} catch (Exception e) {
			// Number parsing, cast and index errors all land here and end the connection.
			returnValue = true;
			e.printStackTrace();
			_logger.error("undefined error.");
		}

		return returnValue;
			
	}

	/**
	 * 功能描述 ：手工方式，允许手工输入数据，测试能否连上第三方，是否能接收第三方的数据
	 * 输入参数 ：@param in
	 * 输入参数 ：@param out
	 * 输入参数 ：@return 是否跳出循环 true结束
	 */
	private boolean cmdByManual(BufferedReader br, OutputStream out) {
		// Same return contract as cmdByAuto; only a null line, "quit" or an IOException ends the
		// loop.
		boolean returnValue = false;
		try {
			// 取得inputStream
			String cmdLine = br.readLine();
			_logger.debug("gateway input:" + cmdLine);
			PrintWriter pw = new PrintWriter(out);
			// The prompt is written after the line has been read, so it shows up before the answer
			// to that line.
			pw.print(">cmd: account,amount\n  quit to close.");
			pw.flush();

			if (cmdLine == null) {
				returnValue = true;
				System.err.println("command is null, please input right command and params.");
			} else {
				pw.println("send to third: " + cmdLine);
				// "12345,0" queries account 12345, "12345,1000" deposits 10.0, and "quit" ends;
				// any other number of commas is rejected.
				String[] cmd = cmdLine.split(",");
				if (cmd.length == 2) {
					if ("0".equals(cmd[1])) {
						String[] result = new String[2];
						// The canned result uses code "0" and balance "0", so the message lookup
						// below still finds an entry.
						if (_DEBUG_THIRD_RESPONSE) { 
							result[0] = "0";
							result[1] = "0";
						} else {
							result = CityHotUtil.getInstance().getUserInfo(cmd[0], "Balance");
						}
						// Element 0 of getUserInfo's result is used as the error code and element
						// 1 as the balance.
						System.out.println("account:" + cmd[0] + ",msg:" + XMLUtil.getInstance("err_cityhot.xml").getString("/errors/error[@code=\"" + result[0] + "\"]/value", "GBK") + ",Balance:" + result[1]);
					} else { // 充值
						int cityhotResult = 0;
						if (_DEBUG_THIRD_RESPONSE) {
							cityhotResult = 0;
							System.out.println("account:" + cmd[0] + ",msg:" + XMLUtil.getInstance("err_cityhot.xml").getString("/errors/error[@code=\"" + String.valueOf(cityhotResult) + "\"]/value", "GBK") + ",Balance:0");
						} else {
							// 输入金额单位为分, 1 = 1分钱, 1000 = 10块
							cityhotResult =  CityHotUtil.getInstance().deposit(cmd[0], Double.parseDouble(cmd[1])/100, "smartcardweb", "manual test", DateUtil.getCurDateStrALL());
							// Only code 0 counts as success; the balance is then read again from
							// CityHotUtil.
							if (cityhotResult == 0) {
								System.out.println("account:" + cmd[0] + " recharge success." + ",Balance:" + CityHotUtil.getInstance().getUserInfo(cmd[0], "Balance")[1]);
							} else {
								System.out.println("account:" + cmd[0] + ",msg:" + XMLUtil.getInstance("err_cityhot.xml").getString("/errors/error[@code=\"" + String.valueOf(cityhotResult) + "\"]/value", "GBK"));
							}
						}
					}
				} else if (cmd[0].trim().equalsIgnoreCase("quit")) {
					returnValue = true;
				} else {
					System.err.println("command is error, please input right command and params.");
				}
			}
		} catch (IOException e) {
			returnValue = true;
			e.printStackTrace();
			_logger.error("manual testing: read data  error.");
		} catch (Exception e) {
			// Other exceptions leave returnValue false, so a bad line such as "a,b" is logged and
			// the loop waits for the next line.
			e.printStackTrace();
			_logger.error("manual testing:unknow error.");
		}
		return returnValue;
	}
}
