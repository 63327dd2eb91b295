/*
 * A multi-line field that keeps vertical drags for itself while its text can scroll, so an
 * enclosing scroll view does not take them away.
 */
package cn.qualelor.cartoon.widget.emotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放在 ScrollView 里的多行输入框: 内容能滚动时由自己处理竖直滑动。
 */
public class ScrollEditText extends EmoticonsEditText {

	public ScrollEditText(Context context) {
		super(context);
	}

	public ScrollEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the text cannot scroll either way, the parent's interception is left as it is.
		// Otherwise interception is blocked until the finger lifts or the gesture is cancelled.
		if (canScrollVertically(1) || canScrollVertically(-1)) {
			getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP
					&& event.getAction() != MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
