/*
 * Pairs a Bitmap with a caller-supplied long timestamp; both fields can be replaced after
 * construction.
 */
package cn.qualelor.cartoon.api2;

import android.graphics.Bitmap;

public class TimedBitmap {
	private Bitmap bitmap;
	private long timestamp;
	public TimedBitmap(Bitmap bitmap, long timestamp) {
		super();
		this.bitmap = bitmap;
		this.timestamp = timestamp;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
