// Stand-in for MultiImageSelector's MIME helper (me.nereo.multi_image_selector), which no registry
// serves: tells GIF pictures apart by MIME type or by path/URL.
package me.nereo.multi_image_selector;

public class MediaMimeType {
	public static boolean isGif(String pictureType) {
		return pictureType != null && pictureType.toLowerCase().startsWith("image/gif");
	}

	public static boolean isGifPath(String path) {
		if (path == null) {
			return false;
		}
		String lower = path.toLowerCase();
		int query = lower.indexOf('?');
		return (query >= 0 ? lower.substring(0, query) : lower).endsWith(".gif");
	}
}
