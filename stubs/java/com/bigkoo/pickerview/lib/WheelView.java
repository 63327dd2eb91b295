// Stand-in for Android-PickerView's WheelView (com.bigkoo.pickerview), which no registry serves:
// a vertical wheel that shows the adapter's items around the chosen one. Dragging moves the
// choice item by item; on release the listener gets the new index.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 7;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private WheelAdapter adapter;
	private OnItemSelectedListener listener;
	private boolean cyclic = true;
	private int currentItem;
	private int itemHeight;
	private float offset;
	private float lastY;
	private int downItem;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFD5D5D5);
		setTextSize(16);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		itemHeight = (int) (textPaint.getTextSize() * 2);
		requestLayout();
		invalidate();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setCurrentItem(int index) {
		int count = itemCount();
		currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		offset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int itemCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	// The index shown at distance `step` from the current item, or -1 where there is none.
	private int indexAt(int step) {
		int count = itemCount();
		int index = currentItem + step;
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	/**
	 * Items are drawn flat and evenly spaced in this stub, whereas Android-PickerView's WheelView
	 * draws them on a curved, cylinder-like face.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2;
		int half = getHeight() / itemHeight / 2 + 1;
		for (int step = -half; step <= half; step++) {
			int index = indexAt(step);
			if (index < 0) {
				continue;
			}
			Object item = adapter.getItem(index);
			float y = centerY + step * itemHeight - offset;
			textPaint.setColor(step == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(item == null ? "" : item.toString(), getWidth() / 2f, y + baseline, textPaint);
		}
	}

	/**
	 * Dragging here only steps the choice while the finger moves, and release snaps straight to
	 * the chosen item. Android-PickerView's WheelView also keeps scrolling with a fling after
	 * release, animates the settle, and scrolls to an item that is tapped; this stub does none of
	 * these.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			downItem = currentItem;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			offset += lastY - event.getY();
			lastY = event.getY();
			while (offset > itemHeight / 2f && indexAt(1) >= 0) {
				currentItem = indexAt(1);
				offset -= itemHeight;
			}
			while (offset < -itemHeight / 2f && indexAt(-1) >= 0) {
				currentItem = indexAt(-1);
				offset += itemHeight;
			}
			// At either end of a non-cyclic wheel the items do not move further.
			offset = Math.max(indexAt(-1) < 0 ? 0 : -itemHeight, Math.min(offset, indexAt(1) < 0 ? 0 : itemHeight));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (currentItem != downItem && listener != null) {
				listener.onItemSelected(currentItem);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
