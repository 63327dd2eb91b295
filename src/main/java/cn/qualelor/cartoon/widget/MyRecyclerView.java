/*
 * Lets a RecyclerView grow to the full height of its content, whatever height its parent offers,
 * while its width still follows the parent.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 嵌在滚动容器里的 RecyclerView: 高度撑开显示全部条目, 自身不滚动。
 */
public class MyRecyclerView extends RecyclerView {

	public MyRecyclerView(Context context) {
		super(context);
	}

	public MyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// A spec keeps its mode in the top two bits, so shifting right by two gives the largest
		// size that still fits; AT_MOST then lets the content choose the height.
		super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
