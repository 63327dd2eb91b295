/*
 * Splits a payment return string on semicolons and keeps the values of resultStatus and result.
 * The constructor does all the parsing, and the getters read back the two kept values.
 */
package cn.qualelor.cartoon.bean;

import android.text.TextUtils;

/**
 * 支付宝支付结果: 解析 resultStatus={..};memo={..};result={..} 格式的返回串。
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// A null or empty string leaves both fields null.
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// Parts for any other key, such as memo, match neither branch and are dropped.
		for (String part : rawResult.split(";")) {
			// resultStatus must be tested first: it also starts with result, so the else branch
			// would otherwise capture it.
			if (part.startsWith("resultStatus")) {
				resultStatus = valueOf(part, "resultStatus");
			} else if (part.startsWith("result")) {
				result = valueOf(part, "result");
			}
		}
	}

	private static String valueOf(String content, String key) {
		String prefix = key + "={";
		// Keeps the text between the key's opening brace and the last closing brace of the part;
		// for example, resultStatus={42} gives 42.
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
