/*
 * Sends one binding request to a server named on the command line and logs the reply. main passes
 * host and port to ynrccTest, which opens a socket and asks getBindRequest for request bytes that
 * YnrccUtil builds from fixed test values and the current time. It logs those bytes as text, as
 * hex and byte by byte, writes them, and reads the answer through SocketUtil. Exceptions raised
 * inside ynrccTest are caught and logged instead of being thrown on.
 */
package com.caldalix.phy.mytools.net;

import com.caldalix.util.DateUtil;
import com.caldalix.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * BankTest.java 输送测试
 */
public class BankTest {
	private static ArrayList<String> _cmdlist = new ArrayList<String>();
	
	private final static Logger _logger = LogManager.getLogger(BankTest.class);

	public static void main(String[] args) {
		// Needs host and port as the first two arguments; the command passed on is empty.
		ynrccTest(args[0], args[1],"");
	}
	
	private static void ynrccTest(String serverIP, String serverPort, String cmd){
		
		String s = "";
		// Removes double quotes from cmd.
		s = StringUtil.toRegex("\"", cmd,"");
		// ConnectException and UnknownHostException both extend IOException, so their catch
		// clauses must come before the IOException clause for the code to compile; a
		// StringIndexOutOfBoundsException is logged as an empty bank reply.
		try {
			// The Socket constructor either connects or throws, so the isConnected check below
			// prints its message whenever it is reached.
			Socket socket = new Socket(serverIP, Integer.parseInt(serverPort));  
			
			if(socket.isConnected())  
			{  
				System.out.println("remote is connected……");     
			} 
			
			InputStream is = socket.getInputStream();

			OutputStream os = socket.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// Runs exactly once, with i = 26; the body does not use i.
			for(int i=26;i<27;i++){
				byte[] bSend = getBindRequest();
				_logger.debug(StringUtil.getDebugString("bsend_hex",StringUtil.bytesToHexString(bSend)));
				_logger.debug(StringUtil.getDebugString("bsend",new String(bSend)));
				for(int j=0;j<bSend.length;j++){
					_logger.debug(j+":["+new String(new byte[]{bSend[j]})+"],byteValue:"+Byte.toString(bSend[j])+",byteHexValue:"+StringUtil.bytesToHexString(bSend[j]));
				}
				dos.write(bSend,0,bSend.length);
				dos.flush();
				
				// 读取服务器端数据
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// The reader is created after the request is flushed and decodes the reply with
				// the platform default charset; the reply is then logged in brackets so leading or
				// trailing spaces stay visible.
				String s1 = SocketUtil.getYnrccStringForYNCS(br, 46);
				
				_logger.debug("server said:["+s1+"]");
			}//for i
			 
			dos.close();
			is.close();
			os.close();
			socket.close();
		} catch (ConnectException e) {
			_logger.error("服务器连接失败，"+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (UnknownHostException e) {
			_logger.error("服务器连接失败，"+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			_logger.error("无法获得银行返回数据"+e.getLocalizedMessage());
		}catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			_logger.error("银行返回数据为空"+e.getLocalizedMessage());
		}catch (Exception e) {
			e.printStackTrace();
			_logger.error("其他未知错误"+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Builds the request from fixed test values and the current time; only the values passed to
	 * YnrccUtil.getBindingRequest at the end reach the request bytes. An
	 * UnsupportedEncodingException from here is an IOException, so ynrccTest logs it as missing
	 * bank data.
	 */
	private static byte[] getBindRequest() throws UnsupportedEncodingException{
		byte[] returnValue = null;
		
		// 1 交费  0 退费
		int tradeType = 1;
		// 位图
		byte[] byteBitmap = YnrccUtil.getBitmap(tradeType);
		// Logs each bitmap byte as a character, a decimal value and hex, the same format ynrccTest
		// uses for the full request.
		for(int j=0;j<byteBitmap.length;j++){
			_logger.debug(j+":["+new String(new byte[]{byteBitmap[j]})+"],byteValue:"+Byte.toString(byteBitmap[j])+",byteHexValue:"+StringUtil.bytesToHexString(byteBitmap[j]));
		}		
		// 1 客户银行帐号
		String bankAccount = "6200000000000001";
		// 2 交易类型
		String tradeCode = YnrccUtil.getTradeCode(tradeType);
		// 3 交易金额
		String tradeAmount = "100";
		// 11 核对信息
		String chkAmount = "100";
		// 12 交易传输时间(MMddhhmmss)
		String tradeTransferTime = DateUtil.getCurDateStrMMddhhmmss();
		// 13 交易流水号
		String tradeSerial = "000001";
		// 15交易时间
		DateUtil.getDate_HHmmss(Calendar.getInstance().getTime());
		// 17 清算日期MMDD
		DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());
		// 29 核对时间MMDD
		String chkDate = DateUtil.parseDateToMMdd(Calendar.getInstance().getTime());
		// 商户类型
		String shopType = "8220";
		// 22 服务点输入方式码(消息1.0版模式，004 人工输入 005刷卡)(消息2.0 011 自动刷卡 012人工输入 技术员009 其他010) spos=011
		String servieInputCode = "011";
		// 26 服务点条件码
		String servicePointCode = "00";
		// 32 承兑行标识码
		String agentID = "99990001";
		// 33 收单行标识
		String senderID = "99990001";
		// 37 检索参考号
		String tradeRefno = DateUtil.getCurDateStrYYYYMMDD() + "000001";
		// 40  终端号
		String termID = "100";
		// 41 商户代码
		String schoolCode = "000000000000000";
		// 42 商户名称
		String schoolName = "测试单位";
		// 49 交易货币代码
		String tradeMoneyType = "156";
		// 50 核对信息 货币代码
		String chkMoneyType = "156";
		// 52 个人识别码
		String personalPIN = "";
		// 54 实际交易金额
		String actualAmount = "0";
		// 74 附加信息
		String additionalInfo = "ykt";
		// 57 自定义字段
		String  selfDefinitionalInfo = "000000000000";
		// 72 交易网络代号
		String networkCode = "272";
		// 100 接收方标识码
		String receiveNodeID = "99990001";
		// 绑定的银行帐号
		String bankBindID = "6200000000000001";
		String custID = "6834";
		returnValue = YnrccUtil.getBindingRequest(bankAccount , 
				tradeAmount , 
				tradeTransferTime , 
				tradeSerial ,
				chkDate ,
				termID ,
				schoolCode ,
				schoolName ,
				bankBindID , 
				custID ,
				selfDefinitionalInfo );
		
		return returnValue;
	}
}
