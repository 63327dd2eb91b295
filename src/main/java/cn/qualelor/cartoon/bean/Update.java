/*
 * Read-only version update record with an int version code, string name, size and log, and a url.
 * Unlike most beans here it does not implement Serializable.
 */
package cn.qualelor.cartoon.bean;

/**
 * 版本更新信息
 */
public class Update {

	/**
	 * Unlike package_size, which is a String, version_code is an int and compares numerically.
	 */
	private int version_code;
	private String version_name;
	private String package_size;
	private String update_log;
	private String url;

	public int getVersion_code() {
		return version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public String getPackage_size() {
		return package_size;
	}

	public String getUpdate_log() {
		return update_log;
	}

	public String getUrl() {
		return url;
	}
}
