package cn.qualelor.cartoon.ui;

/**
 * BaseDetailActivity 的一页: name 为它在 TabHost 里的标签。
 */
class TabState {
	public String name;
}
