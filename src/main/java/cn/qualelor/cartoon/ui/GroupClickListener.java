package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * ClassifyActivity's groups stay open: a click on a group's title does not fold it.
 */
class GroupClickListener implements ExpandableListView.OnGroupClickListener {

	GroupClickListener(ClassifyActivity activity) {
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return true;
	}
}
