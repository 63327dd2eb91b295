/*
 * Deletes the umeng_cache folder under the internal cache directory and, when it exists, under the
 * external one too.
 */
package cn.qualelor.cartoon.umeng;

import android.content.Context;

import java.io.File;

/**
 * 友盟分享的图片缓存: 清理缓存时删除。
 */
public class UmengCache {

	private static final String CACHE_DIR = "umeng_cache";

	public static void clear(Context context) {
		delete(new File(context.getCacheDir(), CACHE_DIR));
		if (context.getExternalCacheDir() != null) {
			delete(new File(context.getExternalCacheDir(), CACHE_DIR));
		}
	}

	/**
	 * Children are deleted first because a directory can only be removed when empty; a missing
	 * path lists as null, and delete then just returns false.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
