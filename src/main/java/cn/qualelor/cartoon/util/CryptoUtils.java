/*
 * Hands each encrypt or decrypt call to a new EncryptMD5CustomAES, passing the text and key
 * through unchanged.
 */
package cn.qualelor.cartoon.util;

import cn.qualelor.cartoon.common.EncryptMD5CustomAES;

/**
 * 购买凭证等数据的加解密，做法同 EncryptMD5CustomAES
 */
public class CryptoUtils {

	public String encrypt(String text, String key) {
		return new EncryptMD5CustomAES().encode(text, key);
	}

	public String decrypt(String text, String key) {
		return new EncryptMD5CustomAES().decode(text, key);
	}
}
