package cn.qualelor.cartoon.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表条目之间的间距(像素)。
 */
public class MainSpaceItemDecoration3 extends RecyclerView.ItemDecoration {

	private final int space;

	public MainSpaceItemDecoration3(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = space / 2;
		outRect.right = space / 2;
		outRect.bottom = space;
	}
}
