/*
 * Tabs are built one by one through addTab. It asks createTabHolder for a state object, fills it
 * in bindTabView and lets the subclass file it under its button id with putTab. It then hands the
 * object to the TabSwitcher. Subclasses can override the first two steps to carry extra state for
 * each tab, while TabSwitcher alone sets visibility.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页的底: 几页内容 (布局里的视图) 同时只显示一页; 子类用单选按钮的 id 存取各页的 TabState。
 * onCreate 之后 (onPostCreate) 调 initViews。
 */
public abstract class BaseDetailActivity extends BaseActivity {

	protected final TabSwitcher tabHost = new TabSwitcher();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initViews();
	}

	protected void initViews() {
	}

	/** 一页: 内容视图 id 为 id, 切换它的单选按钮 id 为 btnId; 第一页先显示 */
	protected void addTab(String tabName, int id, int btnId) {
		TabState tab = createTabHolder();
		bindTabView(tab, tabName, id, btnId);
		putTab(btnId, tab);
		tabHost.add(tab);
	}

	protected TabState createTabHolder() {
		return new TabState();
	}

	protected void bindTabView(TabState tabState, String tabName, int id, int btnId) {
		tabState.name = tabName;
		// content must be found here, before add is called, because TabSwitcher reads it at once
		// to set visibility.
		tabState.content = findViewById(id);
	}

	protected void selectTab(TabState tab) {
		tabHost.select(tab);
	}

	protected abstract void putTab(int id, TabState tab);

	protected abstract TabState getTab(int id);

	/** 重新加载页面数据, 子类按需覆盖 */
	protected void onReloadData() {
	}

	/** 只显示当前页的内容, 换页时告诉监听者新页的名字 */
	protected static class TabSwitcher {
		private final List<TabState> tabs = new ArrayList<TabState>();
		private TabHost.OnTabChangeListener listener;

		public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
			this.listener = listener;
		}

		void add(TabState tab) {
			tab.content.setVisibility(tabs.isEmpty() ? View.VISIBLE : View.GONE);
			tabs.add(tab);
		}

		void select(TabState tab) {
			for (TabState t : tabs) {
				t.content.setVisibility(t == tab ? View.VISIBLE : View.GONE);
			}
			// The listener is optional; visibility still changes when none is set.
			if (listener != null) {
				listener.onTabChanged(tab.name);
			}
		}
	}
}
