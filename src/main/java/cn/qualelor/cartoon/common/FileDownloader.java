package cn.qualelor.cartoon.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到指定目录，每写入一段数据回调一次，回调返回 true 时中止下载
 */
public class FileDownloader {

	public interface WriteListener {
		/**
		 * @param buf 本次读到的数据
		 * @param len buf 中有效的字节数
		 * @param writeLen 本次写入的字节数
		 * @param total 文件总大小，未知时为 -1
		 * @return true 中止下载
		 */
		boolean onWrite(byte[] buf, int len, int writeLen, int total);
	}

	/**
	 * @param startPos 从文件的这个位置续传，0 为重新下载
	 * @return 完整下载成功时为 true；出错或被中止时为 false
	 */
	public boolean download(String url, String dir, String fileName, int startPos,
			WriteListener listener) {
		HttpURLConnection connection = null;
		RandomAccessFile out = null;
		InputStream in = null;
		try {
			File folder = new File(dir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, fileName);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (startPos > 0) {
				connection.setRequestProperty("RANGE", "bytes=" + startPos + "-");
			}
			int status = connection.getResponseCode();
			if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
				return false;
			}
			int length = connection.getContentLength();
			int total = length < 0 ? -1
					: (status == HttpURLConnection.HTTP_PARTIAL ? length + startPos : length);
			out = new RandomAccessFile(file, "rw");
			if (startPos > 0 && status == HttpURLConnection.HTTP_PARTIAL) {
				out.seek(startPos);
			} else {
				out.setLength(0);
			}
			in = connection.getInputStream();
			byte[] buf = new byte[8 * 1024];
			int count;
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				if (listener != null && listener.onWrite(buf, count, count, total)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
