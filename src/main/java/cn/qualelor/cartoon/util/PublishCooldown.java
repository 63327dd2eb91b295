/*
 * Keeps one timestamp and one interval. The can* and check* methods only compare the current time
 * with that timestamp, while markNow, its aliases and tryProceed move it forward. The timestamp
 * starts at 0, so the first check passes, and reset brings back that state. The setters work in
 * pairs that write the same field, and most checks call canProceed, showing the hint only when a
 * resource id is set.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 防止连续点击/频繁发布: 距上次记下的时间不足间隔时不放行, 并可提示。
 */
public class PublishCooldown {

	private static final String DEFAULT_HINT = "操作太频繁，请稍后再试";

	/**
	 * The default interval: marking at time t and checking at t+400 fails because 400 < 1000,
	 * while checking at t+1000 passes.
	 */
	private long intervalMillis = 1000L;
	private long lastMillis;
	private int hintResId;

	public void setIntervalMillis(long millis) {
		intervalMillis = millis;
	}

	public void setInterval(long millis) {
		intervalMillis = millis;
	}

	public void setToastResId(int resId) {
		hintResId = resId;
	}

	public void setHintRes(int resId) {
		hintResId = resId;
	}

	/** 记下当前时间, 开始新的间隔 */
	public void markNow() {
		lastMillis = System.currentTimeMillis();
	}

	public void markRequest() {
		markNow();
	}

	public void recordClick() {
		markNow();
	}

	public void recordPublish() {
		markNow();
	}

	public void reset() {
		lastMillis = 0;
	}

	private boolean ready() {
		return System.currentTimeMillis() - lastMillis >= intervalMillis;
	}

	private void hint(Context context) {
		if (context == null) {
			return;
		}
		// A resource id of 0 means no custom text, so the built-in message is shown.
		String text = hintResId != 0 ? context.getString(hintResId) : DEFAULT_HINT;
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** 间隔已过返回 true(不记时间); 未过时按需提示并返回 false。不带 showHint 的形式只在设了提示文字时提示 */
	public boolean canProceed(Context context, boolean showHint) {
		if (ready()) {
			return true;
		}
		if (showHint) {
			hint(context);
		}
		return false;
	}

	public boolean canProceed(Context context) {
		return canProceed(context, hintResId != 0);
	}

	/** hintMode 为 0 时不提示 */
	public boolean canProceed(Context context, int hintMode) {
		return canProceed(context, hintMode != 0);
	}

	public boolean canClick(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean canPublish(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean canOperate(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean isGranted(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean canDelete(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean check(Context context) {
		return canProceed(context, hintResId != 0);
	}

	public boolean checkCooldown(Context context) {
		return canProceed(context, hintResId != 0);
	}

	/**
	 * Never shows a hint, whatever the resource id.
	 */
	public boolean isReady(Context context) {
		return canProceed(context, false);
	}

	public boolean canRequest(Context context, boolean showHint) {
		return canProceed(context, showHint);
	}

	/** 间隔已过时记下时间并返回 true; 否则提示并返回 false */
	public boolean tryProceed(Context context, boolean showHint) {
		// The time is recorded only after a pass, so repeated failed attempts do not extend the
		// wait.
		if (!canProceed(context, showHint)) {
			return false;
		}
		markNow();
		return true;
	}

	public boolean tryProceed(Context context) {
		return tryProceed(context, hintResId != 0);
	}
}
