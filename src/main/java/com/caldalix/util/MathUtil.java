/*
 * BigDecimal helpers; the two-argument divide rounds half-up to 10 places, so 1/3 gives
 * 0.3333333333 and 2/3 gives 0.6666666667.
 */
package com.caldalix.util;

import java.math.BigDecimal;

/**
 * 精确的四则运算工具类
 */
public class MathUtil {
	// 默认除法精度
	private static final int DEF_DIV_SCALE = 10;

	protected MathUtil() {
	}

	public static BigDecimal divide(BigDecimal v1, BigDecimal v2) {
		return divide(v1, v2, DEF_DIV_SCALE);
	}

	/**
	 * 除法，按scale位小数四舍五入
	 */
	public static BigDecimal divide(BigDecimal v1, BigDecimal v2, int scale) {
		return v1.divide(v2, scale, BigDecimal.ROUND_HALF_UP);
	}

	public static BigDecimal multiply(BigDecimal v1, BigDecimal v2) {
		return v1.multiply(v2);
	}
}
