/*
 * Shows a short preview of a book's comments, using the host activity intent's "bookid" extra, and
 * opens the full comment screens. initViews wires the views, starts loadComments and builds the
 * adapter over commentList. When the paged request succeeds, commentList is rebuilt from at most
 * one author review followed by reader comments; the adapter is then notified and
 * updateCommentVisibility switches between the list and the empty layout. Deleting a comment
 * through the adapter reloads the list. Tapping an item opens the detail screen if PublishCooldown
 * allows it. The all-comments button, the enter-list text and an author-review click open
 * BookAllCommentActivity. onDestroy releases the GIF text views the adapter holds.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentListAdapter3;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.PagedApiRequest;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.comment.BookAllCommentActivity;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;

public class NovelCommentFragment extends BaseFragment {
	public static final String EXTRA_BOOK_ID = "bookid";

	private String bookId;
	
	private AppContext appContext;

	private CommentListAdapter3 commentAdapter;

	private List<Comment> commentList = new ArrayList<Comment>();
	/**
	 * Filled only by loadLatestComments, which keeps at most one entry.
	 */
	private List<Comment> latestComments = new ArrayList<Comment>();
	
	private TextView commentTip;
	private TextView allCommentButton;
	private PublishCooldown loginChecker;

	private NestedScrollView commentScrollView;
	private NestedScrollView noCommentLayout;
	private TextView enterCommentListView;
	
	/**
	 * Taken from the last successful paged response and passed to the all-comments screen as
	 * "authorNum".
	 */
	private int authorNum;// 作者评论数
	
	private NovelDetailInfo detailInfo;

	public static NovelCommentFragment newInstance() {
		NovelCommentFragment fragment = new NovelCommentFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {

		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		CollectManager2.clearFlags();
		// Inflated with a null parent, so the container plays no part in the root's layout
		// parameters.
		View view = inflater.inflate(R.layout.tiaoman_square_fragment, null);
		initViews(view);
		return view;
	}

	private void initViews(final View view) {
		appContext = AppUtils.getAppContext(getContext());
		// The book id comes from the activity's intent, not from fragment arguments; newInstance
		// supplies an empty bundle.
		bookId = getActivity().getIntent().getStringExtra("bookid");
		loginChecker = new PublishCooldown();
		HugeListView commentsList=(HugeListView) view.findViewById(R.id.comments_list);
		
		commentTip=(TextView)view.findViewById(R.id.commene_tip);
		commentScrollView=(NestedScrollView)view.findViewById(R.id.sc_comment);
		noCommentLayout=(NestedScrollView)view.findViewById(R.id.ll_no_comment);
		enterCommentListView=(TextView)view.findViewById(R.id.tv_enter_comment_list);
		
		allCommentButton = (TextView) view.findViewById(R.id.all_comment_btn);
		// commentAdapter is assigned just below, and the success callback of this request uses it.
		loadComments(bookId,0);
		commentAdapter = new CommentListAdapter3(getActivity(), commentList, 1,new CommentListAdapter3.OnCommentDeletedListener() {
			@Override
			public void onCommentDeleted(int id, int index) {
				// Any deletion reloads the preview from the server, replacing commentList rather
				// than removing one row.
				loadComments(bookId, 0);
			}
		});
		commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
			@Override
			public void onCommentItemClick(int position) {
				// The tap is ignored when PublishCooldown.tryProceed returns false.
				if (!loginChecker.tryProceed(getActivity())) return;
				// position indexes commentList, the same list the adapter shows, so it picks the
				// tapped row's comment.
				Comment comment = commentList.get(position);
				Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
				intent.putExtra("id", comment.getCommentId());
				intent.putExtra("bookid", comment.getBookId());
				intent.putExtra("pagetype", 1);
				startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_REPLY);
			}
		});
		commentsList.setAdapter(commentAdapter);
		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		allCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAllComments(false);
			}
		});
		enterCommentListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAllComments(false);
			}
		});
		
		commentAdapter.setAuthorCommentListener(new CommentListAdapter3.OnAuthorCommentClickListener() {
			
			@Override
			public void onAuthorCommentClick() {
				openAllComments(true);
			}
		});
	}

	protected void openAllComments(boolean authorComment) {
		Intent intent = new Intent(getActivity(), BookAllCommentActivity.class);
		// Sent as an int here, while the detail screen gets the comment's own book id.
		intent.putExtra("bookid", StringUtils.toInt(bookId));
		intent.putExtra("type", 1);
		
		try {
			// A host that is not a NovelNewDetailActivity throws ClassCastException, which is
			// swallowed; detailInfo then keeps its earlier value, null at first, and the book-info
			// extra is left out.
			detailInfo = ((NovelNewDetailActivity)getActivity()).detail;
		} catch (Exception e) {
			//noop
		}
		
		if (detailInfo!=null) {
			// Only the book id, thumbnail and title are copied into a fresh object for the intent.
			NovelDetailInfo info = new NovelDetailInfo();
			info.setBookid(detailInfo.getBookid());
			info.setThumb(detailInfo.getThumb());
			info.setTitile(detailInfo.getTitle());
			
			intent.putExtra("novelbookinfo", info);
		}
		
		intent.putExtra("authorNum", authorNum);
		
		if(authorComment){
			// Only the author-review path sends pagetype 2; the other two entry points send no
			// pagetype.
			intent.putExtra("pagetype", 2);//作者点评进入
		}
		
		startActivity(intent);
	}

	public void loadLatestComments(String bookId, int start) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("ui", "NovelDetailActivity");
		params.put("ui_id", "NovelDetailActivity");
		params.put("bid", bookId);
		params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
		// The request always asks for the first page, with start 0.
		params.put("start", 0);
		new HttpRequest(HttpManager.getInstance(getContext()).getClient(), getContext(),
				ApiEndpoints.authorCommentUrl, params, null, false,
				new HttpRequest.ResponseListener() {
					@Override
					public void onSuccess(Object dataObj, int inc, int currentCount, int currentPage, int totalCount) {
						ArrayList<Comment> comments = (ArrayList<Comment>) dataObj;
						// An empty reply leaves the earlier latestComments in place instead of
						// clearing it.
						if (comments.isEmpty()) return;
						latestComments.clear();
						// only the newest comment is kept
						int size = Math.min(comments.size(), 1);
						for (int i = 0; i < size; i++) {
							latestComments.add(comments.get(i));
						}
					}

					@Override
					public void onFailure(HttpResponse response) {
					}

					@Override
					public void onError(RequestError error) {
					}
				});
	}

	public void loadComments(String bookId, int start) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("ui", "NovelDetailActivity");
		params.put("ui_id", "NovelDetailActivity");
		params.put("bid", bookId);
		params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
		new PagedApiRequest(HttpManager.getInstance(getContext()).getClient(), getContext(),
				ApiEndpoints.commentList300Url, params, null, false,
				new PagedApiRequest.PagedResponseListener() {
					@Override
					public void onSuccess(Object dataObj, int inc,
							int currentCount, int currentPage,
							int totalCount, int authonCount) {

						
						System.out.println("-----------dataObj:"+dataObj);
						// The author count goes both to the all-comments screen and to the adapter
						// as its comment type.
						authorNum = authonCount;
						commentAdapter.setCommentType(authonCount);
						
						// Both "author_data" and "comment_data" are read and sized without null
						// checks, so the reply must contain both lists.
						Map<String, ArrayList<Comment>> comments = ( Map<String, ArrayList<Comment>>)dataObj;

						ArrayList<Comment> authorComment = comments.get("author_data");// 作者点评
						ArrayList<Comment> commentData = comments.get("comment_data");// 读者评论
						ArrayList<Comment> top2Data=new  ArrayList<Comment>();
						commentList.clear();
						// Worked cases: 1 author review and 5 reader comments give 3 rows (the
						// review and the first two); 1 review and 2 comments give 3; no review and
						// 5 comments give all 5, since that branch has no cap.
						if (authorComment.size()!=0) {
							commentList.add(0, authorComment.get(0));
							if (commentData.size()!=0) {//如果作者点评不为空并且读者评论的个数大于2，取前两个评论显示
								if(commentData.size()>2){
									for (int i = 0; i < 2; i++) {
										top2Data.add(commentData.get(i));
									}
									commentList.addAll(top2Data);
								}else if(commentData.size()!=0){
									commentList.addAll(commentData);
								}	
							}
						}else{//作者点评为空时候,
							if (commentData.size()!=0) {
								commentList.addAll(commentData);
							}
						}

						commentAdapter.notifyDataSetChanged();
						// Layouts change only on success; failure and error leave the current
						// views as they are.
						updateCommentVisibility();
					}

					@Override
					public void onFailure(HttpResponse response) {
					}

					@Override
					public void onError(RequestError error) {
					}
				});
	}
	
	protected void updateCommentVisibility() {
		// With no comments only the scroll view and the empty layout are swapped; commentTip and
		// allCommentButton keep their previous visibility.
		if (commentList != null && commentList.size() != 0) {
			commentTip.setVisibility(View.GONE);
			allCommentButton.setVisibility(View.VISIBLE);
			commentScrollView.setVisibility(View.VISIBLE);
			noCommentLayout.setVisibility(View.GONE);
		} else {
			commentScrollView.setVisibility(View.GONE);
			noCommentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each non-null GIF view is destroyed, then the list is cleared and nulled so a later
		// check skips this block.
		if(commentAdapter!=null&&commentAdapter.gifTexts!=null){
			for (GifTextView gifTextView : commentAdapter.gifTexts) {
				if(gifTextView!=null){
					gifTextView.destroy();
				}
				
			}
			commentAdapter.gifTexts.clear();
			commentAdapter.gifTexts = null;
		}
		
	}

}
