// Part of the stand-in for the app's backend (see ApiServer): the purchase-identity encryption
// the app does with EncryptMD5CustomAES (en_secrt it sends, pay_ident and preview image paths it
// decodes). The app's screens each pass their own key; the server reads en_secrt with whichever
// of those keys opens it and answers with the same key.
package cn.qualelor.cartoon.server;

import cn.qualelor.cartoon.common.EncryptMD5CustomAES;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Secrets {

	/** The keys the app's screens pass to EncryptMD5CustomAES / CryptoUtils. */
	private static final String[] KEYS = { "AES_KEY_16_CHARS", "AES_KEY_PLACEHOLDER", "CHANGE_ME_KEY_16",
			"ENCODE_SECRET_PLACEHOLDER", "ENCRYPT_KEY_HERE", "PAY_SECRET_KEY__", "REPLACE_WITH_KEY",
			"YOUR_16_CHAR_KEY", "YOUR_AES_KEY", "YOUR_AES_KEY_16B", "YOUR_CRYPT_KEY", "YOUR_DECRYPT_KEY" };

	/** An opened secret: its JSON and the key that opened it. */
	public static final class Opened {
		public final JsonObject json;
		public final String key;

		Opened(JsonObject json, String key) {
			this.json = json;
			this.key = key;
		}
	}

	private Secrets() {
	}

	/** Opens an en_secrt (encrypted JSON); refused with code 6 when no key opens it. */
	public static Opened open(String secret) {
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		for (String key : KEYS) {
			String plain = aes.decode(secret, key);
			if (plain != null) {
				try {
					return new Opened(new JsonParser().parse(plain).getAsJsonObject(), key);
				} catch (RuntimeException notJson) {
					// a wrong key that happened to unpad: try the next
				}
			}
		}
		throw new Reply.Refusal(6, "参数错误");
	}

	/** Encrypts a value for the app with the key its request came with. */
	public static String seal(String plain, String key) {
		return new EncryptMD5CustomAES().encode(plain, key);
	}
}
