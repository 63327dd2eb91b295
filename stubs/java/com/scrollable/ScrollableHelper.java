// Stand-in for the unserved ScrollableLayout library (com.scrollable): knows which scrollable view
// of the current page the layout follows, and whether that view is at its top.
package com.scrollable;

import android.view.View;

public class ScrollableHelper {
	private ScrollableContainer container;

	public interface ScrollableContainer {
		View getScrollableView();
	}

	public void setCurrentScrollableContainer(ScrollableContainer container) {
		this.container = container;
	}

	boolean isTop() {
		View view = container != null ? container.getScrollableView() : null;
		return view == null || !view.canScrollVertically(-1);
	}
}
