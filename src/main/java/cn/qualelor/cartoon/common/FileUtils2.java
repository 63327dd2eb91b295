/*
 * Returns the app's external cache directory, or the internal cache directory when the external
 * one comes back null.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;

import java.io.File;

/**
 * 文件目录工具
 */
public class FileUtils2 {

	/**
	 * 应用的外部缓存目录，外部存储不可用时为内部缓存目录
	 */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}
}
