/*
 * Selects the expand icon when the description expands; DescStateListener clears it on collapse,
 * so the icon follows the text's state.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.widget.ExpandableTextView;

/**
 * 旧漫画详情页的简介展开了: 展开图标换成收起的样子
 */
class DescLinkListener implements ExpandableTextView.OnExpandListener {

	private final BookDetailsActivity activity;

	DescLinkListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onExpand(ExpandableTextView view) {
		activity.descExpandIcon.setSelected(true);
	}
}
