/*
 * Downloads an APK in a background IntentService from the URL extra into the update storage
 * directory, then launches the package installer on it. Before fetching, it compares persisted
 * per-URL sizes to skip a file that is already complete. openOutputFile either truncates the file
 * or, when the server advertises byte ranges and the saved sizes still match, reopens the
 * connection with a Range header and appends. Progress, completion and failure go to the
 * ResultReceiver from the "receiver" extra using the DownloadConstants codes, alongside a progress
 * notification. The connection field is shared state: openOutputFile may replace it, so the body
 * reads the stream only after that call, and the finally block releases whichever connection is
 * current.
 */
package cn.qualelor.cartoon.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import cn.qualelor.cartoon.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

	private static final int NOTIFICATION_ID = 0;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	private ResultReceiver receiver;

	private HttpURLConnection connection;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		String title = this.getString(this.getApplicationInfo().labelRes);
		int icon = this.getApplicationInfo().icon;
		notificationBuilder.setContentTitle(title).setSmallIcon(icon);
		String urlPath = intent.getStringExtra(DownloadConstants.EXTRA_URL);
		// The caller must supply this receiver, because every report method calls it without a
		// null check.
		this.receiver = intent.getParcelableExtra("receiver");
		RandomAccessFile raf = null;
		try {
			URL url = new URL(urlPath);
			this.connection = (HttpURLConnection) url.openConnection();
			this.configureConnection();
			connection.connect();
			int status = connection.getResponseCode();
			// Any 2xx status is accepted, so both 200 and a 206 partial response pass.
			if (status >= HttpURLConnection.HTTP_OK
					&& status < HttpURLConnection.HTTP_OK + 100) {
				File dir = UpdateStorage.getDownloadDir(this);
				// The file name is the URL's last path segment; for example ".../files/app-2.apk"
				// becomes "app-2.apk".
				String fileName = urlPath.substring(urlPath.lastIndexOf("/")  + 1,urlPath.length());
				File file = new File(dir, fileName);
				long totalSize = connection.getContentLength();
				// A file already fully downloaded is installed directly without reading the body,
				// and the completion code is sent first so the checker closes its dialog.
				if (this.isDownloadComplete(file, urlPath, totalSize)) {
					connection.disconnect();
					connection = null;
					this.notifyCancelled();
					this.installApk(file);
					return;
				}
				// This call may swap the connection field for a ranged one, so the input stream
				// must be taken after it returns.
				raf = this.openOutputFile(file, url, urlPath);
				long progress = 0;
				// After a truncating open the file exists with length 0; after a resume its length
				// is the offset, so the counter continues from the bytes already on disk.
				if (file.exists()) {
					progress = (int) file.length();
				}
				InputStream is = connection.getInputStream();
				byte[] buffer = new byte[8 * 1024];
				int count = 0;
				long now = 0, last = System.currentTimeMillis();
				while ((count = is.read(buffer)) != -1) {
					raf.write(buffer, 0, count);
					progress = progress + count;
					// The byte count is persisted after every chunk so that a later run can
					// compare it with the file length and resume.
					DownloadSizeStore.saveFileSize(this, urlPath, progress);
					now = System.currentTimeMillis();
					// Reports are throttled to roughly one every 300 ms. The percentage uses the
					// full length from the first response; for example, 3,000,000 of 6,000,000
					// bytes gives 50.
					if ((now - last) > 300) {
						last = now;
						int percent = (int) (progress * 100L / (long)totalSize);
						this.updateNotification(percent);
						this.sendProgress(percent);
					}
				}
				// Successful completion is signalled with the cancelled code, which makes the
				// checker close its progress dialog and clear its flag.
				this.notifyCancelled();
				this.installApk(file);
				notificationManager.cancel(NOTIFICATION_ID);
			} else {
				connection.disconnect();
				// The non-2xx status becomes an IOException subclass, so it takes the same failure
				// path as network errors below.
				throw new HttpStatusException(status, connection.getResponseMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.notifyFailed();
			notificationManager.cancel(NOTIFICATION_ID);
		} finally {
			if (connection != null) {
				this.connection.disconnect();
				connection = null;
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void notifyCancelled() {
		receiver.send(DownloadConstants.MSG_CANCELLED, null);
	}

	private void notifyFailed() {
		receiver.send(DownloadConstants.MSG_FAILED, null);
	}

	private void sendProgress(int progress) {
		Bundle bundle = new Bundle();
		bundle.putInt(DownloadConstants.EXTRA_PROGRESS, progress);
		receiver.send(DownloadConstants.MSG_PROGRESS, bundle);
	}

	/**
	 * Returns true only when all of these agree: the saved byte count, the file length, the saved
	 * total, and the server's current length, and that count is nonzero. For example, 5,000,000 in
	 * each place is complete, while a file of 4,000,000 is not.
	 */
	private boolean isDownloadComplete(File file, String url, long totalSize) {
		long progress = DownloadSizeStore.getSavedFileSize(this, url);
		long curFileSize = file.length();
		long oldTotalSize =  DownloadSizeStore.getSavedTotalSize(this, url);
		return progress == curFileSize && oldTotalSize == progress && progress != 0 && progress == totalSize;
	}

	private RandomAccessFile openOutputFile(File file, URL url, String urlPath) throws IOException {
		String acceptRange = connection.getHeaderField("Accept-Ranges");
		RandomAccessFile raf = null;
		// Without "Accept-Ranges: bytes" no resume is possible, so the partial file is deleted and
		// rewritten from the start.
		if (TextUtils.isEmpty(acceptRange) || !acceptRange.startsWith("bytes")) {
			file.delete();
			raf = new RandomAccessFile(file, "rw");
		} else {
			long progress = DownloadSizeStore.getSavedFileSize(this, urlPath);
			long curFileSize = file.length();
			long oldTotalSize = DownloadSizeStore.getSavedTotalSize(this, urlPath);
			long totalSize = connection.getContentLength();
			// The total is only stored on this branch, so a completed-file check can succeed only
			// for servers that accept byte ranges.
			DownloadSizeStore.saveTotalSize(this, urlPath, totalSize);
			// The download restarts if the file changed size on the server, if the file on disk
			// disagrees with the saved count, or if the saved count exceeds the total.
			if (oldTotalSize != totalSize || progress != curFileSize
					|| progress > totalSize) {
				file.delete();
				raf = new RandomAccessFile(file, "rw");
			} else {
				// resume the partial download from where the file ends
				connection.disconnect();
				connection = (HttpURLConnection) url.openConnection();
				// The ranged request starts at the current file length, so the response bytes
				// continue exactly where the file ends.
				connection.setRequestProperty("RANGE",
						"bytes=" + curFileSize + "-" + totalSize);
				this.configureConnection();
				connection.connect();
				int status = connection.getResponseCode();
				if (status < HttpURLConnection.HTTP_OK
						|| status >= HttpURLConnection.HTTP_OK + 100) {
					throw new HttpStatusException(status, connection.getResponseMessage());
				}
				raf = new RandomAccessFile(file, "rw");
				// The write position is moved to the end so the appended bytes follow the existing
				// content instead of overwriting it.
				raf.seek(curFileSize);
			}
		}
		return raf;
	}

	/**
	 * This must run before connect() on each new connection, because request properties cannot be
	 * set after connecting.
	 */
	private void configureConnection() throws IOException {
		connection.setRequestProperty("Content-Type",
				"text/html; charset=" + "UTF-8");
		connection.setRequestMethod("GET");
		// Identity encoding keeps the Content-Length equal to the bytes actually read, which the
		// size checks and percentages rely on.
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setConnectTimeout(10000);
	}

	/**
	 * The bar runs from 0 to 100, so the percent is passed unchanged.
	 */
	private void updateNotification(int percent) {
		notificationBuilder.setContentText(getString(R.string.update_download_progress, percent))
				.setProgress(100, percent, false);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The chmod makes the file world-readable for the installer. Its process is not waited
            // on, and a start failure is ignored.
            String[] args = {"chmod", "644", file.toString()};
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            processBuilder.start();
        } catch (IOException e) {
        }
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

}
