/*
 * Bridges gateway connections to an ICBC server. Each input line is parsed by KsmbccUtil, and its
 * action code at position 5 selects a balance (1000), recharge (1001) or chargeback (1002) request
 * built by ICBCUtil. ClientByNIO sends that request to the configured host and port and returns
 * the reply text, which is packed with the merchant code, action code and account into a feedback
 * string for the client. Settings load from system.properties on the first serve call, and the
 * debug setting swaps in a console test loop.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 接收来自ksmbcc的输入，并按交易类型向工行服务器发送请求。
 */
public class ServerICBCatSICAU implements Server.Service
{
	private static final Logger _logger = LogManager.getLogger(ServerICBCatSICAU.class);
	private boolean _DEBUG;
	private Configuration _Config;
	private String _ICBC_Server_IP;
	private int _ICBC_Server_Port;
	private boolean _DEBUG_THIRD_RESPONSE;
		
	public static void main(String[] args) throws IOException
	{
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
			try
			{
				_Config = new PropertiesConfiguration("system.properties");
				_ICBC_Server_IP = _Config.getString("ICBCServerIp", "127.0.0.1");	
				_ICBC_Server_Port = _Config.getInt("ICBCServerport", 8193);	
				_DEBUG = _Config.getBoolean("debug", false);
				_DEBUG_THIRD_RESPONSE = _Config.getBoolean("debug_third_response", false);
			}
			catch (ConfigurationException e)
			{
				_logger.error(e);
				_ICBC_Server_IP = "127.0.0.1";
				_ICBC_Server_Port = 8193;
				_DEBUG = false;
				_DEBUG_THIRD_RESPONSE = false;
				_logger.info("now use default ICBC server configuration. ip is : " + _ICBC_Server_IP + ", port is " + _ICBC_Server_Port);
			}
		}

		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		boolean done = false;

		// Loops until a handler reports true; only then are both streams closed.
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
	 * @return 是否跳出循环 true结束（ksmbcc断开连接）
	 * @throws IOException 
	 */
	private boolean cmdByAuto(BufferedReader br, OutputStream out) throws IOException
	{
		String thirdResponseString = "";
		PrintWriter pw = new PrintWriter(out);
		
		// Reads one line per request, not a length-prefixed packet, and end of stream stops the
		// loop. Nothing is caught in this method, so a read failure or an input list shorter than
		// the positions used propagates out of serve.
		String cmdLine = br.readLine();
		if (cmdLine == null)
			return true;
		ArrayList arrayKsmbccInput = KsmbccUtil.getKsmbccInput(cmdLine);
		// The balance request takes date yyyyMMdd and time HHmmss from the clock, input positions
		// 13, 9, 7, 17 and 11, and a fixed I. The recharge and chargeback requests below carry
		// only the action and school codes, with every other field empty.
		if("1000".equals(arrayKsmbccInput.get(5)))
		{
			thirdResponseString = ClientByNIO.getInstance().send(_ICBC_Server_IP, _ICBC_Server_Port
				, ICBCUtil.setCMD_BALANCE(ICBCUtil.ACTION_BALANCE, ICBCUtil.ICBC_SCHOOL_ID, DateUtil.getCurDateStrYYYYMMDD(), ((String)arrayKsmbccInput.get(13)).trim(), new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime()), ((String)arrayKsmbccInput.get(9)).trim(), ((String)arrayKsmbccInput.get(7)).trim(), "I", ((String)arrayKsmbccInput.get(17)).trim(), ((String)arrayKsmbccInput.get(11)).trim(), "", "", ""));
		}
		else if("1001".equals(arrayKsmbccInput.get(5)))
		{
			thirdResponseString = ClientByNIO.getInstance().send(_ICBC_Server_IP, _ICBC_Server_Port
					, ICBCUtil.setCMD_RECHARGE(ICBCUtil.ACTION_RECHARGE, ICBCUtil.ICBC_SCHOOL_ID, "", "", "", "", "", "", "", "", "", "", "", ""));
		}
		else if("1002".equals(arrayKsmbccInput.get(5)))
		{
			thirdResponseString = ClientByNIO.getInstance().send(_ICBC_Server_IP, _ICBC_Server_Port
					, ICBCUtil.setCMD_CHARGEBACK(ICBCUtil.ACTION_CHARGEBACK, ICBCUtil.ICBC_SCHOOL_ID, "", "", "", "", ""));
		}
		else
		{
			//TODO: 错误；警告
			_logger.debug("trade code is " + arrayKsmbccInput.get(5) );
			// An unknown action code sends no reply and keeps the connection open for the next
			// line.
			return false;
		}
		
		// 商户代码、操作类型、帐号、工行返回
		ArrayList arrayKsmbccFeedback = new ArrayList<String>();
		arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(3)).trim());
		arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(5)).trim());
		arrayKsmbccFeedback.add("s:" + ((String)arrayKsmbccInput.get(7)).trim());
		arrayKsmbccFeedback.add("s:" + thirdResponseString);
		String ksmbccFeedback = KsmbccUtil.setKsmbccFeedback(arrayKsmbccFeedback);
		
		// print adds no line end after the feedback, unlike the JJLink service.
		pw.print(ksmbccFeedback);
		pw.flush();
		
		_logger.debug("trade code is " + arrayKsmbccInput.get(5) );
		return false;
	}
	
	/**
	 * 手工输入数据（account,amount，金额单位为分，0为查询余额），测试能否连上工行服务器，是否能接收其返回
	 * @param in 手工输入
	 * @param out 提示信息
	 * @return 是否跳出循环 true结束
	 */
	private boolean cmdByManual(BufferedReader br, OutputStream out)
	{

		boolean returnValue = false;
		try
		{
			String cmdLine = br.readLine();
			_logger.debug("gateway input:" + cmdLine);
			PrintWriter pw = new PrintWriter(out);
			pw.print(">cmd: account,amount\n  quit to close.");
			pw.flush();

			if (cmdLine == null)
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
					// Date and time are read once for the request. An amount of 0 picks a balance
					// query, so 6222,0 checks the balance of account 6222 and 6222,500 recharges
					// 500.
					String date = DateUtil.getCurDateStrYYYYMMDD();
					String time = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
					String thirdRequestString = "0".equals(cmd[1])
						? ICBCUtil.setCMD_BALANCE(ICBCUtil.ACTION_BALANCE, ICBCUtil.ICBC_SCHOOL_ID, date, "manual test", time, "manual test", cmd[0], "I", "", "manual test", "", "", "")
						: ICBCUtil.setCMD_RECHARGE(ICBCUtil.ACTION_RECHARGE, ICBCUtil.ICBC_SCHOOL_ID, date, "manual test", time, "manual test", cmd[0], "I", "", "manual test", cmd[1], "", "", "");
					String thirdResponseString = ClientByNIO.getInstance().send(_ICBC_Server_IP, _ICBC_Server_Port, thirdRequestString);
					// The reply goes to standard output, not to the client.
					System.out.println("account:" + cmd[0] + ",response from third:" + thirdResponseString);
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
			returnValue = true;
			_logger.error("manual testing: read data error." + e);
		}

		return returnValue;
	}

	public boolean is_DEBUG()
	{
		return _DEBUG;
	}

	/**
	 * Setting the flag before the first serve call has no lasting effect, because loading
	 * system.properties overwrites it.
	 */
	public void set_DEBUG(boolean _DEBUG)
	{
		this._DEBUG = _DEBUG;
	}

	public boolean is_DEBUG_THIRD_RESPONSE()
	{
		return _DEBUG_THIRD_RESPONSE;
	}

	/**
	 * Like the debug flag, this is overwritten by the first configuration load.
	 */
	public void set_DEBUG_THIRD_RESPONSE(boolean _DEBUG_THIRD_RESPONSE)
	{
		this._DEBUG_THIRD_RESPONSE = _DEBUG_THIRD_RESPONSE;
	}
}
