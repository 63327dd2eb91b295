// Stand-in for the danmaku view of the danmaku library the app was built with, which no registry
// serves: a transparent layer on which added danmaku fly from the right edge to the left on the
// freest line, and which can hand out a bitmap of what it shows at the moment.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Each danmaku here moves at a fixed 80 dp per second in fixed 16 sp text and enters as soon as it
 * is added, with no draw handler or timeline. DanmakuFlameMaster instead schedules each item by
 * its own time after prepare().
 */
public class DanmakuView extends View {
	private static final float SPEED_DP_PER_SECOND = 80;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Flying> flying = new ArrayList<Flying>();
	private final float density;
	private boolean started;
	private boolean paused;
	private long lastFrame;

	private static class Flying {
		final BaseDanmaku danmaku;
		final int line;
		float x;
		final float width;

		Flying(BaseDanmaku danmaku, int line, float x, float width) {
			this.danmaku = danmaku;
			this.line = line;
			this.x = x;
			this.width = width;
		}
	}

	public DanmakuView(Context context) {
		this(context, null);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		paint.setShadowLayer(2, 1, 1, 0xFF000000);
	}

	public View getSelfView() {
		return this;
	}

	public void start() {
		started = true;
		paused = false;
		lastFrame = SystemClock.uptimeMillis();
		invalidate();
	}

	/**
	 * True from start() until stop(). The stub has no prepare(), whereas in DanmakuFlameMaster
	 * this turns true once prepare() has finished.
	 */
	public boolean isPrepared() {
		return started;
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public void resume() {
		if (paused) {
			paused = false;
			lastFrame = SystemClock.uptimeMillis();
			invalidate();
		}
	}

	public void stop() {
		started = false;
		clear();
	}

	public void clear() {
		flying.clear();
		invalidate();
	}

	public void addDanmaku(BaseDanmaku danmaku) {
		if (danmaku == null || danmaku.text == null) {
			return;
		}
		float lineHeight = lineHeight();
		int lines = Math.max(1, (int) (getHeight() / lineHeight));
		// The line whose last danmaku ends furthest to the left gives the new one the most room.
		float[] lineEnd = new float[lines];
		for (Flying f : flying) {
			if (f.line < lines) {
				lineEnd[f.line] = Math.max(lineEnd[f.line], f.x + f.width);
			}
		}
		int best = 0;
		for (int i = 1; i < lines; i++) {
			if (lineEnd[i] < lineEnd[best]) {
				best = i;
			}
		}
		float x = Math.max(getWidth(), lineEnd[best] + 20 * density);
		flying.add(new Flying(danmaku, best, x, paint.measureText(danmaku.text)));
		invalidate();
	}

	private float lineHeight() {
		return paint.getTextSize() * 1.5f;
	}

	public Bitmap getBitmapNow() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		drawDanmakus(new Canvas(bitmap));
		return bitmap;
	}

	private void drawDanmakus(Canvas canvas) {
		float lineHeight = lineHeight();
		for (Flying f : flying) {
			paint.setColor(f.danmaku.textColor);
			canvas.drawText(f.danmaku.text, f.x, (f.line + 1) * lineHeight, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		if (started && !paused) {
			float step = SPEED_DP_PER_SECOND * density * (now - lastFrame) / 1000f;
			for (Iterator<Flying> it = flying.iterator(); it.hasNext();) {
				Flying f = it.next();
				f.x -= step;
				if (f.x + f.width < 0) {
					it.remove();
				}
			}
		}
		lastFrame = now;
		drawDanmakus(canvas);
		if (started && !paused && !flying.isEmpty()) {
			postInvalidateOnAnimation();
		}
	}
}
