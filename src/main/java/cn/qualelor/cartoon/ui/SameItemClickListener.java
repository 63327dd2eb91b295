/*
 * Reopens the details screen for the tapped book among the readers-also-read books; the grid
 * position indexes sameBooks.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import cn.qualelor.cartoon.widget.GridImageTxtView;

/**
 * 旧漫画详情页"看了这本的人还看"格子: 换成那本书的详情
 */
class SameItemClickListener implements GridImageTxtView.OnItemClickListener {

	private final BookDetailsActivity activity;

	SameItemClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		activity.restartActivity(activity.sameBooks.get(position).getBookid());
	}
}
