/*
 * Shows the signed-in user's point bill as a list that grows page by page when the user pulls up
 * at the bottom. loadPage sends a PointBillRequest for a start offset. Its callback adds the
 * returned BookInfo rows to items, which the PointBillAdapter shares by reference, and stores the
 * reply's end in pageEnd as the next offset. initViews requests offset 0 first, and each later
 * pull passes the stored pageEnd.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PointBillAdapter;
import cn.qualelor.cartoon.api2.BookInfo;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.PointBillRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PointBillActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>  {

	private TextView titleView;
	private PullToRefreshListView listView;
	private PointBillAdapter adapter;
	/**
	 * The list handed to the adapter; it is changed in place and never replaced, so
	 * notifyDataSetChanged alone redraws the rows.
	 */
	private ArrayList<BookInfo> items = new ArrayList<BookInfo>();
	/**
	 * Offset for the next page, taken from the last reply's end; it stays 0 until a reply with a
	 * nonzero end arrives.
	 */
	private int pageEnd = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_bill);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_txt);
		titleView.setText(R.string.point_bill);
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.finishOnClick(this));
		listView = (PullToRefreshListView) findViewById(R.id.listview_point_bill);
		ListView actualView = listView.getRefreshableView();
		adapter = new PointBillAdapter(this, items);
		actualView.setAdapter(adapter);
		// Only the bottom pull loads more; pull-down refresh is turned off, which is why
		// onPullDownToRefresh does nothing.
		listView.setPullLoadEnabled(true);
		listView.setPullRefreshEnabled(false);
		// The first page starts at offset 0, so its reply clears items before adding rows.
		loadPage(0);
		bindListeners();
	}
	
	private void bindListeners() {
		listView.setOnRefreshListener(this);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Passes the end of the last reply; while no nonzero end has arrived this is 0, which asks
		// for the first page again and replaces items.
		loadPage(pageEnd);
	}
	
	private void loadPage(int pageStart) {
		AppContext ctx = AppUtils.getAppContext(PointBillActivity.this);
		// No request is sent when the app context is missing.
		if (ctx != null) {
			int userId = ctx.getUserId();
			PointBillRequest request = new PointBillRequest(PointBillActivity.this, userId, pageStart);
			request.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object data, Map<String, Object> params,
						Map<String, File> files) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) data;
					// Unboxing assumes the reply map carries start and end as Integer values.
					int start = (Integer) map.get("start");
					int end = (Integer) map.get("end");
					@SuppressWarnings("unchecked")
					ArrayList<BookInfo> tempItems = (ArrayList<BookInfo>) map.get("list");
					if (tempItems != null && tempItems.size() != 0) {
						// A reply for offset 0 replaces the list; for example, start 0 with 10
						// rows leaves exactly those 10 rows, and any other start appends them.
						if (start == 0) {
							items.clear();
						}
						items.addAll(tempItems);
					} else {
						if (items != null && items.size() != 0) {
						}
					}
					adapter.notifyDataSetChanged();
					// An end of 0 leaves pageEnd unchanged, so the next pull repeats the previous
					// offset.
					if (end != 0) {
						pageEnd = end;
					}
				}

				@Override
				public void onResponse(RequestError error,
						Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onError(ApiException apiException,
						Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinished() {
					// Runs for every reply, a page, a server error or a failure, so the loading
					// indicator always stops.
					listView.onPullUpRefreshComplete();
				}
			});
			request.start();
		}
	}

}
