/*
 * Decodes an image stream with the largest power-of-two sample size that keeps both sides at least
 * the requested size, or 1 if none does; decodeSampledBitmap is an alias.
 */
package cn.qualelor.cartoon.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 按目标尺寸采样解码图片, 避免大图占用过多内存。
 */
public class BitmapDecoder {

	/**
	 * The whole stream is buffered into a byte array because it is decoded twice: once for the
	 * bounds and once for the pixels.
	 */
	public static Bitmap decodeSampled(InputStream in, int reqWidth, int reqHeight) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			byte[] data = bos.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
			int sample = 1;
			// Doubles the sample while both halved sides still reach the request: a 2000x1500
			// image asked at 400x300 stops at 4, giving 500x375.
			while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap decodeSampledBitmap(InputStream in, int reqWidth, int reqHeight) {
		return decodeSampled(in, reqWidth, reqHeight);
	}
}
