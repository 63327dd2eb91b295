/*
 * Shows comments fetched for the current user id in a pageable pull-to-refresh list, and opens
 * each one in the details screen. initViews binds the adapter and listeners. onActivityCreated
 * starts the first pull-down refresh, and loadComments fetches a page through CommentLoader, whose
 * callbacks merge the results into the shared comments list. Results from the details screen
 * delete a row or update its reply count. page and pullDown carry the paging state from the
 * refresh listener to the callbacks.
 */
package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter2;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.request.CommentLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyCommentsFragment extends BaseFragment {
	/**
	 * Backing list for the adapter; it is changed in place, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private PullToRefreshListView listView;
	protected CommentAdapter2 adapter;
	/**
	 * Tells the loader callbacks whether to replace the rows and which refresh-complete call to
	 * make.
	 */
	private boolean pullDown;
	/**
	 * 0 after a pull-down; otherwise the cur value from the last non-empty page.
	 */
	private int page;
	private TextView emptyView;

	public MyCommentsFragment() {
	}

	/**
	 * The parameters are ignored.
	 */
	public static MyCommentsFragment newInstance(String param1, String param2) {
		return new MyCommentsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aboutme, container,
				false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests an initial pull-down refresh so the first page loads, then enables pull-up
		// loading.
		listView.doPullRefreshing(true, 0);
		listView.setPullLoadEnabled(true);
	}

	public void initViews(View view) {
		emptyView = (TextView) view.findViewById(R.id.textviewsgson);

		listView = (PullToRefreshListView) view
				.findViewById(R.id.myComment_pullToRefreshListView);

		adapter = new CommentAdapter2(getActivity(), comments,
				CommentAdapter2.FLAG_OFF,
				new CommentAdapter2.OnDeleteListener() {
					@Override
					public void onDelete(int pos, int userId) {
					}
				});

		listView.setLastUpdateTime();
		listView.setScrollLoadEnabled(true);

		ListView mListView = listView.getRefreshableView();
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(0);
		int space = (int) getResources().getDimension(R.dimen.space_10);
		mListView.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
		int dividerHeight = (int) getResources().getDimension(R.dimen.space_10);
		mListView.setDividerHeight(dividerHeight);
		mListView.setSelector(R.drawable.sel_background);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Positions beyond the data are ignored. The details screen is opened with the
				// comment's own id and its book id.
				if (pos < comments.size()) {
					Comment comment = comments.get(pos);
					Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
					intent.putExtra("id", comment.getId());
					intent.putExtra("bookid", comment.getBookId());
					startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
				}
			}
		});

		listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts at page 0; pull-up keeps the current page.
				page = 0;
				loadComments();
				pullDown = true;
			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				loadComments();
				pullDown = false;
			}
		});
	}


	public void loadComments() {

		int userId = AppUtils.getAppContext(getActivity()).getUserId();

		new CommentLoader(getActivity(), page, userId,
				new CommentLoader.MyCommentsCallback() {
					@Override
					public void onLoaded(int pick, int cur, List<Comment> list,
								  int total) {
						// An empty page leaves the rows and page unchanged and updates the empty
						// view; new rows replace the old ones on pull-down and are appended on
						// pull-up.
						if (list == null || list.size() == 0) {
							if (comments == null || comments.size() == 0) {
							}
							updateEmptyView();
						} else {
							if (pullDown) {
								comments.clear();
							}
							comments.addAll(list);
							page = cur;
						}
						if (pullDown) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailed() {
						if (pullDown) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
					}

					@Override
					public void onError() {
						if (pullDown) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
						}
					}

					@Override
					public void onCancelled() {
						if (pullDown) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
					}
				}).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL
				&& data != null) {
			if (resultCode == Activity.RESULT_OK) {
				// del_id takes precedence. Otherwise a positive id updates that row's reply count,
				// and missing extras read as 0, so nothing happens.
				int delId = data.getIntExtra("del_id", 0);
				if (delId > 0) {
					removeComment(delId);
				} else {
					int id = data.getIntExtra("id", 0);
					if (id > 0) {
						int replyCount = data.getIntExtra("reply_count", 0);
						updateReplyCount(id, replyCount);
					}
				}

			}
		}
	}

	/**
	 * Removes the first row whose own id matches and stops at once, so the cached size is never
	 * used after the list shrinks.
	 */
	protected void removeComment(int id) {
		int size = comments.size();
		for (int i = 0; i < size; i++) {
			if (comments.get(i).getId() == id) {
				comments.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}

	/**
	 * The empty text is shown, and the list hidden, only when comments has no rows.
	 */
	private void updateEmptyView() {
		if (emptyView != null && listView != null) {
			if (comments != null && comments.size() > 0) {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the reply count on the first row with a matching id and redraws; an unmatched id
	 * changes nothing.
	 */
	protected void updateReplyCount(int id, int replyCount) {
		int size = comments.size();
		for (int i = 0; i < size; i++) {
			Comment comment = comments.get(i);
			if (comment.getId() == id) {
				comment.setReplyCount(replyCount);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

}
