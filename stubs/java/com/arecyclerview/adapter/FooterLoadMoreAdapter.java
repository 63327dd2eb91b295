// Stand-in for FooterLoadMoreAdapter of the unserved ARecyclerView library (com.arecyclerview): an
// adapter whose rows are inflated from one item layout, followed by one footer row made of the
// footer layout and the load-more layout.
package com.arecyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lists getContentItemCount() rows inflated from itemLayout, then one more footer row, a vertical
 * LinearLayout holding the footer and load-more layouts; with 3 content items, positions 0 to 2
 * bind through onBindItemViewHolder and position 3 through onBindFooterViewHolder.
 */
public abstract class FooterLoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = 1;

	private final int footerLayout;
	private final int loadMoreLayout;
	private final int itemLayout;

	public FooterLoadMoreAdapter(int footerLayout, int loadMoreLayout, int itemLayout) {
		this.footerLayout = footerLayout;
		this.loadMoreLayout = loadMoreLayout;
		this.itemLayout = itemLayout;
	}

	public abstract int getContentItemCount();

	public abstract RecyclerView.ViewHolder onCreateItemViewHolder(View itemView);

	public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(View footerView);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

	public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
	}

	@Override
	public int getItemCount() {
		return getContentItemCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < getContentItemCount() ? TYPE_ITEM : TYPE_FOOTER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_ITEM) {
			return onCreateItemViewHolder(inflater.inflate(itemLayout, parent, false));
		}
		LinearLayout footer = new LinearLayout(parent.getContext());
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		footer.addView(inflater.inflate(footerLayout, footer, false));
		footer.addView(inflater.inflate(loadMoreLayout, footer, false));
		return onCreateFooterViewHolder(footer);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			onBindItemViewHolder(holder, position);
		} else {
			onBindFooterViewHolder(holder);
		}
	}
}
