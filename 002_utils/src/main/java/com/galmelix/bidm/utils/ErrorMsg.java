package com.galmelix.bidm.utils;

/**
 * 错误信息
 */
public class ErrorMsg {

	// 邮件没有任何收件人(to、cc、bcc均为空)
	public static final String RECIPIENT_NULL = "收件人不能为空";

	// 模版文件不存在
	public static final String TMPL_NULL = "模版不存在";
}
