/*
 * Returns a new random UUID as 36 characters, hex digits and dashes.
 */
package com.welsatix.of.pay.utils;

import java.util.UUID;

public class StringUtils {
	/**
	 * 生成新的随机UUID字符串。
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
