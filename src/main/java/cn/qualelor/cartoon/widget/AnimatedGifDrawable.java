package cn.qualelor.cartoon.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/**
 * 表情动图：从流中读出 gif，按时间播放；每画一帧通知监听者刷新（放在文字里时没有 Drawable 回调）
 */
public class AnimatedGifDrawable extends Drawable {

	public interface UpdateListener {
		void update();
	}

	private Movie movie;
	private long startTime;
	private final UpdateListener listener;

	public AnimatedGifDrawable(InputStream in, UpdateListener listener) {
		this.listener = listener;
		try {
			movie = Movie.decodeStream(in);
		} finally {
			try {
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
		if (startTime == 0) {
			startTime = now;
		}
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		movie.draw(canvas, getBounds().left, getBounds().top);
		if (duration > 0 && listener != null) {
			listener.update();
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
		return PixelFormat.TRANSLUCENT;
	}
}
