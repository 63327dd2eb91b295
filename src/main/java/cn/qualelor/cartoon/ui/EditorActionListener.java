/*
 * On the keyboard's send action or an Enter down press, submits the old book details page's
 * comment and consumes the event.
 */
package cn.qualelor.cartoon.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
		// Matching only ACTION_DOWN keeps the Enter up that follows from submitting again; other
		// actions return false and pass on.
		if (actionId == EditorInfo.IME_ACTION_SEND
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN)) {
			activity.submitComment();
			return true;
		}
		return false;
	}
}
