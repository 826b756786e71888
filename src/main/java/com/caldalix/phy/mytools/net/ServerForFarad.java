/*
 * Runs the same command loop as the CityHot service but is backed by a JDBC connection. On the
 * first serve call it loads system.properties, reads the driver, URL, user and password (each with
 * a default), registers the driver and opens _conn. It then calls cmdByManual or cmdByAuto until
 * one returns true. Auto mode copies fields from a KsmbccUtil packet into VO_QueryRequest for code
 * 1000 or VO_PayRequest for code 1001. It passes them to a new FaradUtil that shares _conn and the
 * debug flag, and copies the response getters into the reply list. Manual mode builds the same
 * requests from account,amount lines and prints the responses to the console.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 功能描述 ：Farad 第三方接口服务<br>
 */
public class ServerForFarad implements Server.Service {
	private static final Logger _logger = LogManager.getLogger(ServerForFarad.class);
	private boolean _DEBUG = false;
	/**
	 * Passed to every FaradUtil this class creates, rather than being checked here.
	 */
	private boolean _DEBUG_THIRD_RESPONSE = false;
	private Configuration _Config;
	/**
	 * The four connection settings are filled from the config on the first serve call and used
	 * again by cmdByAuto whenever it reopens _conn.
	 */
	private String _FaradDatabaseServerDriver = null;
	private String _FaradDatabaseServerURL = null;
	private String _FaradDatabaseServerUsername = null;
	private String _FaradDatabaseServerPassword = null;
	/**
	 * One connection is shared by all commands on this instance; cmdByAuto reopens it if it is
	 * null or closed.
	 */
	private Connection _conn = null;
	
	/**
	 * 功能描述 ：处理连接，直到对方结束
	 * 输入参数 ：@param in
	 * 输入参数 ：@param out
	 */
	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		// 从配置文件中，读数据
		if (_Config == null) {
			// _Config is set before the driver and connection steps, so if those fail, later serve
			// calls do not retry them; cmdByAuto can reopen the connection later.
			try {
				_Config = new PropertiesConfiguration("system.properties");
				// 读DATABASE相关数据
				_FaradDatabaseServerDriver = _Config.getString("FaradServerDriver", "oracle.jdbc.driver.OracleDriver");
				_FaradDatabaseServerURL = _Config.getString("FaradServerURL", "127.0.0.1");
				_FaradDatabaseServerUsername = _Config.getString("FaradUserName", "UserName");
				_FaradDatabaseServerPassword = _Config.getString("FaradPassword", "Password");
				this._DEBUG = _Config.getBoolean("debug", false);
				this._DEBUG_THIRD_RESPONSE = _Config.getBoolean("debug_third_response", false);
				// Loading the driver class registers it with DriverManager before getConnection is
				// called.
				Class.forName(_FaradDatabaseServerDriver);
				_conn = DriverManager.getConnection(_FaradDatabaseServerURL, _FaradDatabaseServerUsername, _FaradDatabaseServerPassword);
			} catch (Exception e) {
				_logger.error(e);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		boolean done = false;
		// _DEBUG is read again on each pass, as in the CityHot service.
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
		// false keeps serving; true for a null packet, a packet of six fields or fewer, or any
		// exception, including SQL errors from the reconnect.
		boolean returnValue = false;
		try {
			// 取得inputStream
			String cmdLine = KsmbccUtil.getKsmbccData(br);
			PrintWriter pw = new PrintWriter(out);

			if (cmdLine == null) {
				returnValue = true;// 致命错误
				_logger.error("command is null, please check ksmbcc data.");
			} else {
				_logger.info("from ksmbcc data - [" + cmdLine + "]");
				// 解析命令，调用第三方的功能，并向ksmbcc写回数据
				ArrayList arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
				ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();

				if (arrayKsmbccInput.size() > 5) {
					String[] thirdResponse = new String[2];
					// This check runs before every dispatch, including unknown codes, so a dropped
					// connection is reopened with the settings cached by serve.
					if (this._conn == null || this._conn.isClosed()) {
						this._conn = DriverManager.getConnection(this._FaradDatabaseServerURL, this._FaradDatabaseServerUsername, this._FaradDatabaseServerPassword);
					}

					// Query reads odd indices 3 to 17 into the request, so the packet needs at
					// least 18 fields.
					if ("1000".equals(arrayKsmbccInput.get(5))) {
						// 1.调用第三方接口
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						_logger.debug("************************  VO_QueryRequest begin **************");
						aVO_QueryRequest.setPaymentCode(((String) arrayKsmbccInput.get(3)).trim());//3
						_logger.debug("PaymentCode=["+((String) arrayKsmbccInput.get(3)).trim()+"]");
						aVO_QueryRequest.setActionCode(((String) arrayKsmbccInput.get(5)).trim());//5
						_logger.debug("ActionCode=["+((String) arrayKsmbccInput.get(5)).trim()+"]");
						aVO_QueryRequest.setThirdAccount(((String) arrayKsmbccInput.get(7)).trim());//7
						_logger.debug("ThirdAccount=["+((String) arrayKsmbccInput.get(7)).trim()+"]");
						aVO_QueryRequest.setStuempNo(((String) arrayKsmbccInput.get(9)).trim());//9
						_logger.debug("StuempNo=["+((String) arrayKsmbccInput.get(9)).trim()+"]");
						aVO_QueryRequest.setStuempName(((String) arrayKsmbccInput.get(11)).trim());//11
						_logger.debug("StuempName=["+((String) arrayKsmbccInput.get(11)).trim()+"]");
						aVO_QueryRequest.setTermId(((String) arrayKsmbccInput.get(13)).trim());//13
						_logger.debug("TermId=["+((String) arrayKsmbccInput.get(13)).trim()+"]");
						aVO_QueryRequest.setAmount(((String) arrayKsmbccInput.get(15)).trim());
						_logger.debug("Amount=["+((String) arrayKsmbccInput.get(15)).trim()+"]");
						aVO_QueryRequest.setAdditionalInfo(((String) arrayKsmbccInput.get(17)).trim());
						_logger.debug("AdditionalInfo=["+((String) arrayKsmbccInput.get(17)).trim()+"]");
						_logger.debug("************************  VO_QueryRequest end **************");
						// A new FaradUtil is made for each command, while the connection object is
						// shared.
						FaradUtil aFaradUtil = new FaradUtil(this._conn, this._DEBUG_THIRD_RESPONSE);
						VO_QueryResponse aVO_QueryResponse = aFaradUtil.m1000(aVO_QueryRequest);
						
						// 2.取得第三方返回的命令
						// 3.向ksmbcc写返回数据
						_logger.debug("************************  VO_QueryResponse begin **************");
						// Reply fields come from the response, not from the input: payment code,
						// action code, account, info, balance as an integer field, status and
						// additional info.
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getPaymentCode());// 接入方编号
						_logger.debug("getPaymentCode=["+aVO_QueryResponse.getPaymentCode()+"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getActionCode());// 交易代码
						_logger.debug("getActionCode=["+aVO_QueryResponse.getActionCode()+"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdAccount());// 银行帐户
						_logger.debug("getThirdAccount=["+aVO_QueryResponse.getThirdAccount()+"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdInfo());// Remark
						_logger.debug("getThirdInfo=["+aVO_QueryResponse.getThirdInfo()+"]");
						arrayKsmbccFeedback.add("i:" + aVO_QueryResponse.getThirdBalance());// Amount
						_logger.debug("getThirdBalance=["+aVO_QueryResponse.getThirdBalance()+"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdStatus());// Status
						_logger.debug("getThirdStatus=["+aVO_QueryResponse.getThirdStatus()+"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getAdditionalInfo());// AdditionalInfo
						_logger.debug("getAdditionalInfo=["+aVO_QueryResponse.getAdditionalInfo()+"]");
						_logger.debug("************************  VO_QueryResponse end **************");
					} else if ("1001".equals(arrayKsmbccInput.get(5))) {
						// 1.调用第三方接口
						VO_PayRequest aVO_PayRequest = new VO_PayRequest();
						// Pay reads odd indices 3 to 33, so the packet needs at least 34 fields; a
						// shorter one throws and ends the connection.
						aVO_PayRequest.setPaymentCode(((String) arrayKsmbccInput.get(3)).trim());
						aVO_PayRequest.setActionCode(((String) arrayKsmbccInput.get(5)).trim());
						aVO_PayRequest.setThirdAccount(((String) arrayKsmbccInput.get(7)).trim());
						aVO_PayRequest.setYktAccount(((String) arrayKsmbccInput.get(9)).trim());
						aVO_PayRequest.setYktCustId(((String) arrayKsmbccInput.get(11)).trim());
						aVO_PayRequest.setStuempNo(((String) arrayKsmbccInput.get(13)).trim());
						aVO_PayRequest.setStuempName(((String) arrayKsmbccInput.get(15)).trim());
						aVO_PayRequest.setYktAreaNo(((String) arrayKsmbccInput.get(17)).trim());
						aVO_PayRequest.setTermId(((String) arrayKsmbccInput.get(19)).trim());
						aVO_PayRequest.setOriginalBalance(((String) arrayKsmbccInput.get(21)).trim());
						aVO_PayRequest.setAmount(((String) arrayKsmbccInput.get(23)).trim());
						aVO_PayRequest.setPayTime(((String) arrayKsmbccInput.get(25)).trim());
						aVO_PayRequest.setTradeNo(((String) arrayKsmbccInput.get(27)).trim());
						aVO_PayRequest.setTradeCode(((String) arrayKsmbccInput.get(29)).trim());
						aVO_PayRequest.setTradeType(((String) arrayKsmbccInput.get(31)).trim());
						aVO_PayRequest.setAdditionalInfo(((String) arrayKsmbccInput.get(33)).trim());

						FaradUtil aFaradUtil = new FaradUtil(this._conn, this._DEBUG_THIRD_RESPONSE);
						VO_PayResponse aVO_PayResponse = aFaradUtil.m1001(aVO_PayRequest);

						// 2.取得第三方返回的命令
						// 3.向ksmbcc写返回数据
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getPaymentCode());// 接入方编号
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getActionCode());// 交易代码
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdAccount());// 银行帐户
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdInfo());// Remark
						arrayKsmbccFeedback.add("i:" + aVO_PayResponse.getThirdBalance());// Amount
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getTradeNo());// SeqNo
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdStatus());// Status
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getAdditionalInfo());// AdditionalInfo
					} else {
						// The reply for an unknown code follows the CityHot fallback: seven
						// fields, RetCode "3", logged at error level.
						String thirdAccount = ((String) arrayKsmbccInput.get(7)).trim();
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(3)).trim());// 接入方编号
						arrayKsmbccFeedback.add("s:" + ((String) arrayKsmbccInput.get(5)).trim());// 交易代码
						arrayKsmbccFeedback.add("s:" + thirdAccount);// 银行帐户
						arrayKsmbccFeedback.add("s:" + thirdAccount);// 银行帐户
						arrayKsmbccFeedback.add("i:0");
						thirdResponse[0] = "3";
						thirdResponse[1] = "\u7f51\u7edc\u51fa\u73b0\u6545\u969c\uff0c\u8bf7\u91cd\u8bd5\u3002\u5982\u4e00\u76f4\u51fa\u73b0\u672c\u9519\u8bef\u4fe1\u606f\uff0c\u8bf7\u4e0e\u6821\u56ed\u5361\u7ba1\u7406\u4e2d\u5fc3\u8054\u7cfb\uff01";
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);// RetCode
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);// Message
						_logger.error("trade code is " + arrayKsmbccInput.get(5));
					}
					// 3.向ksmbcc写返回数据
					String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
					_logger.info("sendto ksmbcc data [" + ksmbccFeedback + "]");
					// print adds no line separator here, unlike println in the CityHot service.
					pw.print(ksmbccFeedback);
					pw.flush();
				} else {
					// 收到的数据格式错误
					returnValue = true;
					_logger.error("ksmbcc datapacket is wrong. from ksmbcc data is - [" + cmdLine + "]");
				}
			}
		} catch (IOException e) {
			returnValue = true;
			// Read failures end the connection; the exception text is appended to the log message.
			_logger.error("read ksmbcc data is error." + e);
		} catch (Exception e) {
			returnValue = true;
			_logger.error("undefined error." + e);
		}

		return returnValue;

	}

	/**
	 * 功能描述 ：手工方式，允许手工输入数据（account,amount，金额单位为分，0为查询），测试能否连上第三方，是否能接收第三方的数据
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
			pw.print(">cmd: account,amount\n  quit to close.");
			pw.flush();

			if (cmdLine == null) {
				returnValue = true;
				System.err.println("command is null, please input right command and params.");
			} else {
				pw.println("send to third: " + cmdLine);
				// The flush sends the echo before the Farad call, which may take some time.
				pw.flush();
				String[] cmd = cmdLine.split(",");
				// Only lines with exactly one comma reach FaradUtil; "quit" and other forms are
				// handled below.
				if (cmd.length == 2) {
					FaradUtil aFaradUtil = new FaradUtil(this._conn, this._DEBUG_THIRD_RESPONSE);
					if ("0".equals(cmd[1])) {
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						// Only the action code and account are set; the other request fields keep
						// the VO's own defaults.
						aVO_QueryRequest.setActionCode("1000");
						aVO_QueryRequest.setThirdAccount(cmd[0]);
						VO_QueryResponse aVO_QueryResponse = aFaradUtil.m1000(aVO_QueryRequest);
						System.out.println("account:" + cmd[0] + ",status:" + aVO_QueryResponse.getThirdStatus() + ",Balance:" + aVO_QueryResponse.getThirdBalance() + ",msg:" + aVO_QueryResponse.getAdditionalInfo());
					} else { // 充值，输入金额单位为分
						VO_PayRequest aVO_PayRequest = new VO_PayRequest();
						aVO_PayRequest.setActionCode("1001");
						aVO_PayRequest.setThirdAccount(cmd[0]);
						// The amount goes through as the raw string in cents; no division by 100
						// happens here, unlike in the CityHot service.
						aVO_PayRequest.setAmount(cmd[1]);
						aVO_PayRequest.setPayTime(DateUtil.getCurDateStrALL());
						// The same current date string is used as both the pay time and the trade
						// number.
						aVO_PayRequest.setTradeNo(DateUtil.getCurDateStrALL());
						VO_PayResponse aVO_PayResponse = aFaradUtil.m1001(aVO_PayRequest);
						System.out.println("account:" + cmd[0] + ",status:" + aVO_PayResponse.getThirdStatus() + ",msg:" + aVO_PayResponse.getAdditionalInfo());
					}
				} else if (cmd[0].trim().equalsIgnoreCase("quit")) {
					returnValue = true;
				} else {
					System.err.println("command is error, please input right command and params.");
				}
			}
		} catch (IOException e) {
			returnValue = true;// 连接异常
			_logger.error("manual testing: read data error." + e);
		} catch (Exception e) {
			// Other exceptions leave returnValue false, so the loop goes on to the next line.
			_logger.error("manual testing: undefined error." + e);
		}
		return returnValue;
	}
}
