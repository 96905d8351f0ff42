/*
 * Validates email format with one precompiled regular expression.
 */
package com.galmelix.bidm.toolkits;

import java.util.regex.Pattern;

/**
 * 格式校验工具
 */
public class PartternKits {

	// 邮箱格式: 本地部分@域名
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*$");

	/**
	 * 判断是否为邮箱地址，null 不是
	 */
	public static boolean isEmail(String str) {
		// The whole string must match, and a domain without a dot still passes.
		return str != null && EMAIL.matcher(str).matches();
	}
}
