// Stand-in for the unserved ARecyclerView library (com.arecyclerview): a RecyclerView set up in
// one call as a list or a grid, with header views, that asks its load-more listener for the next
// page when the list is scrolled to its end, and can show a footer row while it loads.
package com.arecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ARecyclerView extends RecyclerView {
	private static final int TYPE_FOOTER = -300001;
	private static final int TYPE_HEADER = -400000;

	private final List<View> headers = new ArrayList<View>();
	private TextView footer;
	private WrapAdapter wrapAdapter;
	private OnLoadMoreListener onLoadMoreListener;
	private boolean loadingMore;
	private boolean noMore;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public ARecyclerView(Context context) {
		super(context);
	}

	public ARecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Lays the items out as a vertical list. */
	public ARecyclerView init(Context context) {
		setLayoutManager(new LinearLayoutManager(context));
		return this;
	}

	/** Lays the items out as a grid of spanCount columns; headers and footer take a whole row. */
	public ARecyclerView init(Context context, int spanCount) {
		setLayoutManager(new GridLayoutManager(context, spanCount));
		return this;
	}

	/** Shows a footer row that tells while the next page loads and when there are no more. */
	public void enableLoadMore() {
		if (footer == null) {
			footer = new TextView(getContext());
			footer.setGravity(Gravity.CENTER);
			footer.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
					getResources().getDisplayMetrics()));
			footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			updateFooter();
			changed();
		}
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.onLoadMoreListener = listener;
	}

	/**
	 * true switches loading more on (again); false switches it off: the last page has come (or the
	 * load failed), and no further page is asked for until it is switched on again.
	 */
	public void setLoadMoreFreshing(boolean enabled) {
		noMore = !enabled;
		loadingMore = false;
		updateFooter();
	}

	/** true once the page asked for has come: the next one may be asked for. */
	public void setOnLoadFinish(boolean finished) {
		if (finished) {
			loadingMore = false;
		}
		updateFooter();
	}

	/** Starts paging over, as for a new query. */
	public void resetLoadMore() {
		setLoadMoreFreshing(true);
	}

	public void addHeaderView(View view) {
		headers.add(view);
		changed();
	}

	public void removeHeaderView(View view) {
		if (headers.remove(view)) {
			changed();
		}
	}

	public int getHeaderCount() {
		return headers.size();
	}

	private void changed() {
		if (wrapAdapter != null) {
			wrapAdapter.notifyDataSetChanged();
		}
	}

	private void updateFooter() {
		if (footer != null) {
			footer.setText(loadingMore ? "正在加载..." : noMore ? "没有更多了" : "");
			footer.setVisibility(loadingMore || noMore ? VISIBLE : GONE);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		wrapAdapter = new WrapAdapter(adapter);
		super.setAdapter(wrapAdapter);
		fullWidthSpecialRows();
	}

	@Override
	public void setLayoutManager(LayoutManager layout) {
		super.setLayoutManager(layout);
		fullWidthSpecialRows();
	}

	private void fullWidthSpecialRows() {
		if (wrapAdapter == null || !(getLayoutManager() instanceof GridLayoutManager)) {
			return;
		}
		final GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
		final GridLayoutManager.SpanSizeLookup inner = grid.getSpanSizeLookup();
		grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return wrapAdapter.isSpecial(position) ? grid.getSpanCount()
						: inner.getSpanSize(position - headers.size());
			}
		});
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		if (onLoadMoreListener == null || loadingMore || noMore || dy <= 0
				|| wrapAdapter == null) {
			return;
		}
		LayoutManager lm = getLayoutManager();
		int last = -1;
		if (lm instanceof LinearLayoutManager) {
			last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
		} else if (lm instanceof StaggeredGridLayoutManager) {
			for (int p : ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)) {
				last = Math.max(last, p);
			}
		}
		if (last >= wrapAdapter.getItemCount() - 2) {
			loadingMore = true;
			updateFooter();
			onLoadMoreListener.onLoadMore();
		}
	}

	private static class SimpleHolder extends ViewHolder {
		SimpleHolder(View itemView) {
			super(itemView);
		}
	}

	// Header views, the caller's items, then the load-more footer once it is enabled.
	private class WrapAdapter extends Adapter<ViewHolder> {
		final Adapter inner;

		WrapAdapter(Adapter inner) {
			this.inner = inner;
			inner.registerAdapterDataObserver(new AdapterDataObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeChanged(int start, int count) {
					notifyItemRangeChanged(start + headers.size(), count);
				}

				@Override
				public void onItemRangeChanged(int start, int count, Object payload) {
					notifyItemRangeChanged(start + headers.size(), count, payload);
				}

				@Override
				public void onItemRangeInserted(int start, int count) {
					notifyItemRangeInserted(start + headers.size(), count);
				}

				@Override
				public void onItemRangeRemoved(int start, int count) {
					notifyItemRangeRemoved(start + headers.size(), count);
				}

				@Override
				public void onItemRangeMoved(int from, int to, int count) {
					notifyDataSetChanged();
				}
			});
		}

		boolean isSpecial(int position) {
			return position < headers.size() || position >= headers.size() + inner.getItemCount();
		}

		@Override
		public int getItemCount() {
			return headers.size() + inner.getItemCount() + (footer != null ? 1 : 0);
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headers.size()) {
				return TYPE_HEADER - position;
			}
			if (position >= headers.size() + inner.getItemCount()) {
				return TYPE_FOOTER;
			}
			return inner.getItemViewType(position - headers.size());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				return new SimpleHolder(detach(footer));
			}
			if (viewType <= TYPE_HEADER && viewType > TYPE_HEADER - headers.size()) {
				return new SimpleHolder(detach(headers.get(TYPE_HEADER - viewType)));
			}
			return inner.onCreateViewHolder(parent, viewType);
		}

		private View detach(View view) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (!isSpecial(position)) {
				inner.onBindViewHolder(holder, position - headers.size());
			}
		}

		@Override
		public void onViewAttachedToWindow(ViewHolder holder) {
			ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
			if (lp instanceof StaggeredGridLayoutManager.LayoutParams && holder instanceof SimpleHolder) {
				((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
			}
		}
	}
}
