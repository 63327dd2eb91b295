/*
 * Draws a one-pixel line under each visible child of a vertical RecyclerView, spanning the width
 * inside the list's left and right padding.
 */
package cn.qualelor.cartoon.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 竖向列表条目之间的 1 像素分隔线。
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

	private final Paint paint = new Paint();

	public RecyclerViewDivider() {
		paint.setColor(0xFFE5E5E5);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Reserves one pixel below each item, which is the strip onDraw fills starting at the
		// child's bottom edge.
		outRect.set(0, 0, 0, 1);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int top = child.getBottom();
			c.drawRect(left, top, right, top + 1, paint);
		}
	}
}
