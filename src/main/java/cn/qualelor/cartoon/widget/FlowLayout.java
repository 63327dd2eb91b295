package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局: 子视图从左到右排, 一行放不下就换行。
 */
public class FlowLayout extends ViewGroup {

	protected final int spacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			maxWidth = Integer.MAX_VALUE;
		}
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			x += w + spacing;
			usedWidth = Math.max(usedWidth, x - spacing);
			lineHeight = Math.max(lineHeight, h);
		}
		int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxWidth) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/** 清空所有子视图 */
	public void removeChild() {
		removeAllViews();
	}

	public void clearAll() {
		removeAllViews();
	}

	public void clearItems() {
		removeAllViews();
	}

	public void clearViews() {
		removeAllViews();
	}

	public void removeAllItems() {
		removeAllViews();
	}

	public void reset() {
		removeAllViews();
	}
}
