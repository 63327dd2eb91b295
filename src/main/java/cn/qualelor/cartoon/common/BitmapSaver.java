package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片文件: 保存/压缩保存、读取尺寸、按文件头判断格式、临时目录。
 */
public class BitmapSaver {

	public static final String UNKNOWN_FORMAT = "未能识别的图片";

	/** 按文件头判断格式: jpg/png/gif/webp/bmp, 都不是时为 "未能识别的图片" */
	public static String getImageFormat(String path) {
		byte[] head = new byte[12];
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			if (in.read(head) < 4) {
				return UNKNOWN_FORMAT;
			}
		} catch (IOException e) {
			return UNKNOWN_FORMAT;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
			return "jpg";
		}
		if ((head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return "png";
		}
		if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
			return "gif";
		}
		if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F' && head[8] == 'W'
				&& head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
			return "webp";
		}
		if (head[0] == 'B' && head[1] == 'M') {
			return "bmp";
		}
		return UNKNOWN_FORMAT;
	}

	public static String getImageType(String path) {
		return getImageFormat(path);
	}

	/** 文件名的扩展名(小写, 不带点) */
	public static String getFileSuffix(String path) {
		return FileUtils.getExtension(path).toLowerCase();
	}

	public static String getImageSuffix(String path) {
		return getFileSuffix(path);
	}

	/** 只读图片尺寸 */
	public static BitmapFactory.Options readBounds(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	public static BitmapFactory.Options getImageBounds(String path) {
		return readBounds(path);
	}

	public static BitmapFactory.Options decodeBounds(String path) {
		return readBounds(path);
	}

	public static BitmapFactory.Options getBitmapOptions(String path) {
		return readBounds(path);
	}

	public static Bitmap readBitmap(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(context.getResources(), resId, opts);
	}

	/** 应用缓存目录下的子目录(以 / 结尾), 不存在时创建 */
	public static String getDirPath(Context context, String name) {
		File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
				: context.getCacheDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String createTempDir(Context context, String name) {
		return getDirPath(context, name);
	}

	public static String createUploadDir(Context context, String name) {
		return getDirPath(context, name);
	}

	public static String createImageDir(Context context, String name) {
		return getDirPath(context, name);
	}

	/** 存成 JPEG, 返回文件路径 */
	public static String saveBitmap(String dir, String name, Bitmap bitmap) throws IOException {
		File file = new File(dir, name);
		writeJpeg(file, bitmap, 90);
		return file.getAbsolutePath();
	}

	/** 存到指定路径(JPEG), 返回路径 */
	public static String saveBitmap(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		writeJpeg(file, bitmap, 90);
		return file.getAbsolutePath();
	}

	/** 存到指定路径, quality 为 JPEG 质量 */
	public static File saveBitmap(Context context, String path, Bitmap bitmap, int quality) throws IOException {
		File file = new File(path);
		writeJpeg(file, bitmap, quality);
		return file;
	}

	private static void writeJpeg(File file, Bitmap bitmap, int quality) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	/** 压到不超过 maxKb 千字节的 JPEG 后保存, 返回路径 */
	public static String saveCompressed(String dir, String name, Bitmap bitmap, int maxKb) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 95;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		while (bos.size() / 1024 > maxKb && quality > 10) {
			bos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		File file = new File(dir, name);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bos.writeTo(out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	public static String saveCompressedBitmap(String dir, String name, Bitmap bitmap, int maxKb) throws IOException {
		return saveCompressed(dir, name, bitmap, maxKb);
	}

	public static String compressAndSave(String dir, String name, Bitmap bitmap, int maxKb) throws IOException {
		return saveCompressed(dir, name, bitmap, maxKb);
	}

	public static void deleteFile(File file) throws IOException {
		FileUtils.deleteFile(file);
	}

	/** file:// 地址的文件路径, 其他地址返回 null */
	public static String getPath(Uri uri) {
		return uri != null && "file".equals(uri.getScheme()) ? uri.getPath() : null;
	}

	/** 从媒体库查 content:// 地址对应的文件路径 */
	public static String queryPath(Activity activity, Uri uri) {
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (RuntimeException e) {
			// 查不到时返回 null
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
