// Stand-in for the spacing decoration of the unserved ARecyclerView library (com.arecyclerview):
// puts `space` pixels between the cells of a grid or list and `edge` pixels around its border.
package com.arecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
	private final int edge;
	private final int space;

	public GridSpaceItemDecoration(int edge, int space) {
		this.edge = edge;
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		int spans = parent.getLayoutManager() instanceof GridLayoutManager
				? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
		int column = position % spans;
		outRect.left = column == 0 ? edge : space / 2;
		outRect.right = column == spans - 1 ? edge : space - space / 2;
		outRect.top = position < spans ? edge : 0;
		outRect.bottom = space;
	}
}
