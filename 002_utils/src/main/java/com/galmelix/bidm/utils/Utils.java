/*
 * Builds lists of the tag strings of UserMeta constants, in declaration order, either for all
 * constants or only the basic ones.
 */
package com.galmelix.bidm.utils;

import com.galmelix.bidm.meta.UserMeta;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * 返回所有用户元信息的标签列表
	 */
	public static List<String> getAllUserMetaTags() {
		List<String> list = new ArrayList<>();
		for (UserMeta meta : UserMeta.values())
			list.add(meta.getTag());
		return list;
	}

	/**
	 * 返回所有基础用户元信息的标签列表
	 */
	public static List<String> getBasicUserMetaTags() {
		List<String> list = new ArrayList<>();
		for (UserMeta meta : UserMeta.values()) {
			// Only constants whose getBasic() is true are kept.
			if (meta.getBasic())
				list.add(meta.getTag());
		}
		return list;
	}

}
