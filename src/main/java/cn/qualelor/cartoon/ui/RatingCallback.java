/*
 * Shows only the average score, with one decimal; Locale.US keeps a dot as the separator, so 4.26
 * shows as "4.3".
 */
package cn.qualelor.cartoon.ui;

import android.widget.TextView;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.request.BookScoreLoader;
import java.util.Locale;

/**
 * 旧漫画详情页: 书的评分到了就显示平均分
 */
class RatingCallback implements BookScoreLoader.BookScoreCallback {

	private final BookDetailsActivity activity;

	RatingCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(int userId, int bookId, int totalScore, int gradeNum, double averscore) {
		((TextView) activity.findViewById(R.id.star_txt)).setText(String.format(Locale.US, "%.1f", averscore));
	}
}
