package com.caldalix.phy.mytools.net;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Socket通用；主要用于获取Socket流数据。
 */
public class SocketUtil
{
	private static final Logger _logger = LogManager.getLogger(SocketUtil.class);
	public static void main(String[] args)
	{
		String test1 = ":i2:81:s2:26:s4:1000:s0::s0::i1:0:s1";
		String test2 = "123481:s2:26:s4:1000:s0::s0::i1:0:s1";
		System.out.println(test2.substring(2, 4));
	}
	
	/**
	 * 通过Socket Stream数据报头获取可变长数据
	 * @param br 报文流
	 * @param headLength 报头长度
	 * @return 返回报文内容字符串
	 * @throws IOException
	 */
	public static String getVarOutStreamData(BufferedReader br, int headLength) throws IOException
	{
		// The first four header characters hold the decimal body length. If the stream ends before
		// headLength characters arrive, "" is returned.
		String returnValue = "";
		StringBuffer headBuffer = new StringBuffer();
		int readResult = 0;
		char singleChar;
		int lastContentLength = 0;
		int i = 0;
		
		while(-1 != (readResult = br.read()))
		{
			i ++;
			singleChar = (char)readResult;
			headBuffer.append(singleChar);
			if(i == headLength)
			{
				_logger.info("recv total headBuffer string - [" + headBuffer.toString() + "]");
				// A headLength below 4 makes substring throw. Non-digits in the header make
				// parseInt throw.
				lastContentLength = Integer.parseInt(headBuffer.toString().substring(0,4));
				_logger.debug("follow string length is - [" + lastContentLength + "]");
				
				if(lastContentLength > 0)
				{
					char[] charArray = new char[lastContentLength-1];
					int result_follow = readFully(br, charArray);
					returnValue = new String(charArray, 0, result_follow);
					
					_logger.info("total revceived data is - [" + returnValue + "]");
				}
				
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * 获取Socket Stream数据
	 * @param br 为Socket连接的BufferedReader
	 * @param headLength 报头长度
	 * @return 报文内容字符串
	 */
	public static String getICBCStringForSICAU(BufferedReader br, int headLength) throws IOException
	{
		String returnValue = "";
		
		// In this layout the body length sits in header characters 0 to 3 and does not count the
		// header.
		returnValue = get8583String(br, headLength, 0, 4, 0);
		
		return returnValue;
	}
	
	/**
	 * YUNAN YiKaTong Card server 专用
	 * @param br 报文流
	 * @param headLength 报头长度
	 * @return 报文内容字符串
	 * @throws IOException
	 */
	public static String getYnrccStringForYNCS(BufferedReader br, int headLength) throws IOException
	{
		// In this layout the length sits in header characters 2 to 5 and includes the header.
		return get8583String(br, headLength, 2, 6, 1);
	}
	
	/**
	 * 从请求中取出报文内容
	 * @param br 报文流
	 * @param headLength 报头长度
	 * @param remainBegin 取得信息的开始位置
	 * @param remainEnd 取得信息的结束位置
	 * @param isTotalLength 是否真实长度=全部长度-报头长度
	 * @return 报文内容字符串
	 * @throws IOException
	 */
	public static String get8583String(BufferedReader br, int headLength, int remainBegin, int remainEnd, int isTotalLength) throws IOException
	{
		String returnValue = "";
		
		//read data length
		char[] charHeadArray = new char[headLength];
		int result_follow = readFully(br, charHeadArray);
		String headString = new String(charHeadArray, 0, result_follow);
		
		_logger.info("recv total headBuffer string - [" + headString + "]");
		// The length is read from header characters [remainBegin, remainEnd). A short or
		// non-numeric header throws here.
		int lastContentLength = Integer.parseInt(headString.substring(remainBegin,remainEnd));
		// The length counts the header too. A header length of 8 with a value of 100 leaves 92
		// body characters.
		if(isTotalLength == 1)
		{
			lastContentLength = lastContentLength - headLength;
		}
		
		_logger.debug("follow string length is - [" + lastContentLength + "]");
		
		// A zero or negative length returns "" and reads nothing more.
		if(lastContentLength > 0)
		{
			//read data
			char[] contentArray = new char[lastContentLength];
			// A stream that ends early gives a shorter string instead of an error.
			result_follow = readFully(br, contentArray);
			returnValue = new String(contentArray, 0, result_follow);
			
			_logger.info("total revceived data is - [" + returnValue + "]");
		}
		
		return returnValue;
		
	}
	
	/**
	 * 分段到达的数据读满数组，流结束时停止
	 * @param br 报文流
	 * @param charArray 要读满的数组
	 * @return 读到的字符数
	 * @throws IOException
	 */
	private static int readFully(BufferedReader br, char[] charArray) throws IOException
	{
		int total = 0;
		int readResult = 0;
		// A single read may return fewer characters than requested, so the loop repeats until the
		// array is full or the stream ends.
		while(total < charArray.length && -1 != (readResult = br.read(charArray, total, charArray.length - total)))
		{
			total += readResult;
		}
		return total;
	}
}
