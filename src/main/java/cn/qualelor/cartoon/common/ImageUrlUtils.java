/*
 * Appends an x-oss-process image operation to a url as a query parameter; each public method
 * builds one operation string and passes it to process. The resize forms keep the aspect ratio
 * within w x h (m_lfit), the crop forms fill and crop to exactly w x h (m_fill), and the blur form
 * scales by width and then blurs.
 */
package cn.qualelor.cartoon.common;

/**
 * 给图片地址加上图片服务的缩放/裁剪/模糊参数(x-oss-process)。
 */
public class ImageUrlUtils {

	private static String process(String url, String op) {
		if (url == null) {
			return "";
		}
		// The separator depends on whether a query already exists: "pic.jpg" becomes
		// "pic.jpg?x-oss-process=image/...", while "pic.jpg?a=1" gets "&x-oss-process=image/..."
		// appended.
		return url + (url.contains("?") ? "&" : "?") + "x-oss-process=image/" + op;
	}

	/** 等比缩放到 w x h 以内 */
	public static String getResizedUrl(String url, int w, int h) {
		// Sizes below 1 are raised to 1, so w=0, h=300 yields w_1,h_300.
		return process(url, "resize,m_lfit,w_" + Math.max(w, 1) + ",h_" + Math.max(h, 1));
	}

	/** 缩放并居中裁剪成 w x h */
	public static String getCroppedUrl(String url, int w, int h) {
		return process(url, "resize,m_fill,w_" + Math.max(w, 1) + ",h_" + Math.max(h, 1));
	}

	/**
	 * The aliases from here through resizeUrl all crop; the four after them all keep the ratio.
	 */
	public static String buildThumbUrl(String url, int w, int h) {
		return getCroppedUrl(url, w, h);
	}

	public static String getThumbUrl(String url, int w, int h) {
		return getCroppedUrl(url, w, h);
	}

	public static String getSizedImageUrl(String url, int w, int h) {
		return getCroppedUrl(url, w, h);
	}

	public static String getSizedUrl(String url, int w, int h) {
		return getCroppedUrl(url, w, h);
	}

	public static String resizeUrl(String url, int w, int h) {
		return getCroppedUrl(url, w, h);
	}

	public static String buildSizedUrl(String url, int w, int h) {
		return getResizedUrl(url, w, h);
	}

	public static String clampedUrl(String url, int w, int h) {
		return getResizedUrl(url, w, h);
	}

	public static String scaledUrl(String url, int w, int h) {
		return getResizedUrl(url, w, h);
	}

	public static String getScaledUrl(String url, int w, int h) {
		return getResizedUrl(url, w, h);
	}

	/** 按宽度缩放后高斯模糊(半径 radius, 标准差 sigma) */
	public static String buildBlurUrl(String url, int w, int radius, int sigma) {
		// Only the width is clamped; radius and sigma go into the string as given.
		return process(url, "resize,w_" + Math.max(w, 1) + "/blur,r_" + radius + ",s_" + sigma);
	}
}
