package cn.qualelor.cartoon.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * MVP 的视图: 由 MvpActivity / BasePresenterFragment 反射创建，先 createView 再取 getView 作为界面。
 */
public interface BaseView {
	void createView(LayoutInflater inflater, ViewGroup container, Context context);

	View getView();
}
