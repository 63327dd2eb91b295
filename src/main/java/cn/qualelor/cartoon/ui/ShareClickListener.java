/*
 * Unchecks the share button, then opens the share dialog.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页的分享键: 打开分享面板
 */
class ShareClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	ShareClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.shareButton.setChecked(false);
		activity.showShareDialog();
	}
}
