package cn.qualelor.cartoon.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值缓存(存在 SharedPreferences "cache_manager"), 可带有效秒数。
 */
public class CacheManager {

	private static CacheManager instance;
	private final SharedPreferences prefs;

	private CacheManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	/** 没有或过期时为 null */
	public String getString(String key) {
		long expire = prefs.getLong(key + ".expire", 0);
		if (expire > 0 && expire < System.currentTimeMillis()) {
			prefs.edit().remove(key).remove(key + ".expire").apply();
			return null;
		}
		return prefs.getString(key, null);
	}

	public String get(String key) {
		return getString(key);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).remove(key + ".expire").apply();
	}

	public void put(String key, String value) {
		putString(key, value);
	}

	/** seconds 秒后过期 */
	public void putString(String key, String value, int seconds) {
		prefs.edit().putString(key, value).putLong(key + ".expire", System.currentTimeMillis() + seconds * 1000L)
				.apply();
	}
}
