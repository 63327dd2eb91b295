/*
 * Holds one image server's outer and CDN addresses, and only these two can be read back. src_id
 * and hasOut are set but have no getter here.
 */
package cn.qualelor.cartoon.api2;

/**
 * 图片服务器：src_id 对应的外网地址和CDN地址
 */
public class ServerItem {

	private String out;
	private String cdn;
	private int src_id;
	private boolean hasOut;

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public void setSrc_id(int src_id) {
		this.src_id = src_id;
	}

	public void setHasOut(boolean hasOut) {
		this.hasOut = hasOut;
	}
}
