/*
 * Shows the signed-in user's point bill as a list that grows page by page. initViews sets up the
 * list with pull-up loading only and requests the first page from offset 0. Each later pull-up
 * requests the page at nextStart. The success callback appends items to pointBills, the adapter's
 * backing list, and advances nextStart to the end value the server returns.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.PointBillAdapter;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.loader.PointBillRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.PointBillItem;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PointBillActivity extends Activity implements PullToRefreshBase.OnRefreshListener<ListView> {
	private ArrayList<PointBillItem> pointBills = new ArrayList<PointBillItem>();
	private PullToRefreshListView refreshListView;
	private TextView titleTxt;
	private PointBillAdapter adapter;
	/**
	 * Offset for the next pull-up. It is set only from a nonzero end, so it stays 0 until such a
	 * page arrives.
	 */
	private int nextStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_bill);
		initViews();
	}

	private void initViews() {
		titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText(R.string.point_bill);
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		refreshListView = (PullToRefreshListView) findViewById(R.id.listview_point_bill);
		ListView listView = refreshListView.getRefreshableView();
		adapter = new PointBillAdapter(this, pointBills);
		listView.setAdapter(adapter);
		refreshListView.setPullLoadEnabled(true);
		// Pull-down refresh is off, so onPullDownToRefresh does nothing and loading happens only
		// on pull-up.
		refreshListView.setPullRefreshEnabled(false);
		loadPoints(0);
		setupRefresh();
	}

	private void setupRefresh() {
		refreshListView.setOnRefreshListener(this);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadPoints(nextStart);
	}

	private void loadPoints(int start) {
		AppContext appctx = AppUtils.getAppContext(this);
		// Without an app context no request is sent.
		if (appctx != null) {

			int userId = appctx.getUserId();
			PointBillRequest request = new PointBillRequest(this, userId, start);
			request.setCallback(new ApiRequest.ApiCallback() {
				@Override
				public void onFinish() {

				}

				@Override
				public void onError(ApiError error, Map<String, Object> headers,
						Map<String, File> attachments) {
					refreshListView.onPullUpRefreshComplete();
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result, Map<String, Object> headers,
						Map<String, File> attachments) {
					Map<String, Object> data = (Map<String, Object>) result;
					// start and end must be present as Integers; unboxing a missing one throws.
					int start = (Integer) data.get("start");
					int end = (Integer) data.get("end");

					ArrayList<PointBillItem> list = (ArrayList<PointBillItem>) data
							.get("list");

					// An empty page shows the no-more-data toast only when items are already
					// listed; an empty first page shows nothing.
					if (list == null || list.size() == 0) {
						if (pointBills != null && pointBills.size() != 0) {
							AppUtils.showToast(PointBillActivity.this,
									R.string.no_more_data);
						}
					} else {
						// A page at start 0 replaces the list instead of appending to it, so
						// reloading the first page does not duplicate items.
						if (start == 0) {
							pointBills.clear();
						}
						pointBills.addAll(list);
					}

					adapter.notifyDataSetChanged();
					refreshListView.onPullUpRefreshComplete();
					// An end of 0 stops paging: nextStart keeps its previous value and a toast is
					// shown. For example, a page returning end 20 makes the next pull-up load from
					// 20.
					if (end == 0) {
						AppUtils.showToast(PointBillActivity.this,
								R.string.msg_nomore_fail);
					} else {
						nextStart = end;
					}
				}

				@Override
				public void onException(RequestError error,
						Map<String, Object> headers,
						Map<String, File> attachments) {
					// Errors and exceptions only stop the loading indicator, leaving the list and
					// nextStart as they were.
					refreshListView.onPullUpRefreshComplete();
				}
			});
			request.execute();

		}
	}
}
