package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * 能报告滚到顶部、底部的 NestedScrollView。
 */
public class MyNestedScrollView extends NestedScrollView {

	/** 滚动到底部、是否在顶部的回调 */
	public interface ISmartScrollChangedListener {
		void onScrolledToBottom();

		void isScrollTop(boolean top);
	}

	private ISmartScrollChangedListener scrollChangedListener;

	public MyNestedScrollView(Context context) {
		super(context);
	}

	public MyNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScanScrollChangedListener(ISmartScrollChangedListener listener) {
		this.scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener == null || getChildCount() == 0) {
			return;
		}
		scrollChangedListener.isScrollTop(t == 0);
		if (t > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
			scrollChangedListener.onScrolledToBottom();
		}
	}
}
