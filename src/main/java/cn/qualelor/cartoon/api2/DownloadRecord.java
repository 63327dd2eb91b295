/*
 * Describes one file download: status, progress, name, URL, local path, error code and size. Plain
 * getters and setters with no checks or defaults beyond Java's.
 */
package cn.qualelor.cartoon.api2;

public class DownloadRecord {
	private int		status;
	private int		progress;
	private String	name;
	private String	url;
	private String	path;
	private int		errorCode;
	private long	size;

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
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
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}

}
