package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.view.View;

import cn.qualelor.cartoon.api2.SelectorModel;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;

/**
 * ClassifyActivity's 查询: lists the books of the chosen theme (its index is the server's label id,
 * 0 = all) in the category search screen.
 */
class SearchClickListener implements View.OnClickListener {

	private final ClassifyActivity activity;

	SearchClickListener(ClassifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SelectorModel theme = activity.categories.get(0);
		Intent intent = new Intent(activity, CategorySearchActivity.class);
		intent.putExtra("category", theme.getSelectedIndex());
		intent.putExtra("text", theme.getLabel(theme.getSelectedIndex()));
		AppUtils.startActivity(activity, CategorySearchActivity.class, intent);
	}
}
