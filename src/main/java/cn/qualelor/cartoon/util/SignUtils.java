/*
 * Static wrappers around QuickAsy.getSign. The one-argument forms sign the parameter map alone,
 * and the forms with a method string pass it as the second argument. The result is whatever
 * QuickAsy returns.
 */
package cn.qualelor.cartoon.util;

import cn.qualelor.cartoon.common.QuickAsy;

import java.util.Map;

/**
 * 接口请求签名，算法见 QuickAsy
 */
public class SignUtils {

	public static String sign(Map<String, ?> params) {
		return QuickAsy.getSign(params);
	}

	public static String getSign(Map<String, ?> params) {
		return QuickAsy.getSign(params);
	}

	public static String sign(Map<String, ?> params, String method) {
		return QuickAsy.getSign(params, method);
	}

	public static String signMethod(Map<String, ?> params, String method) {
		return QuickAsy.getSign(params, method);
	}

	public static String signWithMethod(Map<String, ?> params, String method) {
		return QuickAsy.getSign(params, method);
	}

	public static String signWithAction(Map<String, ?> params, String method) {
		return QuickAsy.getSign(params, method);
	}
}
