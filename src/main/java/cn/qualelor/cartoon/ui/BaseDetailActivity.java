package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.widget.TabHost;

import cn.qualelor.cartoon.ui.base.BaseActivity;

/**
 * 详情页的底: 布局里的 TabHost 按名字管理各页, 子类用单选按钮的 id 存取各页的 TabState。
 * setContentView 之后 (onPostCreate) 调 initViews。
 */
public abstract class BaseDetailActivity extends BaseActivity {

	protected TabHost tabHost;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initViews();
	}

	protected void initViews() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
	}

	/** 一页: 内容 id 为 id, 切换它的单选按钮 id 为 btnId */
	protected void addTab(String tabName, int id, int btnId) {
		TabState tab = createTabHolder();
		bindTabView(tab, tabName, id, btnId);
		putTab(btnId, tab);
		tabHost.addTab(tabHost.newTabSpec(tabName).setIndicator(tabName).setContent(id));
	}

	protected TabState createTabHolder() {
		return new TabState();
	}

	protected void bindTabView(TabState tabState, String tabName, int id, int btnId) {
		tabState.name = tabName;
	}

	protected void selectTab(TabState tab) {
		tabHost.setCurrentTabByTag(tab.name);
	}

	protected abstract void putTab(int id, TabState tab);

	protected abstract TabState getTab(int id);

	/** 重新加载页面数据, 子类按需覆盖 */
	protected void onReloadData() {
	}
}
