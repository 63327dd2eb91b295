/*
 * Draws a mark bitmap onto a mutable ARGB_8888 copy of the source at one of four corners, leaving
 * the source bitmap itself unchanged.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 给图片加水印图。
 */
public class ImageWaterMarker {

	/**
	 * 在原图的副本上画水印, position: 0 左上, 1 右上, 2 右下, 3 左下; 边距为水印宽的 1/4。
	 */
	public static Bitmap addMark(Context context, Bitmap source, Bitmap mark, int position, String path) {
		if (source == null || mark == null) {
			// With either bitmap missing, the source itself is returned rather than a copy.
			return source;
		}
		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		int margin = mark.getWidth() / 4;
		int w = result.getWidth();
		int h = result.getHeight();
		// Position values outside 0-3 match neither test and draw top-left. For example, a 400x300
		// image, an 80x40 mark and position 2 give margin 20, left 300 and top 240.
		float left = position == 1 || position == 2 ? w - mark.getWidth() - margin : margin;
		float top = position == 2 || position == 3 ? h - mark.getHeight() - margin : margin;
		canvas.drawBitmap(mark, left, top, null);
		return result;
	}
}
