/*
 * A tap on the book head opens EditorCompleteImagesActivity with a one-item path list holding the
 * book's cover.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import cn.qualelor.cartoon.ui.square.EditorCompleteImagesActivity;
import java.util.ArrayList;

/**
 * 旧漫画详情页的书头: 看大封面
 */
class HeadClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	HeadClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> paths = new ArrayList<String>();
		String large = activity.bookInfo.getThumb_large();
		// Falls back to the normal thumbnail when the large one is null or empty; e.g. an empty
		// thumb_large sends getThumb() instead.
		paths.add(TextUtils.isEmpty(large) ? activity.bookInfo.getThumb() : large);
		Intent intent = new Intent(activity, EditorCompleteImagesActivity.class);
		intent.putStringArrayListExtra("paths", paths);
		activity.startActivity(intent);
	}
}
