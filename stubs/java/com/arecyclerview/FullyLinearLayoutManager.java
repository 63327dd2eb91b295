// Stand-in for FullyLinearLayoutManager of the unserved ARecyclerView library (com.arecyclerview):
// a LinearLayoutManager that, inside a scroll view, measures the list at the height of all its
// rows. The support library's LinearLayoutManager already does so for wrap_content lists.
package com.arecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class FullyLinearLayoutManager extends LinearLayoutManager {
	public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
