/*
 * On the keyboard's send action or an Enter key press, submits the weiman comment screen's comment
 * and consumes the event; other actions pass on.
 */
package cn.qualelor.cartoon.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** The keyboard's send key in the comment input sends the comment. */
class CommentEditorActionListener implements TextView.OnEditorActionListener {

	private final WeiManCommentDetailsActivity activity;

	CommentEditorActionListener(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Enter's down press counts, so the up press after it does not send twice; event is
		// null when the action did not come from a key.
		if (actionId == EditorInfo.IME_ACTION_SEND
				|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			activity.submitComment();
			return true;
		}
		return false;
	}
}
