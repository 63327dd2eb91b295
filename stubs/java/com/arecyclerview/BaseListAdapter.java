// Stand-in for the list adapter base of the unserved ARecyclerView library (com.arecyclerview): a
// RecyclerView adapter over a list of items, with an item-click listener for its subclasses.
package com.arecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	protected Context context;
	protected List<T> dataList = new ArrayList<T>();
	private OnItemClickListener onItemClickListener;

	public BaseListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	public void setData(List<T> data) {
		dataList.clear();
		appendData(data);
	}

	public void appendData(List<T> data) {
		if (data != null) {
			dataList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addData(List<T> data) {
		appendData(data);
	}

	public List<T> getList() {
		return dataList;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}
}
