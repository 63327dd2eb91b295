package cn.qualelor.cartoon.common;

/**
 * 密码等提交给服务器的字段的加密，服务器用同一密钥解密
 */
public class CryptoUtils2 {

	private static final String KEY = "PWD_KEY_PLACEHOLDER";

	public static String encrypt(String text) {
		return new EncryptMD5CustomAES().encode(text, KEY);
	}

	/**
	 * 与encrypt相同，注册和登录提交的密码须一致
	 */
	public static String encode(String text) {
		return encrypt(text);
	}

	public static String decrypt(String text) {
		return new EncryptMD5CustomAES().decode(text, KEY);
	}

	/**
	 * MD5摘要（十六进制）
	 */
	public static String hash(String text) {
		try {
			return EncryptMD5CustomAES.toHex(EncryptMD5CustomAES.md5(text.getBytes(EncryptMD5CustomAES.UTF8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
