package cn.qualelor.cartoon.common;

/**
 * 本地保存数据的加解密
 */
public class CryptoUtils {

	public static String encrypt(String key, String text) {
		return new EncryptMD5CustomAES().encode(text, key);
	}

	public static String decrypt(String key, String text) {
		return new EncryptMD5CustomAES().decode(text, key);
	}
}
