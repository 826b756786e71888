/*
 * Runs one client connection as a command loop over the same input stream. On its first call,
 * serve loads system.properties into the configuration, the static database settings and the debug
 * flags, then opens a JDBC connection. serve then reads commands through one BufferedReader,
 * passing each to cmdByManual or cmdByAuto depending on the debug flag, until a handler returns
 * true; after that it closes both streams. In packet mode each line becomes a list whose values
 * sit at positions 3, 5, 7 and so on, with the action code at position 5. The reply is a list of
 * "s:"/"i:" prefixed values written back as one line. The database connection persists between
 * commands and is reopened when it is null or closed.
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
 * Implements Server.Service, so serve receives the streams of one connection; the configuration
 * and the connection stay on the instance across serve calls.
 */
public class ServerForCgdzByDll implements Server.Service {
	
	private static final Logger _logger = LogManager.getLogger(
			ServerForCgdzByDll.class);

	/**
	 * Read from the "debug" key, default false; when true, every command in serve goes to the
	 * console handler instead of the packet handler.
	 */
	private boolean _DEBUG;
	/**
	 * Passed unchanged into every CgdzUtil created here; its effect is decided inside CgdzUtil.
	 */
	private boolean _DEBUG_THIRD_RESPONSE;
	
	/**
	 * Null until the first successful load; the null check in serve makes loading run once per
	 * instance, so a later reconnect has no retry of the loading steps.
	 */
	private Configuration _Config;
	
	/**
	 * Static, so these values are shared by all instances; they are written by whichever instance
	 * loads its configuration, and cmdByAuto reads them when it reconnects.
	 */
	private static String _CgdzDatabaseServerDriver;
	private static String _CgdzDatabaseServerURL;
	private static String _CgdzDatabaseServerUsername;
	private static String _CgdzDatabaseServerPassword;

	// 数据库连接，未建立或断开时在 cmdByAuto 中重新建立。
	private Connection _conn;	
	
	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		if (_Config == null) {
			try {
				_Config = new PropertiesConfiguration("system.properties");
				_CgdzDatabaseServerDriver = _Config.getString("CgdzServerDriver",
						"oracle.jdbc.driver.OracleDriver");
				_CgdzDatabaseServerURL = _Config.getString("CgdzServerURL",
						"jdbc:oracle:thin:@192.168.108.128:1521:yktdb");
				_CgdzDatabaseServerUsername = _Config.getString("CgdzUserName",
						"UserName");
				_CgdzDatabaseServerPassword = _Config.getString("CgdzPassword",
						"Password");
				_DEBUG = _Config.getBoolean("debug", false);
				_DEBUG_THIRD_RESPONSE = _Config.getBoolean("debug_third_response", false);
				
				// Loading the driver class lets it register itself with DriverManager before
				// getConnection is called.
				Class.forName(_CgdzDatabaseServerDriver);
				_conn = DriverManager.getConnection(_CgdzDatabaseServerURL, _CgdzDatabaseServerUsername,
						_CgdzDatabaseServerPassword);	   	    
				
			} catch (Exception e) {
				// Any failure here is only logged, whether the file is missing, the driver cannot
				// be loaded or the connection is refused. serve still enters the loop with _conn
				// possibly null, and cmdByAuto opens it on the first valid packet.
				_logger.error(e);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		boolean done = false;
		// The loop ends only when a handler returns true; cmdByAuto returns true on every
		// exception, while cmdByManual returns false on non-IO exceptions.
		while (!done) {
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
	 * 读取第三方交易命令行数据，并分析。
	 * 
	 * @param in     第三方命令行
	 * @param out    反馈第三方信息
	 * 
	 * @return boolean <code>true</code> - 程序异常, 需要退出程序。
	 *                 <code>false</code> - 成功，继续读取第三方命令。
	 */
	private boolean cmdByAuto(BufferedReader br, OutputStream out) {
		boolean returnValue = false;
		try {
			// Reads one packet through KsmbccUtil; a null result is treated as the end of the
			// session.
			String cmdLine = KsmbccUtil.getKsmbccData(br);
			// A new PrintWriter is created for each command and never closed, because closing it
			// would also close out for the commands that follow.
			PrintWriter pw = new PrintWriter(out);
			if (cmdLine == null){
				// 程序异常
				returnValue = true;
				_logger.error("command is null, please check ksmbcc data.");
			} else {
				_logger.info("from ksmbcc data - " + cmdLine);
				ArrayList arrayKsmbccInput;
				arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
				ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();	

				// 简易判定：参数多于5个才视为有效数据包。
				if (arrayKsmbccInput.size() > 5){
					String thirdResponse[] = new String[2]; 
					// 进入各命令的功能代码。	
					if(_conn == null || _conn.isClosed()){
						_conn = DriverManager.getConnection(_CgdzDatabaseServerURL, _CgdzDatabaseServerUsername,
								_CgdzDatabaseServerPassword);						
					}
										
					// The action code is compared untrimmed although the setters trim it, so "
					// 1000" fails every comparison and takes the fallback branch.
					if ("1000".equals(arrayKsmbccInput.get(5))) {
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						_logger.debug("************************  VO_QueryRequest begin **************");
						// A query takes eight values from positions 3 through 17, stepping by 2.
						aVO_QueryRequest.setPaymentCode(((String)arrayKsmbccInput.get(3)).trim());
						_logger.debug("PaymentCode=[" + ((String)arrayKsmbccInput.get(3)).trim() +"]");
						aVO_QueryRequest.setActionCode(((String)arrayKsmbccInput.get(5)).trim());
						_logger.debug("ActionCode=[" + ((String)arrayKsmbccInput.get(5)).trim() +"]");
						aVO_QueryRequest.setThirdAccount(((String)arrayKsmbccInput.get(7)).trim());
						_logger.debug("ThirdAccount=[" + ((String)arrayKsmbccInput.get(7)).trim() +"]");
						aVO_QueryRequest.setStuempNo(((String)arrayKsmbccInput.get(9)).trim());
						_logger.debug("StuempNo=[" + ((String)arrayKsmbccInput.get(9)).trim() +"]");
						aVO_QueryRequest.setStuempName(((String)arrayKsmbccInput.get(11)).trim());
						_logger.debug("StuempName=[" + ((String)arrayKsmbccInput.get(11)).trim() +"]");
						aVO_QueryRequest.setTermId(((String)arrayKsmbccInput.get(13)).trim());
						_logger.debug("TermId=[" + ((String)arrayKsmbccInput.get(13)).trim() +"]");
						aVO_QueryRequest.setAmount(((String)arrayKsmbccInput.get(15)).trim());
						_logger.debug("Amount=[" + ((String)arrayKsmbccInput.get(15)).trim() +"]");
						aVO_QueryRequest.setAdditionalInfo(((String)arrayKsmbccInput.get(17)).trim());
						_logger.debug("AdditionalInfo=[" + ((String)arrayKsmbccInput.get(17)).trim() +"]");
						_logger.debug("************************  VO_QueryRequest end **************");
						
						// A new CgdzUtil is built for each command, but every instance shares the
						// same _conn.
						CgdzUtil aCgdzUtil = new CgdzUtil( _conn, _DEBUG_THIRD_RESPONSE);
						VO_QueryResponse aVO_QueryResponse = aCgdzUtil.m1000(aVO_QueryRequest);
						_logger.debug("************************  VO_QueryResponse begin **************");
						// The query reply holds seven entries in fixed order; the balance is the
						// only one prefixed "i:".
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getPaymentCode());
						_logger.debug("getPaymentCode=[" + aVO_QueryResponse.getPaymentCode() +"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getActionCode());
						_logger.debug("getActionCode=[" + aVO_QueryResponse.getActionCode() +"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdAccount());
						_logger.debug("getThirdAccount=[" + aVO_QueryResponse.getThirdAccount() +"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdInfo());
						_logger.debug("getThirdInfo=[" + aVO_QueryResponse.getThirdInfo() +"]");
						arrayKsmbccFeedback.add("i:" + aVO_QueryResponse.getThirdBalance());
						_logger.debug("getThirdBalance=[" + aVO_QueryResponse.getThirdBalance() +"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdStatus());
						_logger.debug("getThirdStatus=[" + aVO_QueryResponse.getThirdStatus() +"]");
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getAdditionalInfo());
						_logger.debug("getAdditionalInfo=[" + aVO_QueryResponse.getAdditionalInfo() +"]");
						_logger.debug("************************  VO_QueryResponse end **************");
					}
					else if ("1001".equals(arrayKsmbccInput.get(5))) {
						VO_PayRequest aVO_PayRequest = new VO_PayRequest();
						aVO_PayRequest.setPaymentCode(((String)arrayKsmbccInput.get(3)).trim());
						aVO_PayRequest.setActionCode(((String)arrayKsmbccInput.get(5)).trim());
						aVO_PayRequest.setThirdAccount(((String)arrayKsmbccInput.get(7)).trim());
						aVO_PayRequest.setYktAccount(((String)arrayKsmbccInput.get(9)).trim());
						aVO_PayRequest.setYktCustId(((String)arrayKsmbccInput.get(11)).trim());
						aVO_PayRequest.setStuempNo(((String)arrayKsmbccInput.get(13)).trim());
						aVO_PayRequest.setStuempName(((String)arrayKsmbccInput.get(15)).trim());
						aVO_PayRequest.setYktAreaNo(((String)arrayKsmbccInput.get(17)).trim());
						aVO_PayRequest.setTermId(((String)arrayKsmbccInput.get(19)).trim());
						aVO_PayRequest.setOriginalBalance(((String)arrayKsmbccInput.get(21)).trim());
						aVO_PayRequest.setAmount(((String)arrayKsmbccInput.get(23)).trim());
						aVO_PayRequest.setPayTime(((String)arrayKsmbccInput.get(25)).trim());
						aVO_PayRequest.setTradeNo(((String)arrayKsmbccInput.get(27)).trim());
						aVO_PayRequest.setTradeCode(((String)arrayKsmbccInput.get(29)).trim());
						aVO_PayRequest.setTradeType(((String)arrayKsmbccInput.get(31)).trim());
						aVO_PayRequest.setAdditionalInfo(((String)arrayKsmbccInput.get(33)).trim());
						
						CgdzUtil aCgdzUtil = new CgdzUtil( _conn, _DEBUG_THIRD_RESPONSE);
						VO_PayResponse aVO_PayResponse = aCgdzUtil.m1001(aVO_PayRequest);
						
						// The payment reply holds eight entries, with the trade number placed
						// before the status.
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getPaymentCode());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getActionCode());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdAccount());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdInfo());
						arrayKsmbccFeedback.add("i:" + aVO_PayResponse.getThirdBalance());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getTradeNo());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdStatus());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getAdditionalInfo());
						}
					else if ("1002".equals(arrayKsmbccInput.get(5))) {
						VO_RefundRequest aVO_RefundRequest = new VO_RefundRequest();
						
						aVO_RefundRequest.setPaymentCode(((String)arrayKsmbccInput.get(3)).trim());
						aVO_RefundRequest.setActionCode(((String)arrayKsmbccInput.get(5)).trim());
						aVO_RefundRequest.setThirdAccount(((String)arrayKsmbccInput.get(7)).trim());
						aVO_RefundRequest.setTermId(((String)arrayKsmbccInput.get(9)).trim());
						aVO_RefundRequest.setAmount(((String)arrayKsmbccInput.get(11)).trim());
						aVO_RefundRequest.setTradeNo(((String)arrayKsmbccInput.get(13)).trim());
						aVO_RefundRequest.setAdditionalInfo(((String)arrayKsmbccInput.get(15)).trim());
						
						CgdzUtil aCgdzUtil = new CgdzUtil( _conn, _DEBUG_THIRD_RESPONSE);
						VO_RefundResponse aVO_RefundResponse = aCgdzUtil.m1002(aVO_RefundRequest);
						
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getPaymentCode());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getActionCode());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdAccount());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdInfo());
						arrayKsmbccFeedback.add("i:" + aVO_RefundResponse.getThirdBalance());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getTradeNo());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdStatus());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getAdditionalInfo());
						}
					else {
						// An unknown action code gets a seven-entry reply shaped like a query
						// reply. It echoes the payment code and action code, sends the account
						// twice and a balance of 0, then status "3" and a fixed message asking the
						// user to retry or contact the card management center.
						String thirdAccount=((String)arrayKsmbccInput.get(7)).trim();
						arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(3)).trim());
						arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(5)).trim());
						arrayKsmbccFeedback.add("s:" + thirdAccount);
						arrayKsmbccFeedback.add("s:" + thirdAccount);
						arrayKsmbccFeedback.add("i:" + 0);
						thirdResponse[0]="3";
						thirdResponse[1]="网络出现故障，请重试。如一直出现本错误信息，请与校园卡管理中心联系！";
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);
						// Only logged: returnValue stays false, so the session continues with the
						// next packet.
						_logger.error("trade code is "+ arrayKsmbccInput.get(5));
					}
					
					// 数据写回第三方
					String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
					_logger.info("sendto ksmbcc data - " + ksmbccFeedback);
					// println ends the reply with a line separator. The flush is needed because
					// PrintWriter buffers output, so without it the reply could sit unsent while
					// the loop blocks on the next read.
					pw.println(ksmbccFeedback);
					pw.flush();
				} else {
					// 程序异常
					returnValue = true;
					// A packet of five or fewer values ends the whole session without any reply.
					_logger.error("ksmbcc datapacket is wrong. from ksmbcc data is - " + cmdLine);
				}
				
			}
		} catch (IOException e) {
			// 程序异常
			returnValue = true;
			_logger.error("read ksmbcc data is error." + e);
		} catch (Exception e) {
			// 程序异常
			returnValue = true;
			// This catch covers SQLException from reconnecting, ClassCastException from the casts
			// and IndexOutOfBoundsException from short packets.
			_logger.error("undefined error." + e);
		}
		return returnValue;
	}

	/**
	 * 控制台调试模式。手工输入数据（account,amount，金额单位为分，0为查询），测试能否连上第三方，是否能接收第三方的数据。
	 * 
	 * @param in     手工输入的命令行
	 * @param out    提示信息
	 * 
	 * @return boolean <code>true</code> - quit或连接断开，结束。
	 *                 <code>false</code> - 继续读取命令。
	 */
	private boolean cmdByManual(BufferedReader br, OutputStream out) {
		boolean returnValue = false;
		try {
			// Blocks until one console line arrives; the prompt below is printed only after that,
			// so it serves as the prompt for the following command.
			String cmdLine = br.readLine();
			_logger.debug("gateway input:" + cmdLine);
			PrintWriter pw = new PrintWriter(out);
			pw.print(">cmd: account,amount\n  quit to close.");
			pw.flush();

			if (cmdLine == null) {
				// readLine returns null at the end of the stream, which ends the loop in serve.
				returnValue = true;
				System.err.println("command is null, please input right command and params.");
			} else {
				pw.println("send to third: " + cmdLine);
				pw.flush();
				// "12345,0" runs a query and "12345,100" pays 100 cents. "quit" has length 1 and
				// ends the session, but "quit,0" queries an account named quit. Trailing empty
				// strings are dropped, so "12345," has length 1 and prints the error.
				String[] cmd = cmdLine.split(",");
				if (cmd.length == 2) {
					// No reconnect happens in this mode; the calls use whatever connection serve
					// opened, including null.
					CgdzUtil aCgdzUtil = new CgdzUtil( _conn, _DEBUG_THIRD_RESPONSE);
					if ("0".equals(cmd[1])) {
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						aVO_QueryRequest.setActionCode("1000");
						aVO_QueryRequest.setThirdAccount(cmd[0]);
						VO_QueryResponse aVO_QueryResponse = aCgdzUtil.m1000(aVO_QueryRequest);
						System.out.println("account:" + cmd[0] + ",status:" + aVO_QueryResponse.getThirdStatus() + ",Balance:" + aVO_QueryResponse.getThirdBalance() + ",msg:" + aVO_QueryResponse.getAdditionalInfo());
					} else { // 充值，金额单位为分
						VO_PayRequest aVO_PayRequest = new VO_PayRequest();
						aVO_PayRequest.setActionCode("1001");
						aVO_PayRequest.setThirdAccount(cmd[0]);
						aVO_PayRequest.setAmount(cmd[1]);
						aVO_PayRequest.setStuempNo("manual test");
						// Only the action code, account, amount, staff number, pay time and trade
						// number are set. The pay time and the trade number are both taken from
						// the current time.
						aVO_PayRequest.setPayTime(DateUtil.getDate_yyyymmddhhmmss(DateUtil.getCurDate()));
						aVO_PayRequest.setTradeNo(DateUtil.getCurDateStrALL());
						VO_PayResponse aVO_PayResponse = aCgdzUtil.m1001(aVO_PayRequest);
						System.out.println("account:" + cmd[0] + ",status:" + aVO_PayResponse.getThirdStatus() + ",msg:" + aVO_PayResponse.getAdditionalInfo());
					}
				} else if (cmd[0].trim().equalsIgnoreCase("quit")) {
					returnValue = true;
				} else {
					System.err.println("command is error, please input right command and params.");
				}
			}
		} catch (IOException e) {
			// 连接异常，结束
			returnValue = true;
			_logger.error("manual testing: read data error." + e);
		} catch (Exception e) {
			// Non-IO failures return false, so the console keeps reading after an error.
			_logger.error("manual testing: undefined error." + e);
		}
		return returnValue;
	}
}
