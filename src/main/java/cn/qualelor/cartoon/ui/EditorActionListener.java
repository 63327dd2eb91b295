package cn.qualelor.cartoon.ui;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * 旧漫画详情页的评论输入框: 键盘上的发送键发表评论
 */
class EditorActionListener implements TextView.OnEditorActionListener {

	private final BookDetailsActivity activity;

	EditorActionListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		activity.submitComment();
		return true;
	}
}
