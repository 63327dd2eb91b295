/*
 * Reopens the details screen for the tapped book among the author's other works; the grid position
 * indexes otherBooks, so both must keep the same order.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import cn.qualelor.cartoon.widget.GridImageTxtView;

/**
 * 旧漫画详情页"作者的其他作品"格子: 换成那本书的详情
 */
class OtherItemClickListener implements GridImageTxtView.OnItemClickListener {

	private final BookDetailsActivity activity;

	OtherItemClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		activity.restartActivity(activity.otherBooks.get(position).getBookid());
	}
}
