/*
 * Copies the parameters into a TreeMap so keys come out in natural string order, e.g. {b=2, a=1}
 * becomes a=1&b=2; an empty map gives an empty string.
 */
package cn.qualelor.cartoon.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数拼成按名称排序的 k=v&k=v 串
 */
public class ParamUtils {

	public static String toParamString(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
