// Stand-in for the pull-to-refresh library's LoadingLayout (com.lee.pullrefresh.ui), which no
// registry serves: a bar that says what pulling it does and what is loading.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {
	protected final TextView hintView;
	private final int contentSize;
	private State state = State.RESET;

	public LoadingLayout(Context context) {
		super(context);
		contentSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		hintView = new TextView(context);
		hintView.setGravity(Gravity.CENTER);
		addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, contentSize));
		hintView.setText(hintFor(state));
	}

	/** What the bar says in a state. */
	protected abstract CharSequence hintFor(State state);

	@Override
	public void setState(State state) {
		this.state = state;
		hintView.setText(hintFor(state));
	}

	@Override
	public State getState() {
		return state;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void show(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
	}
}
