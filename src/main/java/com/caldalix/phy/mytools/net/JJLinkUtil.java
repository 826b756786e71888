/*
 * Talks to a JJLink recharge server over HTTP form posts, and also works as a command-line tool
 * that runs one SQL statement against a configured database. Each get* builder returns a map with
 * an action name, the current Unix time in seconds, a code derived from the client IP and that
 * time, and the action's own fields. postToJJLink encodes such a map as a form body and returns
 * the XML reply, and isAccepted reads the reply's error tag. The three IPayCode methods turn
 * queries, payments and refunds into these calls, using the server URL and client IP fixed at
 * construction.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;
import com.caldalix.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JJLinkUtil implements IPayCode {
	public static final String ACTION_INIT = "init";
	public static final String ACTION_DESTROY = "destroy";
	public static final String ACTION_RECHARGE_REQUEST = "recharge_request";
	public static final String ACTION_RECHARGE_ACK = "recharge_ack";
	public static final String ACTION_RECHARGE_NCK = "recharge_nck";
	public static final String ACTION_CHECK_REQUEST = "check_request";	
	private static final Logger _logger = LogManager.getLogger(JJLinkUtil.class);
	/**
	 * Target of every POST made by postToJJLink; it is set once in the constructor.
	 */
	private String _JJLinkServerURL;
	/**
	 * Client IP that m1000 and m1001 pass to the builders as their clientIp argument for signing.
	 */
	private String _JJLinkClientIp;
	
	public JJLinkUtil(String serverURL, String clientIp) {
		_JJLinkServerURL = serverURL;
		_JJLinkClientIp = clientIp;
	}
	
	public Map getInit(String clientIp) {
		Map map = new HashMap();
		
		// Seconds since the epoch; the same value goes into both the "time" field and the code, so
		// the two always agree within one request.
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_INIT);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));	
				
		return map;
	}
	
	public Map getDestroy(String clientIp) {
		Map map = new HashMap();
		
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_DESTROY);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));	
				
		return map;
	}
	
	public Map getRecharge_request(String clientIp,String ecard_id,String request_time,
			String ecard_num,String username,String fullname,String amount,
			String ecard_machine_id) {
		Map map = new HashMap();
		
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_RECHARGE_REQUEST);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));
		map.put("ecard_id", ecard_id);
		map.put("request_time", request_time);
		map.put("ecard_num", ecard_num);
		map.put("username", username);
		map.put("fullname", fullname);
		map.put("amount", amount);
		map.put("ecard_machine_id", ecard_machine_id);
				
		return map;
	}
	
	public Map getRecharge_ack(String clientIp,String ecard_id,String inpayamount_id,String ack_time) {
		Map map = new HashMap();
		
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_RECHARGE_ACK);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));
		map.put("ecard_id", ecard_id);
		map.put("inpayamount_id", inpayamount_id);
		map.put("ack_time", ack_time);
				
		return map;
	}
	
	
	public Map getRecharge_nck(String clientIp,String ecard_id,String inpayamount_id,String nck_time) {
		Map map = new HashMap();
		
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_RECHARGE_NCK);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));
		map.put("ecard_id", ecard_id);
		map.put("inpayamount_id", inpayamount_id);
		map.put("nck_time", nck_time);
				
		return map;
	}
	
	
	public Map getCheck_request(String clientIp,String request_time,String data,String nck_time) {
		Map map = new HashMap();
		
		long time = System.currentTimeMillis()/1000;
		
		map.put("action", ACTION_CHECK_REQUEST);
		map.put("time", String.valueOf(time));
		map.put("code", getJJLinkMD5String(clientIp,time));
		map.put("request_time", request_time);
		map.put("data", data);
		map.put("nck_time", nck_time);
				
		return map;
	}	
			
	// MD5 hex of clientIp + time, reversed character by character
	private  String getJJLinkMD5String(String clientIp,long time) {
		String returnValue = "";
		
		String inputStr = DigestUtils.md5Hex(clientIp + time);
		int inputLength = inputStr.length();
		
		if (inputLength > 0) {
			StringBuilder sb = new StringBuilder(inputLength);
			
			for (int index = inputLength - 1; index >= 0; index--) {
				sb.append(inputStr.charAt(index));
			}
			
			returnValue = sb.toString();
		}
		
		return returnValue;		
	}
	
	
	/**
	 * Puts the text between <tag> and </tag> into slot 0 of a two-element array, and slot 0 stays
	 * null when nothing matches. The tag goes into the regex unescaped. Because . does not cross
	 * line ends, each match lies on one line, and when several matches exist the loop keeps the
	 * last one. Example: tag "error" on "<error>no</error>" gives "no".
	 */
	public String[] getJJLinkStatus(String tag,String responseString) {
		String[] returnValue = new String[2];
		
		//<error>yes</error>
		String regex = "<" + tag + ">(.*)</" + tag + ">";
		Pattern pattern = Pattern.compile(regex); //设置一个正则表达式
		Matcher matcher = pattern.matcher(responseString); //将正则表达式与matcher关联起来
		while (matcher.find()) {
		     returnValue[0] = matcher.group(1);
		}
		
		return returnValue;
	}	
	
	/**
	 * 将请求以表单方式POST给JJLink服务器
	 * @param map 请求参数
	 * @return JJLink返回的XML，连接失败时为空串
	 */
	private String postToJJLink(Map map) {
		String returnValue = "";
		HttpURLConnection conn = null;
		
		try {
			// Keys are written raw and values are URL-encoded as UTF-8, joined with & in the map's
			// iteration order; a null value is sent as the text "null".
			StringBuilder form = new StringBuilder();
			for (Object key : map.keySet()) {
				form.append(form.length() > 0 ? "&" : "").append(key).append("=")
					.append(URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(_JJLinkServerURL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			
			// Each response line is kept with a trailing newline, so a one-line reply
			// "<error>no</error>" comes back as that text plus "\n".
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				returnValue += line + "\n";
			}
			br.close();
			conn.disconnect();
		} catch (IOException e) {
			_logger.error("post to JJLink failed: " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
		_logger.debug("JJLink " + map.get("action") + " response - " + returnValue);
		return returnValue;
	}
	
	// <error>no</error> 为接受，<error>yes</error> 或无应答为拒绝
	private boolean isAccepted(String responseString) {
		// A missing error tag leaves slot 0 null, and "no".equals(null) is false, so it counts as
		// refused.
		return "no".equals(getJJLinkStatus("error", responseString)[0]);
	}

	/* (non-Javadoc)
	 * @see com.caldalix.phy.mytools.net.IPayCode#m1000(com.caldalix.phy.mytools.net.VO_QueryRequest)
	 */
	@Override
	public VO_QueryResponse m1000(VO_QueryRequest request) {
		// Request identifiers are copied straight into the response; only the status and the
		// message depend on the JJLink reply.
		VO_QueryResponse response = new VO_QueryResponse();
		response.setPaymentCode(request.getPaymentCode());
		response.setActionCode(request.getActionCode());
		response.setThirdAccount(request.getThirdAccount());
		response.setThirdInfo("");
		response.setThirdBalance("");
		
		// JJLink无查询接口，以init握手确认可以充值
		if (isAccepted(postToJJLink(getInit(_JJLinkClientIp)))) {
			// 1000 reports the account as ready for recharge; any refused or failed handshake
			// reports 2000.
			response.setThirdStatus("1000");
			response.setAdditionalInfo("JJLink帐号[" + request.getThirdAccount() + "]可以充值");
		} else {
			response.setThirdStatus("2000");
			response.setAdditionalInfo("第三方系统异常，请稍后重试或联系管理员");
		}
		return response;
	}
	

	/* (non-Javadoc)
	 * @see com.caldalix.phy.mytools.net.IPayCode#m1001(com.caldalix.phy.mytools.net.VO_PayRequest)
	 */
	@Override
	public VO_PayResponse m1001(VO_PayRequest request) {
		VO_PayResponse response = new VO_PayResponse();
		response.setPaymentCode(request.getPaymentCode());
		response.setActionCode(request.getActionCode());
		response.setThirdAccount(request.getThirdAccount());
		response.setTradeNo(request.getTradeNo());
		response.setThirdInfo("");
		response.setThirdBalance("");
		
		// Maps the payment onto the recharge_request fields: trade number as ecard_id, pay time as
		// request_time, getYktAccount as ecard_num, third account as username, getStuempName as
		// fullname, and getTermId as ecard_machine_id.
		String responseString = postToJJLink(getRecharge_request(_JJLinkClientIp, request.getTradeNo(), request.getPayTime(),
				request.getYktAccount(), request.getThirdAccount(), request.getStuempName(), request.getAmount(),
				request.getTermId()));
		// 充值请求被接受后，以返回的inpayamount_id确认充值
		if (isAccepted(responseString)) {
			// The inpayamount_id parsed from the request reply is sent back with the current time
			// from DateUtil. If the reply lacks that tag, null goes into the map and is posted as
			// "null".
			responseString = postToJJLink(getRecharge_ack(_JJLinkClientIp, request.getTradeNo(),
					getJJLinkStatus("inpayamount_id", responseString)[0], DateUtil.getDate_yyyymmddhhmmss(new Date())));
		}
		// Tests the ack reply when the request was accepted, and otherwise tests the rejected
		// request reply again, so status 0 requires both steps to be accepted.
		if (isAccepted(responseString)) {
			response.setThirdStatus("0");
			response.setAdditionalInfo("JJLink帐号[" + request.getThirdAccount() + "]充值[" + request.getAmount() + "]成功");
		} else {
			response.setThirdStatus("-1");
			response.setAdditionalInfo("第三方充值失败。您的校园卡如已扣费，请尽快到卡务中心处理！");
		}
		return response;
	}


	/* (non-Javadoc)
	 * @see com.caldalix.phy.mytools.net.IPayCode#m1002(com.caldalix.phy.mytools.net.VO_RefundRequest)
	 */
	@Override
	public VO_RefundResponse m1002(VO_RefundRequest request) {
		// JJLink无冲正接口
		VO_RefundResponse response = new VO_RefundResponse();
		response.setPaymentCode(request.getPaymentCode());
		response.setActionCode(request.getActionCode());
		response.setThirdAccount(request.getThirdAccount());
		response.setTradeNo(request.getTradeNo());
		response.setThirdInfo("");
		response.setThirdBalance("");
		// Always answers 2000 without contacting the server.
		response.setThirdStatus("2000");
		response.setAdditionalInfo("第三方支付暂不支持冲正功能！");
		return response;
	}
	
	
	/**
	 * Reads the driver class, URL, user and password from database.xml through XMLUtil, then
	 * executes the given SQL text unchanged on a new connection. Any failure, including driver
	 * loading, is printed and rethrown as IllegalStateException for main. The finally block closes
	 * the connection again, which JDBC permits on an already closed connection.
	 */
	public static void insertTrans(String sql) {
		String dbClass = XMLUtil.getInstance("database.xml").getString("/target_database/driver-class");
		String dbUrl = XMLUtil.getInstance("database.xml").getString("/target_database/driver-url");	
		String dbUser = XMLUtil.getInstance("database.xml").getString("/target_database/dbuser");	
		String dbPass = XMLUtil.getInstance("database.xml").getString("/target_database/dbpass");
		
		Connection conn = null;
		
		Statement statement;
		try {
			Class.forName(dbClass);
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			statement = conn.createStatement();
			statement.execute(sql);
		    statement.close();
		    conn.close();
		} catch(Exception e) {
			System.out.println("oracle database connect failed.");
			e.printStackTrace();
			// 交给main记入jjlink.err
			throw new IllegalStateException(e);
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}	
	
	public static void main(String[] args) {
		int params = args.length;

		// Exits with status 1 before any database work when no SQL argument is given.
		if (params < 1) {
			System.out.println("parameters error.");
			System.out.println("param help: myapp sqlstring");
			System.exit(1);
		}		
		
		try {
			JJLinkUtil.insertTrans(args[0]);
			System.exit(0);
		} catch (Exception e) {
			// The failed SQL text is handed to FileUtil for jjlink.err and the process exits with
			// 1; only args[0] is ever used.
			FileUtil.logToFile(args[0], "jjlink.err");
			System.exit(1);
		}
	}

}
