/*
 * Counts down in one-second steps. start, or a restore in onCreate, disables the button and posts
 * a Runnable each second that shows the remaining seconds plus textAfter; at the end it resets to
 * textBefore and re-enables. onDestroy stops the ticking and passes the remaining milliseconds to
 * the listener, so a later onCreate can resume.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码按钮：点击发送成功后倒计时，倒计时期间不可点击；
 * 界面销毁时把剩余时间交给监听保存，再次打开时可接着倒计时
 */
public class TimeButton extends Button {

	public interface OnTimeButtonListener {
		void onStart(long currentTick);

		void onDestroy(long remainingTick);
	}

	private static final long TICK = 1000L;

	private String textBefore = "";
	private String textAfter = "";
	private long length = 60 * 1000L;
	private long remaining;
	private OnTimeButtonListener listener;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			remaining -= TICK;
			if (remaining > 0) {
				showCounting();
				postDelayed(this, TICK);
			} else {
				initializeTimer();
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		return this;
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	public TimeButton setLenght(long length) {
		this.length = length;
		return this;
	}

	public void setOnTimeButtonListener(OnTimeButtonListener listener) {
		this.listener = listener;
	}

	/**
	 * startTime 为上次保存的时刻，remainTime 为当时剩余的毫秒；还没走完就接着倒计时
	 */
	public void onCreate(Bundle savedInstanceState, long startTime, long remainTime) {
		// Subtracts the time elapsed since the save: 40000 ms left, saved 15 s ago, resumes with
		// 25000 ms.
		long left = remainTime - (System.currentTimeMillis() - startTime);
		// A zero start time, an expired count, or more than the current length resets the button
		// instead.
		if (startTime > 0 && left > 0 && left <= length) {
			countDown(left);
		} else {
			initializeTimer();
		}
	}

	/** 开始倒计时 */
	public void start() {
		countDown(length);
		if (listener != null) {
			listener.onStart(length);
		}
	}

	/** 停止倒计时，恢复为可点击的初始文字 */
	public void initializeTimer() {
		removeCallbacks(ticker);
		remaining = 0;
		setText(textBefore);
		setEnabled(true);
	}

	/** 界面销毁：停止计时并把剩余时间交给监听 */
	public void onDestroy() {
		removeCallbacks(ticker);
		if (listener != null) {
			listener.onDestroy(remaining);
		}
	}

	private void countDown(long time) {
		// Clearing pending ticks first keeps a restart from running two loops at once.
		removeCallbacks(ticker);
		remaining = time;
		setEnabled(false);
		showCounting();
		postDelayed(ticker, TICK);
	}

	private void showCounting() {
		// Rounds up to whole seconds: 59001 ms shows 60, and 1000 ms shows 1.
		setText((remaining + TICK - 1) / TICK + textAfter);
	}
}
