/*
 * Bridges a gateway connection to a JJLink server. Each packet read through KsmbccUtil is parsed
 * into a list, and its action code at position 5 picks a query (1000), payment (1001) or refund
 * (1002) request that JJLinkUtil sends; the reply fields are packed back into one feedback line.
 * Settings come from system.properties on the first serve call of an instance and then stay in its
 * fields. The debug setting switches the loop to a console test mode that reads account,amount
 * lines and prints JJLink results to standard output instead of answering the client.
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
 * 接收来自egateway的输入，交由JJLink处理，再将结果反馈给egateway。
 */
public class ServerForJJLink implements Server.Service
{
	private static final Logger _logger = LogManager.getLogger(ServerForJJLink.class);
	/**
	 * Chooses the manual test loop over packet handling; set from the debug property when the
	 * configuration loads.
	 */
	private boolean _DEBUG;
	private boolean _DEBUG_THIRD_RESPONSE;
	/**
	 * Doubles as the loaded flag: it stays null when the PropertiesConfiguration constructor
	 * throws, so the next serve call tries loading again after the catch block has set defaults.
	 */
	private Configuration _Config;
	private String _JJLinkServerURL;
	private String _JJLinkClientIp;

	/**
	 * Only sets fields on a new instance and returns; because _Config is still null, a serve call
	 * on it would replace these values with the ones from system.properties.
	 */
	public static void main(String[] args)
	{
		ServerForJJLink aServerForJJLink = new ServerForJJLink();
		aServerForJJLink._JJLinkClientIp = "203.0.113.35";
		aServerForJJLink._JJLinkServerURL = "https://203.0.113.38/ecard/";
		aServerForJJLink._DEBUG = false;
		aServerForJJLink._DEBUG_THIRD_RESPONSE = false;
	}

	/**
	 * 业务主逻辑。接收Input，并将其交给ThirdServer。再将ThirdServer的返回值通过Output流返回给客户端。
	 */
	@Override
	public void serve(InputStream in, OutputStream out) throws IOException
	{
		// init property
		if (null == _Config)
		{
			// Each key falls back to its default when missing, and a load failure uses the same
			// defaults through the catch block.
			try
			{
				_Config = new PropertiesConfiguration("system.properties");
				_JJLinkServerURL = _Config.getString("jjlinkServerURL", "https://127.0.0.1/ecard/");	
				_JJLinkClientIp = _Config.getString("jjlinkClientIp", "127.0.0.1");	
				_DEBUG = _Config.getBoolean("debug", false);
				_DEBUG_THIRD_RESPONSE = _Config.getBoolean("debug_third_response", false);
			}
			catch (ConfigurationException e)
			{
				_logger.error(e);
				_JJLinkServerURL = "https://127.0.0.1/ecard/";
				_JJLinkClientIp = "127.0.0.1";
				_DEBUG = false;
				_DEBUG_THIRD_RESPONSE = false;
				_logger.info("now use default JJLink server configuration. url is : " + _JJLinkServerURL);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		boolean done = false;

		// Each pass handles one command; the loop ends when the chosen handler returns true, and
		// only then are both streams closed.
		while (!done)
		{
			if (_DEBUG)
			{
				done = cmdByManual(br, out);
			}
			else
			{
				done = cmdByAuto(br, out);
			}
		}

		out.close();
		in.close();
	}
	
	/**
	 * 自动处理消息
	 * @param in ksmbcc流
	 * @param out 结果流
	 * @return 是否中断服务
	 */
	private boolean cmdByAuto(BufferedReader br, OutputStream out)
	{
		boolean returnValue = false;
		try
		{
			// KsmbccUtil reads one packet from the shared reader; null is treated as end of input
			// and stops the loop.
			String cmdLine = KsmbccUtil.getKsmbccData(br);
			PrintWriter pw = new PrintWriter(out);
			
			if( null == cmdLine)
			{
				returnValue = true;
				_logger.error("command is null, please check ksmbcc data.");
			}
			else
			{
				_logger.info("from ksmbcc data - " + cmdLine);
				
				ArrayList arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
				ArrayList<String> arrayKsmbccFeedback = new ArrayList<String>();
				
				// A list of six or fewer entries ends the connection. The branches below read
				// fixed positions up to 17, 33 or 15, so a list long enough for this check but too
				// short for its branch throws IndexOutOfBoundsException, which the generic catch
				// turns into end of service.
				if(arrayKsmbccInput.size() > 5)
				{
					String[] thirdResponse = new String[2];
					// The comparison uses the untrimmed element while the setters trim, so an
					// action code with padding such as " 1000" falls through to the last branch.
					if("1000".equals(arrayKsmbccInput.get(5)))
					{
						// 商户代码、操作类型 1000、校园卡号、学号/职工号、姓名、机具号、缴费金额、附加信息
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						// Values sit at odd positions 3, 5, 7 and onward; a non-String element
						// fails the cast and ends the service through the generic catch.
						aVO_QueryRequest.setPaymentCode(((String)arrayKsmbccInput.get(3)).trim());
						aVO_QueryRequest.setActionCode(((String)arrayKsmbccInput.get(5)).trim());
						aVO_QueryRequest.setThirdAccount(((String)arrayKsmbccInput.get(7)).trim());
						aVO_QueryRequest.setStuempNo(((String)arrayKsmbccInput.get(9)).trim());
						aVO_QueryRequest.setStuempName(((String)arrayKsmbccInput.get(11)).trim());
						aVO_QueryRequest.setTermId(((String)arrayKsmbccInput.get(13)).trim());
						aVO_QueryRequest.setAmount(((String)arrayKsmbccInput.get(15)).trim());
						aVO_QueryRequest.setAdditionalInfo(((String)arrayKsmbccInput.get(17)).trim());
						
						JJLinkUtil aJJLinkUtil = new JJLinkUtil(_JJLinkServerURL, _JJLinkClientIp);
						VO_QueryResponse aVO_QueryResponse = aJJLinkUtil.m1000(aVO_QueryRequest);
						// The order of these entries is the order of fields in the reply; each
						// value carries an s: or i: prefix before setKsmbccFeedback packs the
						// list.
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getPaymentCode());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getActionCode());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdAccount());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdInfo());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdBalance());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getThirdStatus());
						arrayKsmbccFeedback.add("s:" + aVO_QueryResponse.getAdditionalInfo());
					}
					else if("1001".equals(arrayKsmbccInput.get(5)))
					{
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
						
						JJLinkUtil aJJLinkUtil = new JJLinkUtil(_JJLinkServerURL, _JJLinkClientIp);
						VO_PayResponse aVO_PayResponse = aJJLinkUtil.m1001(aVO_PayRequest);
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getPaymentCode());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getActionCode());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdAccount());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdInfo());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdBalance());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getTradeNo());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getThirdStatus());
						arrayKsmbccFeedback.add("s:" + aVO_PayResponse.getAdditionalInfo());
					}
					else if("1002".equals(arrayKsmbccInput.get(5)))
					{
						VO_RefundRequest aVO_RefundRequest = new VO_RefundRequest();
						aVO_RefundRequest.setPaymentCode(((String)arrayKsmbccInput.get(3)).trim());
						aVO_RefundRequest.setActionCode(((String)arrayKsmbccInput.get(5)).trim());
						aVO_RefundRequest.setThirdAccount(((String)arrayKsmbccInput.get(7)).trim());
						aVO_RefundRequest.setTermId(((String)arrayKsmbccInput.get(9)).trim());
						aVO_RefundRequest.setAmount(((String)arrayKsmbccInput.get(11)).trim());
						aVO_RefundRequest.setTradeNo(((String)arrayKsmbccInput.get(13)).trim());
						aVO_RefundRequest.setAdditionalInfo(((String)arrayKsmbccInput.get(15)).trim());
						
						JJLinkUtil aJJLinkUtil = new JJLinkUtil(_JJLinkServerURL, _JJLinkClientIp);
						VO_RefundResponse aVO_RefundResponse = aJJLinkUtil.m1002(aVO_RefundRequest);
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getPaymentCode());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getActionCode());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdAccount());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdInfo());
						// The refund reply is the only one that prefixes the balance with i:
						// instead of s:.
						arrayKsmbccFeedback.add("i:" + aVO_RefundResponse.getThirdBalance());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getTradeNo());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getThirdStatus());
						arrayKsmbccFeedback.add("s:" + aVO_RefundResponse.getAdditionalInfo());
					}
					else
					{
						//其他请求返回交易状态3及故障提示
						String thirdAccount = ((String)arrayKsmbccInput.get(7)).trim();
						arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(3)).trim());	//返回商户号
						arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(5)).trim());	//返回操作类型
						arrayKsmbccFeedback.add("s:" + thirdAccount);	//返回第三方平台帐号
						arrayKsmbccFeedback.add("s:" + thirdAccount);	//返回第三方平台信息
						arrayKsmbccFeedback.add("i:" + 0); //返回第三方平台余额
						// Any other action code still gets a seven-entry reply. It carries fixed
						// status 3 with a retry message, the account echoed in both the account
						// and info slots, and a zero balance.
						thirdResponse[0] = "3";
						thirdResponse[1] = "网络出现故障，请重试。如一直出现本错误信息，请与校园卡管理中心联系！";
						arrayKsmbccFeedback.add("s:" + thirdResponse[0]);	//返回第三方平台交易状态
						arrayKsmbccFeedback.add("s:" + thirdResponse[1]);	//返回附言
						_logger.error("trade code is " + arrayKsmbccInput.get(5) );
					}
					
					String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
					_logger.info("sendto ksmbcc data - " + ksmbccFeedback);
					// println adds a line end after the packed reply; flush is needed because this
					// PrintWriter wraps the output stream without auto-flush.
					pw.println(ksmbccFeedback);
					pw.flush();
				}
				else
				{
					returnValue = true;
					_logger.error("ksmbcc datapacket is wrong. from ksmbcc data is - " + cmdLine);
				}
			}
		}
		catch (IOException e)
		{
			// A read or processing failure ends the connection rather than retrying, and the
			// client gets no reply for that packet.
			returnValue = true;
			_logger.error("read ksmbcc data is error." + e);
		}
		catch (Exception e)
		{
			returnValue = true;
			_logger.error("undefined error." + e);
		}
		return returnValue;
	}
	
	/**
	 * 手工输入数据（account,amount，金额单位为分，0为查询），测试能否连上JJLink，是否能接收其返回
	 * @param in 手工输入
	 * @param out 提示信息
	 * @return 是否中断服务
	 */
	private boolean cmdByManual(BufferedReader br, OutputStream out)
	{

		boolean returnValue = false;
		try
		{
			// The line is read before the prompt is printed, so each prompt follows the input it
			// answers.
			String cmdLine = br.readLine();
			_logger.debug("gateway input:" + cmdLine);
			PrintWriter pw = new PrintWriter(out);
			pw.print(">cmd: account,amount\n  quit to close.");
			pw.flush();

			if (null == cmdLine)
			{
				returnValue = true;
				System.err.println("command is null, please input right command and params.");
			}
			else
			{
				pw.println("send to third: " + cmdLine);
				pw.flush();
				String[] cmd = cmdLine.split(",");
				if (cmd.length == 2)
				{
					JJLinkUtil aJJLinkUtil = new JJLinkUtil(_JJLinkServerURL, _JJLinkClientIp);
					// Amount 0 means a balance query: 12345,0 sends a 1000 request for account
					// 12345, while 12345,150 sends a 1001 payment of 150.
					if ("0".equals(cmd[1]))
					{
						VO_QueryRequest aVO_QueryRequest = new VO_QueryRequest();
						aVO_QueryRequest.setActionCode("1000");
						aVO_QueryRequest.setThirdAccount(cmd[0]);
						VO_QueryResponse aVO_QueryResponse = aJJLinkUtil.m1000(aVO_QueryRequest);
						// Results go to standard output, not to the client; only the prompt and
						// the echo are written to the stream.
						System.out.println("account:" + cmd[0] + ",status:" + aVO_QueryResponse.getThirdStatus() + ",msg:" + aVO_QueryResponse.getAdditionalInfo());
					}
					else
					{
						// 充值，金额单位为分
						VO_PayRequest aVO_PayRequest = new VO_PayRequest();
						aVO_PayRequest.setActionCode("1001");
						aVO_PayRequest.setThirdAccount(cmd[0]);
						aVO_PayRequest.setAmount(cmd[1]);
						aVO_PayRequest.setYktAccount("manual test");
						aVO_PayRequest.setStuempName("manual test");
						aVO_PayRequest.setTermId("manual test");
						aVO_PayRequest.setPayTime(DateUtil.getCurDateStrALL());
						aVO_PayRequest.setTradeNo(DateUtil.getCurDateStrALL());
						VO_PayResponse aVO_PayResponse = aJJLinkUtil.m1001(aVO_PayRequest);
						System.out.println("account:" + cmd[0] + ",status:" + aVO_PayResponse.getThirdStatus() + ",msg:" + aVO_PayResponse.getAdditionalInfo());
					}
				}
				else if (cmd[0].trim().equalsIgnoreCase("quit"))
				{
					returnValue = true;
				}
				else
				{
					System.err.println("command is error, please input right command and params.");
				}
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here; any other exception from JJLinkUtil leaves serve
			// without the streams being closed.
			returnValue = true;
			_logger.error("manual testing: read data error." + e);
		}

		return returnValue;
	}

	public String get_JJLinkServerURL()
	{
		return _JJLinkServerURL;
	}

	/**
	 * Setting the URL before the first serve call has no lasting effect, since loading the
	 * configuration overwrites it; after a successful load it holds for later connections.
	 */
	public void set_JJLinkServerURL(String _JJLinkServerURL)
	{
		this._JJLinkServerURL = _JJLinkServerURL;
	}
}
