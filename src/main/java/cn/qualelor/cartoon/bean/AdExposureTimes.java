/*
 * Read-only daily limits, one int for each ad position, from the splash screen to the strip-comic
 * bottom. With no setters, the fields are filled from outside the class, and any slot left
 * unfilled stays 0.
 */
package cn.qualelor.cartoon.bean;

/**
 * 各广告位每天的最大展示次数
 */
public class AdExposureTimes {

	private int splash_screen;
	private int banner;
	private int subject;
	private int caricature_content;
	private int caricature_bottom;
	private int strip_caricature_bottom;

	public int getSplash_screen() {
		return splash_screen;
	}

	public int getBanner() {
		return banner;
	}

	public int getSubject() {
		return subject;
	}

	public int getCaricature_content() {
		return caricature_content;
	}

	public int getCaricature_bottom() {
		return caricature_bottom;
	}

	public int getStrip_caricature_bottom() {
		return strip_caricature_bottom;
	}
}
