/*
 * On collapse, clears the description's minimum height and deselects the expand icon.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.widget.ExpandableTextView;

/**
 * 旧漫画详情页的简介收起了: 放开固定的高度 (回到收起的行数), 图标换回展开的样子
 */
class DescStateListener implements ExpandableTextView.OnCollapseListener {

	private final BookDetailsActivity activity;

	DescStateListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCollapse(ExpandableTextView view) {
		// A minimum height of 0 lets the view shrink back to its collapsed lines.
		view.setMinHeight(0);
		activity.descExpandIcon.setSelected(false);
	}
}
