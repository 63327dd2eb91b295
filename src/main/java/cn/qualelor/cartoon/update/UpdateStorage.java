/*
 * Picks and creates the update download folder: the app's external Downloads folder when storage
 * is mounted, otherwise an update folder in the internal cache.
 */
package cn.qualelor.cartoon.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 安装包的下载目录：有外部存储时用应用的外部下载目录，否则用内部缓存目录
 */
class UpdateStorage {

	static File getDownloadDir(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		}
		// getExternalFilesDir can return null even when storage is mounted, which is why this
		// second check exists.
		if (dir == null) {
			dir = new File(context.getCacheDir(), "update");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
