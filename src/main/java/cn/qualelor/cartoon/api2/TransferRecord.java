/*
 * Mutable record of a single transfer: its name, URL, timestamp, a state code, separate download
 * and upload byte counters, and a retry count. The two completion checks are derived purely from
 * those counters.
 */
package cn.qualelor.cartoon.api2;

public class TransferRecord {
	protected String name;
	protected String url;

	protected long timestamp;

	/**
	 * Starts at 0; no state values are defined here.
	 */
	protected int state = 0;
	protected long downloadedBytes = 0;
	protected long totalBytes = 0;
	protected long uploadedBytes =0;
	
	//预告上传字节数
	protected long uploadTotal = 0;
	
	/**
	 * Starts at 0 and is changed only through setRetryCount.
	 */
	protected int retryCount;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getUploadTotal() {
		return uploadTotal;
	}

	public void setUploadTotal(long uploadTotal) {
		this.uploadTotal = uploadTotal;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUploadedBytes(long uploadedBytes) {
		this.uploadedBytes = uploadedBytes;
	}

	public long getUploadedBytes() {
		return uploadedBytes;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * A total of 0 means the size is unknown, so the download never counts as complete. A total of
	 * 100 with 100 or more bytes downloaded counts as complete.
	 */
	public boolean isDownloadComplete() {
		return totalBytes != 0 && downloadedBytes >= totalBytes;
	}

	/**
	 * Measured against uploadTotal, not totalBytes, and a zero uploadTotal never completes.
	 */
	public boolean isUploadComplete() {
		return uploadTotal != 0 && uploadedBytes >= uploadTotal;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
