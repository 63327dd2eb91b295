// Stand-in for the merging adapter of the unserved ARecyclerView library (com.arecyclerview):
// shows the items of several adapters, each added under a tag, one after the other in one list.
package com.arecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final List<String> tags = new ArrayList<String>();
	private final List<RecyclerView.Adapter> adapters = new ArrayList<RecyclerView.Adapter>();
	// Each (adapter, view type) pair gets its own view type here; the index in this list.
	private final List<int[]> types = new ArrayList<int[]>();
	private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int start, int count) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeInserted(int start, int count) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeRemoved(int start, int count) {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeMoved(int from, int to, int count) {
			notifyDataSetChanged();
		}
	};

	public MergeAdapter(Context context) {
	}

	/** Adds the adapter at the end, or puts it in the place of the one added under the same tag. */
	public void addAdapter(String tag, RecyclerView.Adapter adapter) {
		int index = tags.indexOf(tag);
		if (index >= 0) {
			adapters.get(index).unregisterAdapterDataObserver(observer);
			adapters.set(index, adapter);
		} else {
			tags.add(tag);
			adapters.add(adapter);
		}
		adapter.registerAdapterDataObserver(observer);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		int count = 0;
		for (RecyclerView.Adapter adapter : adapters) {
			count += adapter.getItemCount();
		}
		return count;
	}

	// {adapter index, position in that adapter}
	private int[] locate(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			int count = adapters.get(i).getItemCount();
			if (position < count) {
				return new int[] { i, position };
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		int innerType = adapters.get(at[0]).getItemViewType(at[1]);
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i)[0] == at[0] && types.get(i)[1] == innerType) {
				return i;
			}
		}
		types.add(new int[] { at[0], innerType });
		return types.size() - 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int[] type = types.get(viewType);
		return adapters.get(type[0]).onCreateViewHolder(parent, type[1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int[] at = locate(position);
		adapters.get(at[0]).onBindViewHolder(holder, at[1]);
	}
}
