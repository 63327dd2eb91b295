/*
 * Two callbacks, each given the View that was clicked or long-pressed.
 */
package cn.qualelor.cartoon.listener;

import android.view.View;

/**
 * 列表条目的点击与长按。
 */
public interface ItemClickListener {
	void onItemClick(View view);

	void onItemLongClick(View view);
}
