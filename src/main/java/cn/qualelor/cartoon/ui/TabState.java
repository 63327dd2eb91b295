package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * BaseDetailActivity 的一页: 名字和它的内容视图。
 */
class TabState {
	public String name;
	View content;
}
