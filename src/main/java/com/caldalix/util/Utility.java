/*
 * Null-or-empty check; any other object, including "  ", counts as non-empty.
 */
package com.caldalix.util;

/**
 * 通用工具类
 */
public class Utility {

	protected Utility() {
	}

	/**
	 * 对象为null或空串时返回true
	 */
	public static boolean isEmpty(Object o) {
		return o == null || "".equals(o);
	}
}
