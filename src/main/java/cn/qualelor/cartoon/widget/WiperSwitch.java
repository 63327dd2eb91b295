/*
 * A toggle drawn on a canvas. A click flips the state through setChecked, which redraws and
 * notifies the listener only on a real change. The track is a rounded rectangle, and the white
 * knob sits at the left end when off and the right end when on.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关：点击切换开/关，状态改变时通知 OnChangedListener
 */
public class WiperSwitch extends View implements View.OnClickListener {

	private boolean checked;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public WiperSwitch(Context context) {
		this(context, null);
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public boolean getChecked() {
		return checked;
	}

	/**
	 * 改变状态时通知监听者
	 */
	public void setChecked(boolean checked) {
		// Setting the current value again does nothing, not even a callback.
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
			if (listener != null) {
				listener.OnChanged(this, checked);
			}
		}
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		setChecked(!checked);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Defaults to 50 by 28 dp; resolveSize lets an exact or smaller parent limit win.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		rect.set(0, 0, w, h);
		paint.setColor(checked ? Color.parseColor("#FFD800") : Color.parseColor("#DDDDDD"));
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// A radius two pixels under half the height leaves a rim of track around the knob; a
		// height of 56 gives radius 26.
		float r = h / 2 - 2;
		canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, r, paint);
	}

	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}
}
