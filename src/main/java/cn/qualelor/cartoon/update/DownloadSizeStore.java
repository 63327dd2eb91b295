/*
 * Keeps two longs per download url in private preferences, the bytes saved so far and the full
 * size, so that a resumed download knows where to continue.
 */
package cn.qualelor.cartoon.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录每个下载地址已下载的字节数和文件总大小，用于断点续传
 */
class DownloadSizeStore {

	private static final String PREFS_NAME = "update_download_size";
	/**
	 * Each key is a prefix plus the full url, so every url has its own pair of values.
	 */
	private static final String KEY_FILE = "file_";
	private static final String KEY_TOTAL = "total_";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	static long getSavedFileSize(Context context, String url) {
		// A url that has never been saved reads as zero for both values.
		return prefs(context).getLong(KEY_FILE + url, 0);
	}

	static long getSavedTotalSize(Context context, String url) {
		return prefs(context).getLong(KEY_TOTAL + url, 0);
	}

	static void saveFileSize(Context context, String url, long size) {
		// commit writes synchronously, so the size is stored before the method returns.
		prefs(context).edit().putLong(KEY_FILE + url, size).commit();
	}

	static void saveTotalSize(Context context, String url, long size) {
		prefs(context).edit().putLong(KEY_TOTAL + url, size).commit();
	}
}
