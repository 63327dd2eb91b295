/*
 * A SwipeRefreshLayout that gives up a gesture once it turns mostly sideways beyond the touch
 * slop, leaving it to children such as horizontal lists. Other gestures reach the parent's
 * interception.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 内含横向滑动控件(轮播图、横向列表)的下拉刷新布局: 横向拖动交给子控件, 只有竖向拖动才触发下拉刷新。
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean horizontalDrag;

	public VpSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				// Each gesture starts undecided; the flag also resets on up and cancel.
				horizontalDrag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (horizontalDrag) {
					return false;
				}
				float dx = Math.abs(ev.getX() - startX);
				float dy = Math.abs(ev.getY() - startY);
				// With a slop of 16, dx 30 and dy 5 mark the drag as sideways; dx 10 is under the
				// slop and goes on to the parent.
				if (dx > touchSlop && dx > dy) {
					horizontalDrag = true;
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				horizontalDrag = false;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
