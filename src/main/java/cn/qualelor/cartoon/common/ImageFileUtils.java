/*
 * Creates an empty, uniquely named jpg for a camera app to write into, under the app's pictures
 * directory or, when that is unavailable, under internal file storage.
 */
package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照图片文件
 */
public class ImageFileUtils {

	/**
	 * 在应用的图片目录下新建一个空的 jpg 文件，供相机写入
	 */
	public static File createImageFile(Activity activity) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (storageDir == null) {
			storageDir = activity.getFilesDir();
		}
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		// createTempFile inserts a generated number between prefix and suffix, so two calls in the
		// same second still get distinct files named like JPEG_<time>_<number>.jpg.
		return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
	}
}
