/*
 * Carries one app release record that is filled through setters and read through getters whose
 * names differ from the fields they return, so the id doubles as the version number and
 * packageName as the file name.
 */
package cn.qualelor.cartoon.api2;

/**
 * 应用版本信息：id 为版本号，安装包以包名为文件名保存。
 */
public class AppVersionInfo {

	private int id;
	private String versionName;
	private String url;
	private long time;
	private String packageName;
	private int packageSize;
	private String updateLog;

	/**
	 * Returns id, which setId is the only way to set.
	 */
	public int getVersion() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFileName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getFileSize() {
		return packageSize;
	}

	public void setPackageSize(int packageSize) {
		this.packageSize = packageSize;
	}

	public String getUpdateLog() {
		return updateLog;
	}
}
