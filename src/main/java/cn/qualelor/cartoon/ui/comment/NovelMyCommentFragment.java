/*
 * Lists the signed-in user's own comments in a pull-to-refresh list, loaded page by page through
 * CommentLoader set to type 1. Pulling down resets page to 0 and replaces the list, while pulling
 * up appends the next page. The refreshing flag records which gesture started the load, so each
 * loader callback ends the matching refresh indicator. Results from the comment detail screen
 * remove a deleted comment or update its reply count in place.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import cn.qualelor.cartoon.request.CommentLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的评论
 * 
 */
public class NovelMyCommentFragment extends BaseFragment {
	protected String pageName = "NovelMyCommentFragment";
	protected CommentAdapter2 adapter;
	/**
	 * Page value returned by the loader's last non-empty result, and sent with the next request. A
	 * pull-down refresh resets it to 0.
	 */
	private int page;
	private List<Comment> comments = new ArrayList<Comment>();
	private PullToRefreshListView listView;
	/**
	 * True after a pull-down and false after a pull-up. Every loader callback reads it to decide
	 * whether to close the top or the bottom indicator.
	 */
	private boolean refreshing;
	private TextView emptyText;

	public static NovelMyCommentFragment newInstance(String param1) {
		return new NovelMyCommentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_my_comment_reply,
				container, false);
		initViews(view);
		return view;
	}

	public void initViews(View view) {
		listView = (PullToRefreshListView) view
				.findViewById(R.id.myComment_pullToRefreshListView);
		emptyText = (TextView) view.findViewById(R.id.textviewsgson);
		adapter = new CommentAdapter2(getActivity(), comments,
				CommentAdapter2.FLAG_ON, new CommentAdapter2.OnDeleteListener() {

					@Override
					public void onDelete(int commentId, int commentCount) {

					}

				});

		// The same comments list is handed to the adapter, so every change to it must be followed
		// by notifyDataSetChanged().
		listView.setLastUpdateTime();
		listView.setScrollLoadEnabled(true);
		ListView realListView = listView.getRefreshableView();
		realListView.setAdapter(adapter);

		listView.doPullRefreshing(true, 0);

		listView.setPullLoadEnabled(true);
		realListView.setCacheColorHint(Color.TRANSPARENT);
		int space11 = (int) getResources().getDimension(R.dimen.space_10);

		realListView.setDivider(getResources().getDrawable(
				R.drawable.item_div_bg));
		realListView.setDividerHeight((int) getResources().getDimension(
				R.dimen.space_10));

		realListView.setSelector(R.drawable.sel_background);
		realListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores positions outside the loaded comments before indexing into them.
				if(position<comments.size()){
					Comment comment = comments.get(position);
					Intent intent = new Intent(getActivity(),
							BookCommentDetailsActivity.class);
					intent.putExtra("id", comment.getCommentId());
					intent.putExtra("bookid", comment.getBookId());
					// Opens the detail screen with pagetype 1. Its result returns to
					// onActivityResult under REQUEST_CODE_DETAIL.
					intent.putExtra("pagetype", 1);
					startActivityForResult(intent,
							BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
				}
			}
		});

		listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// Setting page to 0 before loading restarts paging from the beginning. Because
				// refreshing becomes true, the loaded result replaces the current list.
				page = 0;
				loadComments();
				refreshing = true;
			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				loadComments();
				refreshing = false;
			}
		});
	}

	/**
	 * 分页加载评论
	 */
	private void loadComments() {
		int userId = AppUtils.getAppContext(getActivity()).getUserId();

		CommentLoader myCommentLoader = new CommentLoader(getActivity(), page,
				userId, new CommentLoader.MyCommentsCallback() {

					@Override
					public void onCancelled() {
						if (refreshing) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
					}

					@Override
					public void onError() {
						if (refreshing) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
					}

					@Override
					public void onLoaded(int reason, int page,
							List<Comment> pageComments, int commentCount) {
						// A non-empty batch is appended, or replaces the list when refreshing, and
						// the loader's page is stored as the next one to request.
						if (pageComments != null && pageComments.size() != 0) {
							if (refreshing) {
								comments.clear();
							}
							comments.addAll(pageComments);
							NovelMyCommentFragment.this.page = page;
						} else {
							if (comments != null && comments.size() != 0) {
							}
							// After an empty batch, the empty text shows only if no comments are
							// held. Example: a refresh that returns nothing while five rows are
							// shown keeps those five rows, and the empty text stays hidden.
							updateEmptyState();
						}
						if (refreshing) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
						adapter.notifyDataSetChanged();
					}
					
					@Override
					public void onFailed() {
						if (refreshing) {
							listView.onPullDownRefreshComplete();
						} else {
							listView.onPullUpRefreshComplete();
						}
						
					}
				});

		myCommentLoader.setType(1);
		myCommentLoader.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL
				&& data != null && resultCode == Activity.RESULT_OK) {
			int delId = data.getIntExtra("del_id", 0);
			// A positive del_id wins, and the reply count extras are not read.
			if (delId > 0) {
				removeComment(delId);
			} else {
				int id = data.getIntExtra("id", 0);
				if (id > 0) {
					int replyCount = data.getIntExtra("reply_count", 0);
					// Only the reply count is applied here. A missing reply_count extra sets it to
					// 0.
					updateReplyCount(id, replyCount);
				}
			}
		}
	}

	/**
	 * 移除已删除的评论
	 */
	protected void removeComment(int id) {
		int count = comments.size();
		// Removes only the first matching comment. The break stops the loop because count was read
		// before the removal shrank the list.
		for (int i = 0; i < count; i++) {
			Comment comment = comments.get(i);
			if (comment.getCommentId() == id) {
				comments.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void updateEmptyState() {
		// Does nothing until both views are bound. Otherwise it toggles between the list and the
		// empty text based on whether any comments are held.
		if (emptyText != null && listView != null) {
			if (comments != null && comments.size() > 0) {
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

			} else {
				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 回复后更新评论回复数量
	 */
	protected void updateReplyCount(int id, int replyCount) {
		int count = comments.size();
		Comment comment;
		for (int i = 0; i < count; i++) {
			comment = comments.get(i);
			if (comment.getCommentId() == id) {
				comment.setReplyCount(replyCount);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
