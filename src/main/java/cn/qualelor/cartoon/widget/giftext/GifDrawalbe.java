/*
 * Draws a face gif as an animated Drawable. The public constructor resolves a code to a file name
 * and loads it from one of two asset folders, chosen by whether the code has a big-face name; the
 * protected constructor decodes a stream it is given. Either way, a failed decode leaves movie
 * null, so the drawable draws nothing and reports zero size, which callers use to skip it. draw
 * picks the frame from the uptime clock and invalidates itself to keep animating.
 */
package cn.qualelor.cartoon.widget.giftext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import cn.qualelor.cartoon.common.FaceNameResolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * 表情动图：按表情名从 assets 的 face 目录读出 gif，绘制时按时间播放
 */
public class GifDrawalbe extends Drawable {

	private Movie movie;
	private long startTime;

	public GifDrawalbe(Context context, String key) {
		String faceName = FaceNameResolver.getFaceName(key);
		// Codes with a big-face name load from face/chongniang/ and all others from face/chongzi/.
		String folder = FaceNameResolver.getBigFaceName(key) != null ? "face/chongniang/" : "face/chongzi/";
		InputStream in = null;
		try {
			in = context.getAssets().open(folder + faceName);
			movie = Movie.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (movie != null) {
			// Bounds start at the gif's own size, and callers may set other bounds later.
			setBounds(0, 0, movie.width(), movie.height());
		}
	}

	/** 从流中读出 gif（读完关闭流） */
	protected GifDrawalbe(InputStream in) {
		try {
			movie = Movie.decodeStream(in);
		} finally {
			try {
				// The stream is closed even when decoding throws.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (movie != null) {
			setBounds(0, 0, movie.width(), movie.height());
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// The clock starts at the first draw, so playback begins from the first frame when the gif
		// first appears, not when it is created.
		if (startTime == 0) {
			startTime = now;
		}
		int duration = movie.duration();
		// Elapsed time wraps around the duration: with a duration of 800ms and 1900ms elapsed, the
		// frame at 300ms is shown. A zero duration always shows time 0.
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		// The movie draws at its own pixel size from the top-left corner of the bounds; the
		// bounds' width and height do not scale it.
		movie.draw(canvas, getBounds().left, getBounds().top);
		if (duration > 0) {
			// Only an animated gif asks its callback to redraw again; a still one draws once per
			// outside request.
			invalidateSelf();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return movie != null ? movie.width() : 0;
	}

	@Override
	public int getIntrinsicHeight() {
		return movie != null ? movie.height() : 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		// Reported as translucent so the image is never treated as covering what lies beneath it.
		return PixelFormat.TRANSLUCENT;
	}
}
