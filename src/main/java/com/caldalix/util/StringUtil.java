package com.caldalix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类：正则、调试输出、十六进制转换
 */
public class StringUtil {

	protected StringUtil() {
	}

	/**
	 * 取得第一个匹配正则的完整字符串，无匹配时返回空串
	 * @param regex 正则
	 * @param text 原字符串
	 * @return 匹配串
	 */
	public static String toRegex(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * 将所有匹配正则的字符串替换为replacement
	 * @param regex 正则
	 * @param text 原字符串
	 * @param replacement 替换串
	 * @return 替换后的字符串
	 */
	public static String toRegex(String regex, String text, String replacement) {
		return text.replaceAll(regex, replacement);
	}

	/**
	 * 调试输出格式 name=[value]
	 */
	public static String getDebugString(String name, String value) {
		return name + "=[" + value + "]";
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(bytesToHexString(b));
		}
		return sb.toString();
	}

	public static String bytesToHexString(byte b) {
		String hex = Integer.toHexString(b & 0xFF);
		return hex.length() == 1 ? "0" + hex : hex;
	}

	/**
	 * 十六进制串转字节数组，奇数长度时前补0
	 * @param hex 十六进制串
	 * @return 字节数组
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex.length() % 2 == 1) {
			hex = "0" + hex;
		}
		byte[] returnValue = new byte[hex.length() / 2];
		for (int i = 0; i < returnValue.length; i++) {
			returnValue[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return returnValue;
	}
}
