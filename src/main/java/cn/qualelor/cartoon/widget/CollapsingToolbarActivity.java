/*
 * setContentView hands the layout to CollapsingToolbarHelper and shows the helper's wrapped view;
 * the title and line changes go through that helper.
 */
package cn.qualelor.cartoon.widget;

import cn.qualelor.cartoon.ui.base.BaseActivity;

/**
 * 带折叠标题栏的页面: setContentView 的布局放进 CollapsingToolbarHelper 的内容区
 */
public class CollapsingToolbarActivity extends BaseActivity {
	protected CollapsingToolbarHelper toolbarHelper;

	@Override
	public void setContentView(int layoutResID) {
		toolbarHelper = new CollapsingToolbarHelper(this, layoutResID);
		super.setContentView(toolbarHelper.getContentView());
	}

	/**
	 * toolbarHelper is null until setContentView(int) runs, so call this and hideCollToolBarLine
	 * after it.
	 */
	public void setTitle(String title) {
		toolbarHelper.setTitle(title);
	}

	public void hideCollToolBarLine() {
		toolbarHelper.hideCollBarLine();
	}
}
