// Stand-in for the unserved PullXListView (com.maxwin.view): the pull-to-refresh, load-more
// XListView under the name the square's hot list uses.
package com.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;

public class PullXListView extends XListView {
	public PullXListView(Context context) {
		super(context);
	}

	public PullXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
