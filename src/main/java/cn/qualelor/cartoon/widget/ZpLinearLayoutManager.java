/*
 * A vertical LinearLayoutManager that refuses vertical scrolling and auto-measures, so the
 * RecyclerView grows with its items inside a scrolling parent.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 嵌在滚动布局里的竖直列表: 不自己滚动, 高度随条目撑开。
 */
public class ZpLinearLayoutManager extends LinearLayoutManager {

	public ZpLinearLayoutManager(Context context) {
		super(context);
		setAutoMeasureEnabled(true);
	}

	@Override
	public boolean canScrollVertically() {
		return false;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
