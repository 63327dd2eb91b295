/*
 * Supplies a LinearLayoutManager fixed to horizontal, non-reversed layout, so callers pass only a
 * context.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 横向滑动、停下时由 MainDataManager.setupAutoScroll 对齐到条目的列表布局。
 */
public class MyScrollLinearLayoutManager extends LinearLayoutManager {

	public MyScrollLinearLayoutManager(Context context) {
		super(context, HORIZONTAL, false);
	}
}
