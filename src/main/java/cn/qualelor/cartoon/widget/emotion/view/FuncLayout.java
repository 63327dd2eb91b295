/*
 * Hosts function panels as children, each 220dp tall, with at most one of them visible at a time.
 * toggle shows the chosen panel and hides the others, or closes the whole layout when that panel
 * is already showing. Listeners receive the panel height on every pop and a close call each time a
 * visible layout hides. Add panels through addFunc so they get the fixed height and start hidden.
 */
package cn.qualelor.cartoon.widget.emotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框下方的功能面板(表情、图片): 同一时间只显示一个功能视图, 打开、关闭时通知监听者。
 */
public class FuncLayout extends FrameLayout {

	/** 功能面板弹出、收起 */
	public interface OnFuncKeyBoardListener {
		void OnFuncPop(int height);

		void OnFuncClose();
	}

	private final List<OnFuncKeyBoardListener> listeners = new ArrayList<OnFuncKeyBoardListener>();
	private final int panelHeight;
	/**
	 * The panel last shown by toggle; hide resets it to null.
	 */
	private View current;

	public FuncLayout(Context context) {
		this(context, null);
	}

	public FuncLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		panelHeight = (int) (220 * context.getResources().getDisplayMetrics().density);
		setVisibility(GONE);
	}

	public void addFunc(View view) {
		view.setVisibility(GONE);
		addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight));
	}

	public void addOnFuncKeyBoardListener(OnFuncKeyBoardListener l) {
		listeners.add(l);
	}

	public boolean isShowing(View view) {
		// Both conditions must hold, so a panel counts as showing only while the layout itself is
		// visible.
		return getVisibility() == VISIBLE && current == view;
	}

	/** 显示这个功能视图; 已显示时收起面板 */
	public void toggle(View view) {
		if (isShowing(view)) {
			hide();
			return;
		}
		// When view is not a child, every child is hidden and the layout still becomes visible.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(getChildAt(i) == view ? VISIBLE : GONE);
		}
		current = view;
		setVisibility(VISIBLE);
		// Fires even when switching straight from one panel to another, with no close in between.
		for (OnFuncKeyBoardListener l : listeners) {
			l.OnFuncPop(panelHeight);
		}
	}

	public void hide() {
		// Hiding an already hidden layout does nothing and notifies no one.
		if (getVisibility() != VISIBLE) {
			return;
		}
		setVisibility(GONE);
		current = null;
		for (OnFuncKeyBoardListener l : listeners) {
			l.OnFuncClose();
		}
	}
}
