/*
 * Encodes and decodes ksmbcc messages: colon-delimited text whose fields pair a name with a
 * length, where lengths are counted in GBK bytes. getKsmbccData reads one message from a stream
 * using the length found after the second colon. getKsmbccInput splits a message into its fields.
 * setKsmbccFeedback builds a reply from "name:value" strings, appends an MD5 checksum field and
 * prefixes the total length. The class holds no state; its constructor is protected and all its
 * methods are static.
 */
package com.caldalix.phy.mytools.net;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class KsmbccUtil {
	private static final Logger _logger = LogManager.getLogger(KsmbccUtil.class);
	
	protected KsmbccUtil() {
	}
	
	/**
	 * 解析ksmbcc的输入
	 * @param inputString
	 * @return
	 */
	public static ArrayList getKsmbccInput(String inputString) {
		ArrayList returnValue = new ArrayList();
		
		// Each colon starts a field that runs to the next colon, so ":i2:44:a3:xyz" gives i2, 44,
		// a3, xyz. Adjacent colons give an empty field, and text before the first colon is
		// dropped.
		String regex = ":([^:]*)";
		Pattern pattern = Pattern.compile(regex); //设置一个正则表达式
		Matcher matcher = pattern.matcher(inputString); //将正则表达式与matcher关联起来
		while (matcher.find()) {
		     returnValue.add(matcher.group(1));
		}
		
		return returnValue;
	}
	
	
	/**
	 * 组织给ksmbcc的返回值
	 * @param feedbackArray
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static String setKsmbccFeedback(ArrayList feedbackArray) throws UnsupportedEncodingException {
		String returnValue = "";
		
		Iterator iter = feedbackArray.iterator();
		while(iter.hasNext()) {
			String aFeedback = (String)iter.next();
			_logger.debug("original String,aFeedback=[" + aFeedback + "]");
			returnValue += getSingleGroupFeedback(aFeedback);
			_logger.debug("reply to ksmbcc,returnValue=[" + returnValue + "]");
		}
		
		//计算checksign
		String md5String = DigestUtils.md5Hex(returnValue);
		
		// The checksum covers only the encoded fields, not this :s32: tag or the length prefix
		// added below.
		returnValue += ":s32:" + md5String;
		
		//计算输出字符串长度
		int ksmbccFeedbackLenth = returnValue.getBytes("GBK").length;
		
		//计算输出字符串中表示长度部分的字符的长度
		int totalLength = String.valueOf(ksmbccFeedbackLenth).length();
		
		// Example: one feedback "a:xyz" encodes as ":a3:xyz" (7 bytes). Adding ":s32:" and 32 hex
		// digits makes 44 bytes, and "44" has 2 digits, giving ":i2:44:a3:xyz:s32:" followed by
		// the hash.
		returnValue = ":i" + totalLength + ":" + ksmbccFeedbackLenth + returnValue;
		
		return returnValue;
	}
	
	
	private static String getSingleGroupFeedback(String singleFeedback) {
		String returnValue = "";
		
		try {
			// Limit 2 keeps any later colons inside the value. "a:xyz" gives ":a3:xyz", a Chinese
			// character counts as two GBK bytes, and input with no colon such as "a" gives ":a0:".
			// On an exception, such as null input, the error is logged and the group adds nothing.
			String[] temp = singleFeedback.split(":", 2);
			if (temp.length == 2) {
				returnValue = ":" + temp[0] + temp[1].getBytes("GBK").length + ":" + temp[1];
			} else {
				returnValue = ":" + temp[0] + "0" + ":";
			}
		} catch (Exception e) {
			_logger.error(e + ", error param is:" + singleFeedback);
		}
		
		return returnValue;
	}
	
	
	/**
	 * 只从socket输入流中读取一条ksmbcc数据
	 * @param br
	 * @return
	 * @throws IOException
	 */
	public static String getKsmbccData(BufferedReader br) throws IOException {
		String returnValue = "";
		
		StringBuffer totalBuffer = new StringBuffer();
		StringBuffer lengthBuffer = new StringBuffer();
		
		int readResult;
	    // Counts the colons seen so far; the digits between the second and third colon are the
	    // announced body length.
	    int lengthTag = 0;
	    int i = 0;
	    
		// Characters are read one at a time; if the stream ends before a third colon, the empty
		// string is returned.
		while (-1 != (readResult = br.read())) {
			i++;
			_logger.debug("i is - " + i);
			char singleChar = (char)readResult;
			_logger.debug("recv char - " + singleChar);

			totalBuffer.append(singleChar);
			_logger.info("recv total string - " + totalBuffer.toString());
			
			if (singleChar == ':') {
				lengthTag++;
			}
			
			if (lengthTag >= 2 && lengthTag < 3 
					&& singleChar != ':') {
				lengthBuffer.append(singleChar);
			}

			
			if (lengthTag >= 3) {
				int follow = 0;
				try {
					_logger.debug("follow string length is - " + lengthBuffer.toString());
					follow = Integer.parseInt(lengthBuffer.toString());
				} catch (Exception e) {
					_logger.error(e.getMessage());
				}
				
				// A length of zero, or one that failed to parse, ends the read with an empty
				// result.
				if (follow > 0) {
					// 长度按GBK字节计，逐字读到够数为止
					StringBuffer followBuffer = new StringBuffer();
					// Starts at 1 because the third colon, already in totalBuffer, is the first
					// byte of the announced length; for ":i2:44" reading stops once 44 bytes are
					// counted. Each char is re-encoded in GBK to count its bytes, whatever charset
					// the reader decodes with.
					int followBytes = 1;
					while (followBytes < follow && -1 != (readResult = br.read())) {
						followBuffer.append((char)readResult);
						followBytes += String.valueOf((char)readResult).getBytes("GBK").length;
					}
					if (followBytes < follow) {
						throw new EOFException("ksmbcc data ends after " + followBytes + " of " + follow + " bytes.");
					}
					
					String followString = followBuffer.toString();
											
					totalBuffer.append(followString);

					returnValue = totalBuffer.toString();
					
					_logger.info("total revceived ksmbcc data is - " + returnValue);
				}
				
				// Anything after the announced length stays in the reader for the next call.
				break;
			}
		}
		
		return returnValue;
	}	

}
