/*
 * Builds a request signature from the parameters, an optional method name and the APP_KEY
 * constant, then hashes the joined string with CryptoUtils2.hash.
 */
package cn.qualelor.cartoon.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * 接口请求签名：参数按名称排序拼成 k=v&k=v，加上接口方法名和应用密钥后取MD5
 */
public class QuickAsy {

	private static final String APP_KEY = "YOUR_APP_KEY";

	public static String getSign(Map<String, ?> params) {
		return getSign(params, null);
	}

	/**
	 * method 为签名用的接口方法名，可为空；参数中已有的 sign 不参与签名
	 */
	public static String getSign(Map<String, ?> params, String method) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap copy orders keys by natural string order, so {b=2, a=1, sign=x} with method
		// "get" gives "a=1&b=2&method=get&key=" followed by APP_KEY. A null map or a null key
		// throws.
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
			if ("sign".equals(e.getKey())) {
				continue;
			}
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		if (method != null) {
			sb.append("method=").append(method).append('&');
		}
		sb.append("key=").append(APP_KEY);
		return CryptoUtils2.hash(sb.toString());
	}
}
