package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.square.TemplateListActivity;

/** The weiman list's make button: opens the editor's templates (after sign-in), as the square does. */
class WeiManMakeClickListener implements View.OnClickListener {

	private final WeiManViewActivity activity;

	WeiManMakeClickListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.checkLogin(activity)) {
			Intent intent = new Intent(activity, TemplateListActivity.class);
			intent.putExtra("type", 1);
			activity.startActivity(intent);
		}
	}
}
