/*
 * Converts a property map to an object of a given class through one shared Jackson mapper that
 * skips keys the class lacks.
 */
package com.galmelix.bidm.utils;

import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 类型转换工具
 */
public class TypeConvertor {

	// 类中没有的属性被忽略
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * 将属性名到值的 map 转换为指定类的对象，枚举按常量名转换
	 */
	public static Object map2Obj(Map<String, Object> map, Class<?> clazz) {
		// A value Jackson can't convert, such as an unknown enum name, throws
		// IllegalArgumentException.
		return MAPPER.convertValue(map, clazz);
	}
}
