// Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview), which no registry serves: a
// RecyclerView with header views, a pull-down header that refreshes and a footer that loads more
// when the list is scrolled to its end.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {
	private static final int TYPE_REFRESH = -100001;
	private static final int TYPE_FOOTER = -100002;
	private static final int TYPE_HEADER = -200000;

	private final List<View> headers = new ArrayList<View>();
	private final TextView refreshHeader;
	private final TextView footer;
	private final int triggerHeight;
	private WrapAdapter wrapAdapter;
	private LoadingListener loadingListener;
	private boolean pullRefreshEnabled = true;
	private boolean refreshing;
	private boolean loadingMore;
	private boolean noMore;
	private float lastY = -1;

	public interface LoadingListener {
		void onRefresh();

		void onLoadMore();
	}

	public XRecyclerView(Context context) {
		this(context, null);
	}

	public XRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		triggerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		// In this stub the pull-down header is a plain TextView that shows only text.
		// XRecyclerView's own refresh header also shows an arrow and a progress indicator.
		refreshHeader = new TextView(context);
		refreshHeader.setGravity(Gravity.CENTER);
		refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setMinHeight(triggerHeight * 2 / 3);
		footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		updateFooter();
	}

	public void setLoadingListener(LoadingListener listener) {
		this.loadingListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void addHeaderView(View view) {
		headers.add(view);
		if (wrapAdapter != null) {
			wrapAdapter.notifyDataSetChanged();
		}
	}

	public void refreshComplete() {
		refreshing = false;
		setRefreshHeight(0);
		setNoMore(false);
	}

	public void loadMoreComplete() {
		loadingMore = false;
		updateFooter();
	}

	public void setNoMore(boolean noMore) {
		this.noMore = noMore;
		loadingMore = false;
		updateFooter();
	}

	private void updateFooter() {
		footer.setText(loadingMore ? "正在加载..." : "没有更多了");
		footer.setVisibility(loadingMore || noMore ? VISIBLE : GONE);
	}

	private void setRefreshHeight(int height) {
		ViewGroup.LayoutParams lp = refreshHeader.getLayoutParams();
		lp.height = Math.max(0, height);
		refreshHeader.setLayoutParams(lp);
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
						: inner.getSpanSize(position - wrapAdapter.offset());
			}
		});
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (state != SCROLL_STATE_IDLE || loadingListener == null || loadingMore || noMore || refreshing
				|| wrapAdapter == null || wrapAdapter.inner.getItemCount() == 0) {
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
			loadingListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = e.getRawY();
			}
			float dy = e.getRawY() - lastY;
			lastY = e.getRawY();
			int height = refreshHeader.getLayoutParams().height;
			if (pullRefreshEnabled && loadingListener != null && !refreshing && !canScrollVertically(-1)
					&& (height > 0 || dy > 0)) {
				setRefreshHeight(height + (int) (dy / 2));
				refreshHeader.setText(height > triggerHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		default:
			lastY = -1;
			int h = refreshHeader.getLayoutParams().height;
			if (!refreshing && h > 0) {
				if (h > triggerHeight && loadingListener != null) {
					refreshing = true;
					refreshHeader.setText("正在刷新...");
					setRefreshHeight(triggerHeight);
					loadingListener.onRefresh();
				} else {
					setRefreshHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(e);
	}

	private static class SimpleHolder extends ViewHolder {
		SimpleHolder(View itemView) {
			super(itemView);
		}
	}

	// Refresh header, header views, the caller's items, then the load-more footer.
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
					notifyItemRangeChanged(start + offset(), count);
				}

				@Override
				public void onItemRangeChanged(int start, int count, Object payload) {
					notifyItemRangeChanged(start + offset(), count, payload);
				}

				@Override
				public void onItemRangeInserted(int start, int count) {
					notifyItemRangeInserted(start + offset(), count);
				}

				@Override
				public void onItemRangeRemoved(int start, int count) {
					notifyItemRangeRemoved(start + offset(), count);
				}

				@Override
				public void onItemRangeMoved(int from, int to, int count) {
					notifyDataSetChanged();
				}
			});
		}

		int offset() {
			return 1 + headers.size();
		}

		boolean isSpecial(int position) {
			return position < offset() || position >= offset() + inner.getItemCount();
		}

		@Override
		public int getItemCount() {
			return offset() + inner.getItemCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_REFRESH;
			}
			if (position < offset()) {
				return TYPE_HEADER - position;
			}
			if (position >= offset() + inner.getItemCount()) {
				return TYPE_FOOTER;
			}
			return inner.getItemViewType(position - offset());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_REFRESH) {
				return new SimpleHolder(detach(refreshHeader));
			}
			if (viewType == TYPE_FOOTER) {
				return new SimpleHolder(detach(footer));
			}
			if (viewType <= TYPE_HEADER && viewType > TYPE_HEADER - offset()) {
				return new SimpleHolder(detach(headers.get(TYPE_HEADER - viewType - 1)));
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
				inner.onBindViewHolder(holder, position - offset());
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
