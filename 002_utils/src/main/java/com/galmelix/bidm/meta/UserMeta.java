/*
 * Names the user metadata fields by tag and marks code and name as basic; Utils' tag lists keep
 * this declaration order, as UtilsTest expects.
 */
package com.galmelix.bidm.meta;

/**
 * 用户元信息
 */
public enum UserMeta {
	// 用户编码(web socket 按其区分用户)
	CODE("code", true),
	// 用户名
	NAME("name", true),
	// 邮箱(邮件的收件地址)
	EMAIL("email", false);

	private final String tag;
	private final boolean basic;

	UserMeta(String tag, boolean basic) {
		this.tag = tag;
		this.basic = basic;
	}

	public String getTag() {
		return this.tag;
	}

	// 是否为基础元信息
	public boolean getBasic() {
		return this.basic;
	}
}
