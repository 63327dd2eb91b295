/*
 * Leaves horizontal drags to children. Once a move passes the touch slop mostly sideways, it stops
 * intercepting; otherwise it defers to SwipeRefreshLayout's own interception.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 只响应竖直方向下拉的 SwipeRefreshLayout: 横向滑动交给子视图(如横向列表、轮播图)。
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean horizontal;

	public VerticalSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			horizontal = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Stays horizontal until the next down event, so later vertical drift cannot start a
			// refresh.
			if (horizontal) {
				return false;
			}
			float dx = Math.abs(ev.getX() - startX);
			float dy = Math.abs(ev.getY() - startY);
			// Needs more than the slop sideways and more sideways than vertical travel; with a
			// slop of 16, dx 20 and dy 10 qualify.
			if (dx > touchSlop && dx > dy) {
				horizontal = true;
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			horizontal = false;
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
