/*
 * Reports every scroll change and each scroll at the bottom, and detects when scrolling stops
 * after the finger lifts. Stop detection polls getScrollY every 5 ms through a Handler until two
 * reads match, then calls scrollStop with that offset.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 对于滚动视图(ScroLLview)的滑动监听。<br>
 * <br>
 * 该控件监听滚动视图滑动停止事件(有效时间5毫秒)、<br>
 * 滚动视图滑动到底部事件(有效)<br>
 */

public class ScrollViewSlide extends ScrollView {
	private ScrollViewSlideListener scrollSlideListener;
	private ScrollChangeListener scrollChangeListener;
	// 中间变量
	private int lastY = 0;

	// 主要作为发送消息的时候标记消息用
	private int touchEventId = -9983761;

	/**
	 * Uses the Looper of the thread that created the view, so polling runs on that thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == touchEventId) {
				testStop();
			}

		}
	};

	public interface ScrollViewSlideListener {
		/** 停止滚动 */
		public void scrollStop(int scrollY);

		/** 滚动到底部 */
		public void scrollBottom();
	}

	public interface ScrollChangeListener {
		/**
		 * 每次滚动都会调用，参数同 {@link ScrollView#onScrollChanged}
		 */
		public void onScrollChange(int x, int y, int oldX, int oldY);
	}

	public ScrollViewSlide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollViewSlide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewSlide(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);

		if (scrollSlideListener != null) {
			// Fires on every scroll change while the viewport bottom is at or past the scroll
			// range, not just once. For example, height 800, y 1200 and range 2000 fires.
			if (getHeight() + y >= computeVerticalScrollRange()) {
				scrollSlideListener.scrollBottom();
			}
		}
		if (scrollChangeListener != null) {
			scrollChangeListener.onScrollChange(x, y, oldX, oldY);
		}

	}

	/**
	 * 触摸事件，手指抬起时开始检测滚动是否停止
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			testStop();
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * 判断是否停止滚动，未停止则5毫秒后再次检测
	 */
	private void testStop() {
		// lastY starts at 0 and keeps its value between gestures. For example, a lift at 500 posts
		// a check, a read of 540 five ms later posts another, and a second read of 540 reports a
		// stop at 540. A lift at the same Y as the last check reports a stop at once.
		if (lastY == getScrollY()) {
			handleStop();
		} else {

			Message ms = handler.obtainMessage(touchEventId);
			handler.sendMessageDelayed(ms, 5);
			lastY = getScrollY();
		}
	}

	private void handleStop() {
		if (scrollSlideListener != null) {
			scrollSlideListener.scrollStop(getScrollY());
		}
	}

	public void setOnScrollViewSlideListener(ScrollViewSlideListener l) {
		this.scrollSlideListener = l;
	}

	public void setOnScrollChangeListener(ScrollChangeListener l) {
		this.scrollChangeListener = l;
	}

}
