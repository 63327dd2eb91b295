/*
 * Shows the current user's work comments in a pull-to-refresh list, fetched page by page from the
 * server. A pull-down resets the start cursor and replaces the list, while a pull-up sends the
 * last cursor and appends. startIndex, endCursor and isRefreshing are shared between the refresh
 * listener and the response callbacks, and they decide what is sent and how the reply is merged.
 * The comments list is the same instance the adapter displays, so every change is followed by
 * notifyDataSetChanged. After the first page, and on each resume, updateUnreadState tells the
 * host, through UnreadListener, whether any comment is unread. The host context must implement
 * that interface.
 */
package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareCommentAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.SquareCommentInfo;
import cn.qualelor.cartoon.qcbean.SquareCommentInfoObj;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.square.SquareCommentDetailsActivity;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyWorkCommentFragment extends BaseFragment{
	private PullToRefreshListView refreshList;
	/**
	 * startIndex is the cursor sent as "start" (0 means the first page), and endCursor holds the
	 * "end" value from the latest response.
	 */
	private int startIndex = 0, endCursor;
	private RequestQueue loadingDialog;
	/**
	 * True while a pull-down is running and false for a pull-up; it chooses which completion call
	 * ends the indicator and whether the list is cleared first.
	 */
	private boolean isRefreshing;
	private SquareCommentAdapter2 commentAdapter;
	/**
	 * This same list object is handed to the adapter in initView, so it must be changed in place
	 * and never reassigned.
	 */
	private List<SquareCommentInfo> comments = new ArrayList<SquareCommentInfo>();
	private String pageName = "MyWorkCommentFragment";
	public static MyWorkCommentFragment newInstance(String param1) {
		return new MyWorkCommentFragment();
	}

	public MyWorkCommentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setPageName(pageName);
		View view = inflater.inflate(R.layout.fragment_my_work_comment, container, false);
		loadingDialog = new RequestQueue(getActivity());
		// The list view is found here, before initView runs, because initView configures it
		// immediately.
		refreshList = (PullToRefreshListView) view.findViewById(R.id.comment_pullToRefreshListView);
		initView(view);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException unless the host context implements UnreadListener.
		listener = (UnreadListener) context;
	}

	public void initView(View v) {
		commentAdapter = new SquareCommentAdapter2(getActivity(), 0, comments);
		refreshList.setLastUpdateTime();
		refreshList.setScrollLoadEnabled(true);

		ListView listView = (ListView) refreshList.getRefreshableView();
		listView.setAdapter(commentAdapter);
        // Starts the initial pull-down refresh.
        refreshList.doPullRefreshing(true, 0);
		refreshList.setPullLoadEnabled(true);

		listView.setCacheColorHint(0);
		int padding = (int) getResources().getDimension(R.dimen.space_10);
		listView.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
		listView.setDividerHeight((int) getResources().getDimension(R.dimen.space_2));
		listView.setSelector(R.drawable.sel_background);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				SquareCommentInfo info = comments.get(position);
				// The comment is marked read locally before the detail screen opens, so the list
				// redraws at once and onResume's recount sees it as read.
				info.setRead_state(1);
				commentAdapter.notifyDataSetChanged();
				Intent intent = new Intent(getActivity(), SquareCommentDetailsActivity.class);
				intent.putExtra("id", info.getId());
				intent.putExtra("bookid", info.getBookid());
				intent.putExtra("pagetype", 2);
				intent.putExtra("ismessagecenter", true);
				startActivityForResult(intent, SquareCommentDetailsActivity.DELETE_REQUEST_CODE);
			}
		});

		refreshList.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor asks for the first page, and together with isRefreshing it
				// makes the reply replace the list.
				startIndex = 0;
				isRefreshing = true;
				loadComments();
			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// startIndex is kept, so the request continues from the cursor stored by the
				// previous page.
				isRefreshing = false;
				loadComments();
			}
		});

	}

	/**
	 *
	 * 更新未读数量的回调
	 */
	public void updateUnreadState(List<SquareCommentInfo> commentInfos) {
		// With null or empty input, no listener call is made.
		if (commentInfos == null || commentInfos.size() == 0)
			return;

		// The loop stops at the first unread item after reporting true, and each read item before
		// it reports false; for read states [1,1,0] the calls are false, false, true, and for
		// all-read items false is sent once per item.
		for (SquareCommentInfo info : commentInfos) {
			if (info.getRead_state() == 0) {
				if (listener != null)
					listener.onUnreadStateChanged(true);
				break;
			} else {
				if (listener != null)
					listener.onUnreadStateChanged(false);
			}
		}
	}

	public void loadComments() {
		AppContext app = AppUtils.getAppContext(getActivity());
		// When offline, no request is sent; whichever refresh is running is only ended, so the
		// indicator does not spin forever.
		if (!app.isNetworkConnected()) {
			AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置");
			if (isRefreshing)
				refreshList.onPullDownRefreshComplete();
			else
				refreshList.onPullUpRefreshComplete();
		} else {
			HttpRequest2 request = new HttpRequest2(getActivity(), SquareCommentInfoObj.class,
					new HttpRequest2.SuccessCallback() {
						
						@Override
						public void onSuccess(Object result) {
							SquareCommentInfoObj commentPage = (SquareCommentInfoObj) result;
							List<SquareCommentInfo> commentInfos = commentPage.getData();
							endCursor = commentPage.getEnd();					
							// Only a first-page reply drives the unread state; startIndex is
							// checked here before it is moved to the new cursor below.
							if(startIndex == 0 && commentInfos != null && commentInfos.size()!=0){
								updateUnreadState(commentInfos);
							}
							// On a pull-up with items already shown and the last page already
							// appended (startIndex back at 0), the list and startIndex stay unchanged.
							if (comments != null && comments.size() != 0 && startIndex == 0 && !isRefreshing) {
								// no more data to append
							} else if (commentInfos != null && commentInfos.size() != 0) {
								// A pull-down discards the old items so that the first page
								// replaces them.
								if (isRefreshing) {
									comments.clear();
								}
								comments.addAll(commentInfos);
								// The next pull-up sends this cursor; for example, a first page
								// with end 20 sets startIndex to 20, and a last page with end 0
								// sets it back to 0, which the branch above then treats as nothing
								// more to append.
								startIndex = endCursor;
							}
							if (isRefreshing)
								refreshList.onPullDownRefreshComplete();
							else
								refreshList.onPullUpRefreshComplete();
							commentAdapter.notifyDataSetChanged();
							
							
						}
					});
			request.setErrorCallback(new HttpRequest2.ErrorCallback() {
				
				@Override
				public void onError(HttpResponse response) {
					// On error the list and cursor stay unchanged; only the refresh indicator is
					// ended.
					if (isRefreshing)
						refreshList.onPullDownRefreshComplete();
					else
						refreshList.onPullUpRefreshComplete();
				}
			});
			request.setUrl(ApiUrls.MY_WORK_COMMENT_LIST);
			request.addParam("userid", Integer.valueOf(app.getUserId()));
			// Carries the paging cursor: 0 for a pull-down, otherwise the end value of the
			// previous page.
			request.addParam("start", Integer.valueOf(startIndex));
			request.setShowLoading(false);
			request.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	/**
	 *
	 * 反向更新未读数量
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Recomputes unread state from the loaded list, so items marked read in the click handler
		// are reported after returning from the detail screen.
		updateUnreadState(comments);
	}

	/**
	 *
	 * 未读状态改变的回调
	 *
	 */
	public interface UnreadListener {
		public void onUnreadStateChanged(boolean toUnread);
	}

	/**
	 * Set in onAttach(Context); updateUnreadState checks it for null before each call.
	 */
	public UnreadListener listener;
}
