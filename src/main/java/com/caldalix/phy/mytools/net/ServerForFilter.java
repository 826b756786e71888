package com.caldalix.phy.mytools.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerForFilter implements Server.Service {
	public static boolean _DEBUG = false;
	public static String _CMD_ADD = "netsh ipsec static add filter filterlist=SomeIPSomePort srcaddr=%1 dstaddr=Me dstport=1433 protocol=TCP";
	public static String _CMD_DEL = "netsh ipsec static delete filter filterlist=SomeIPSomePort srcaddr=%1 dstaddr=Me dstport=1433 protocol=TCP";
	public static String _CMD_HAC  = "netsh ipsec static add filter filterlist=SomeIPSomePort srcaddr=%1 dstaddr=Me dstport=1433 protocol=TCP";
	private static final Logger _logger = LogManager.getLogger(ServerForFilter.class);
	@Override
	public void serve(InputStream in, OutputStream out) throws IOException
	{
		// 一个连接只用一个BufferedReader，预读的数据留给下一条命令
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		boolean done = false;
		// The flag is static, so this also affects every other instance; while it stays true, the
		// cmdByAuto branch is not taken.
		_DEBUG = true;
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
	 * "add,1.1.1.1" => _CMD_ADD with %1 replaced by 1.1.1.1
	 */
	private String getcmd(String receiveString)
	{
		String returnValue = "";
		String[] s_temp = receiveString.split(",");
		String operator = s_temp[0];
		String ip = s_temp[1];
		if (("add").equalsIgnoreCase(operator))
		{
			returnValue = _CMD_ADD.replace("%1", ip);
		}
		else if (("del").equalsIgnoreCase(operator))
		{
			returnValue = _CMD_DEL.replace("%1", ip);
		}
		else if (("hac").equalsIgnoreCase(operator))
		{
			returnValue = _CMD_HAC.replace("%1", ip);
		}
		return returnValue;
	}
	
	private boolean cmdByAuto(BufferedReader br, OutputStream out) throws IOException
	{
		boolean returnValue = false;
		String thirdResponseString = "";
		PrintWriter pw = new PrintWriter(out);
		
		String receiveString = br.readLine(); //收到的形如：add,1.1.1.1
		getcmd(receiveString);
		
		
		return returnValue;
	}
	
	private boolean cmdByManual(BufferedReader br, OutputStream out) throws IOException
	{
		PrintWriter pw = new PrintWriter(out);
		// The prompt is sent before each read; the echo printed below stays buffered until the
		// next prompt flushes it.
		pw.print(">cmd: add/del/hac,192.168.1.1 \n  quit to close.");
		pw.flush();
		boolean returnValue = false;
		String cmdLine = br.readLine();
		_logger.debug("gateway input:" + cmdLine);
		String responseString = "";
		if (cmdLine == null)
		{
			returnValue = true;
		}
		else
		{
			pw.println("send to third: " + cmdLine);
			String[] cmd = cmdLine.split(",");
			// Exactly one comma sends the line to getcmd. Otherwise only a first field of quit,
			// ignoring case and surrounding spaces, ends the session, and other input just repeats
			// the prompt.
			if (2 == cmd.length)
			{
				System.out.println(getcmd(cmdLine));
			}
			else if (cmd[0].trim().equalsIgnoreCase("quit"))
			{
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	
	public static void main(String[] args)	throws IOException
	{
		ServerForFilter tmpServerForFilter = new ServerForFilter();
	}
	
}
