// Stand-in for BaseRecyclerAdapter of the unserved ARecyclerView library (com.arecyclerview): the
// list adapter base for subclasses that use plain RecyclerView.ViewHolders.
package com.arecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<T> extends BaseListAdapter<T, RecyclerView.ViewHolder> {
	public BaseRecyclerAdapter(Context context) {
		super(context);
	}
}
