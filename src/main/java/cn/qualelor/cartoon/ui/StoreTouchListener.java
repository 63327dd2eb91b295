/*
 * Toggles the old details page's collect state when the finger lifts, after the rate limiter and
 * the login check pass.
 */
package cn.qualelor.cartoon.ui;

import android.view.MotionEvent;
import android.view.View;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.collect.CollectManager;

/**
 * 旧漫画详情页的收藏键: 抬手时收藏或取消收藏 (需登录), 结果由本页的收藏回调显示
 */
class StoreTouchListener implements View.OnTouchListener {

	private final BookDetailsActivity activity;

	StoreTouchListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, including the down event, so only the lift runs the
		// toggle.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		// A call inside the limiter's interval or without login does nothing.
		if (!activity.favoriteLimiter.isReady(activity) || !activity.checkLogin()) {
			return true;
		}
		// The time is marked only after both checks pass, so a blocked tap does not restart the
		// interval.
		activity.favoriteLimiter.markNow();
		AppContext context = AppUtils.getAppContext(activity);
		int userId = context.getUserId();
		// Removes when collected, otherwise adds a new record built from the book info and user
		// id.
		if (activity.collected) {
			CollectManager.removeCollect(context, activity.bookId, userId, activity);
		} else {
			CollectBook book = new CollectBook();
			book.setBookInfo(activity.bookInfo);
			book.setUserId(userId);
			CollectManager.addCollect(activity, book, userId, activity);
		}
		return true;
	}
}
