package cn.qualelor.cartoon.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件与目录操作、大小格式化。
 */
public class FileUtils {

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isStorageWritable() {
		File dir = Environment.getExternalStorageDirectory();
		return dir != null && dir.canWrite();
	}

	public static boolean hasFreeSpace(long bytes) {
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || !dir.exists()) {
			return false;
		}
		StatFs fs = new StatFs(dir.getPath());
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong() > bytes;
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean exists(String dir, String name) {
		return name != null && new File(dir, name).exists();
	}

	public static boolean fileExists(String path) {
		return exists(path);
	}

	public static boolean fileExists(String dir, String name) {
		return exists(dir, name);
	}

	public static boolean hasFile(String dir, String name) {
		return exists(dir, name);
	}

	public static boolean matchPath(String dir, String name) {
		return exists(dir, name);
	}

	/** 依次在各目录下找 name, 返回第一个存在的完整路径, 都没有时返回 null */
	public static String findFile(ArrayList<String> dirs, String name) {
		for (String dir : dirs) {
			File f = new File(dir, name);
			if (f.exists()) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	public static String findExistingFile(ArrayList<String> dirs, String name) {
		return findFile(dirs, name);
	}

	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		return dot > slash ? path.substring(dot + 1) : "";
	}

	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	public static void createDirs(String path) {
		new File(path).mkdirs();
	}

	/** 删除文件或整个目录 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteFile(c);
			}
		}
		file.delete();
	}

	public static void deleteDir(File dir) {
		deleteFile(dir);
	}

	public static void deleteDir(String dir) {
		deleteFile(new File(dir));
	}

	public static void deleteDirectory(String dir) {
		deleteFile(new File(dir));
	}

	public static boolean moveFile(String from, String to) {
		File src = new File(from);
		if (!src.exists()) {
			return false;
		}
		File dst = new File(to);
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		if (src.renameTo(dst)) {
			return true;
		}
		boolean ok = copy(src, dst);
		if (ok) {
			deleteFile(src);
		}
		return ok;
	}

	public static boolean moveDir(String from, String to) {
		return moveFile(from, to);
	}

	public static boolean move(String from, String to) {
		return moveFile(from, to);
	}

	/** 复制目录, 成功返回 0, 失败返回 -1 */
	public static int copyFolder(String from, String to) {
		File src = new File(from);
		if (!src.exists()) {
			return -1;
		}
		return copy(src, new File(to)) ? 0 : -1;
	}

	private static boolean copy(File src, File dst) {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File c : children) {
					if (!copy(c, new File(dst, c.getName()))) {
						return false;
					}
				}
			}
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public static void writeFile(byte[] data, String dir, String name) {
		new File(dir).mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public static String readFile(String dir, String name) {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(dir, name));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			close(in);
		}
	}

	public static List<String> listFiles(String dir) {
		List<String> names = new ArrayList<String>();
		String[] list = new File(dir).list();
		if (list != null) {
			for (String n : list) {
				names.add(n);
			}
		}
		return names;
	}

	public static long getFileSize(String path) {
		File f = new File(path);
		return f.exists() ? f.length() : 0;
	}

	/** 字节换算成 MB, 保留 scale 位小数 */
	public static double toMegabytes(long bytes, int scale) {
		return new java.math.BigDecimal(bytes / 1024.0 / 1024.0)
				.setScale(scale, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static double convertFileSize(long bytes, int scale) {
		return toMegabytes(bytes, scale);
	}

	public static double formatSize(long bytes, int scale) {
		return toMegabytes(bytes, scale);
	}

	/** 如 "512B", "1.5K", "2.30M", "1.20G" */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return new DecimalFormat("0.0").format(size / 1024.0) + "K";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / 1024.0 / 1024.0) + "M";
		}
		return df.format(size / 1024.0 / 1024.0 / 1024.0) + "G";
	}

	public static String formatFileSize(long size) {
		return formatSize(size);
	}
}
