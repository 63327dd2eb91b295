/*
 * Shows a pull-to-refresh, paginated list of praise items for the current user, of a kind chosen
 * by the CommentType intent extra. Types 1 and 2 set a title and load at once; type 0 loads
 * nothing, and any other type shows an empty title. Refresh and load-more both go to
 * loadCartoonPraise or loadNovelPraise. These send a PraiseListRequest with user id, page cursor
 * and type, then merge the reply into praiseItems, the list the adapter draws. Items are also
 * dropped when a launched screen returns a deleted id.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.PraiseListAdapter;
import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.loader.PraiseListRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class CommentPraiseActivity extends Activity implements View.OnClickListener,
		XRecyclerView.LoadingListener {

	private RelativeLayout backLayout;
	private TextView titleText;

	private XRecyclerView praiseList;
	private ArrayList<PraiseListItem> praiseItems;
	private PraiseListAdapter praiseAdapter;
	/**
	 * Defaults to 0 when the extra is absent; it is handed to the adapter and sent as the request
	 * type.
	 */
	private int commentType;
	private AppContext appContext;
	/**
	 * Next page value for load-more, taken from the last response's "end". A zero "end" keeps
	 * the previous cursor and turns load-more off until the next refresh.
	 */
	private int endCursor;
	private String TAG = "CommentPraiseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_praise);
		commentType = getIntent().getIntExtra("CommentType", 0);
		titleText = (TextView) findViewById(R.id.title_txt);
		praiseList = (XRecyclerView) findViewById(R.id.comment_praise_list);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		appContext = AppUtils.getAppContext(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		praiseList.setLayoutManager(layoutManager);
		praiseItems = new ArrayList<PraiseListItem>();
		praiseAdapter = new PraiseListAdapter(this,
				praiseItems, commentType);
		praiseList.setAdapter(praiseAdapter);
		praiseList.setLoadingListener(this);
		// With type 0 no request runs and the title keeps its layout value.
		if (commentType != 0) {
			this.loadInitialData();
		}
	}

	private void loadInitialData() {
		switch (commentType) {
		case 1:
			titleText.setText(getResources().getString(
					R.string.cartoon_received_praise));
			this.loadCartoonPraise(0, true);
			break;
		case 2:
			titleText.setText(getResources().getString(
					R.string.novel_received_praise));
			this.loadNovelPraise(0, true);
			break;

		default:
			titleText.setText("");
			break;
		}
	}

	/**
	 * Requests one page starting at page; isRefresh picks which XRecyclerView completion call ends
	 * the spinner, and each callback makes one of them, whether the request succeeds, fails,
	 * errors or is cancelled.
	 */
	private void loadCartoonPraise(final int page, final boolean isRefresh) {
		if (appContext == null) {
			Log.i(TAG, "appContext is null");
			return;
		}
		int userId = appContext.getUserId();
		PraiseListRequest request = new PraiseListRequest(this, userId, page);
		request.setCallback(new ApiRequest.ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(Object result, Map<String, Object> headers,
					Map<String, File> images) {
				Map<String, Object> data = (Map<String, Object>) result;
				// The reply map is read as an Integer under "end" and an ArrayList under "list".
				int end = (Integer) data.get("end");
				ArrayList<PraiseListItem> items = (ArrayList<PraiseListItem>) data
						.get("list");
				// Page 0 clears before adding, so a refresh replaces the list; the clear runs even
				// when the reply is empty, leaving an empty list and a toast.
				if (page == 0) {
					praiseItems.clear();
				}
				if (items == null || items.size() == 0) {
					AppUtils.showToast(CommentPraiseActivity.this, R.string.no_more_data);
				} else {
					praiseItems.addAll(items);
				}

				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
				praiseAdapter.notifyDataSetChanged();
				// For example, end 20 makes the next onLoadMore send page 20; end 0 keeps the old
				// cursor and switches load-more off until onRefresh turns it back on.
				if (end != 0) {
					endCursor = end;
				} else {
					praiseList.setLoadingMoreEnabled(false);
				}
			}

			@Override
			public void onApiError(ApiError error, Map<String, Object> headers,
					Map<String, File> images) {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}

			@Override
			public void onRequestError(RequestError error, Map<String, Object> headers,
					Map<String, File> images) {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}

			@Override
			public void onCancel() {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}
		});
		// The type goes out with the request, so the server sees commentType whichever loader
		// built it.
		request.setType(commentType);
		request.start();
	}

	/**
	 * Same request, merge and completion steps as loadCartoonPraise.
	 */
	private void loadNovelPraise(final int page, final boolean isRefresh) {
		if (appContext == null) {
			Log.i(TAG, "appContext is null");
			return;
		}
		int userId = appContext.getUserId();
		PraiseListRequest request = new PraiseListRequest(this, userId, page);
		request.setCallback(new ApiRequest.ApiCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(Object result, Map<String, Object> headers,
					Map<String, File> images) {
				Map<String, Object> data = (Map<String, Object>) result;
				int end = (Integer) data.get("end");
				ArrayList<PraiseListItem> items = (ArrayList<PraiseListItem>) data
						.get("list");
				if (page == 0) {
					praiseItems.clear();
				}
				if (items == null || items.size() == 0) {
					AppUtils.showToast(CommentPraiseActivity.this, R.string.no_more_data);
				} else {
					praiseItems.addAll(items);
				}

				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
				praiseAdapter.notifyDataSetChanged();
				if (end != 0) {
					endCursor = end;
				} else {
					praiseList.setLoadingMoreEnabled(false);
				}
			}

			@Override
			public void onApiError(ApiError error, Map<String, Object> headers,
					Map<String, File> images) {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}

			@Override
			public void onRequestError(RequestError error, Map<String, Object> headers,
					Map<String, File> images) {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}

			@Override
			public void onCancel() {
				if (isRefresh) {
					praiseList.refreshComplete();
				} else {
					praiseList.loadMoreComplete();
				}
			}
		});
		request.setType(commentType);
		request.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Re-enabled here because a previous reply with end 0 may have turned load-more off.
		praiseList.setLoadingMoreEnabled(true);
		switch (commentType) {
		case 1:
			this.loadCartoonPraise(0, true);
			break;
		case 2:
			this.loadNovelPraise(0, true);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoadMore() {
		// endCursor is still 0 before any reply with a nonzero end, and a page of 0 makes the
		// loader clear the list as if refreshing.
		switch (commentType) {
		case 1:
			this.loadCartoonPraise(endCursor, false);
			break;
		case 2:
			this.loadNovelPraise(endCursor, false);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			int delId = 0;

			// -1 is Activity.RESULT_OK; other result codes leave the list alone.
			if (resultCode == -1) {
				delId = data.getIntExtra("del_id", 0);
				// A missing del_id reads as 0 and is ignored, as are negative ids.
				if (delId > 0) {
					this.removeItemById(delId);
				}
			}
		}
	}

	/**
	 * Collects matches first and then calls removeAll, so the list is not changed while being
	 * indexed; every item with the id goes, including duplicates.
	 */
	protected void removeItemById(int id) {
		if (praiseItems == null && praiseAdapter != null) {
			return;
		}
		int length = praiseItems.size();
		ArrayList<PraiseListItem> removeds = new ArrayList<PraiseListItem>();
		PraiseListItem item;
		for (int i = 0; i < length; i++) {
			item = praiseItems.get(i);
			if (item.getId() == id) {
				removeds.add(item);
			}
		}
		praiseItems.removeAll(removeds);
		praiseAdapter.notifyDataSetChanged();
	}
}
