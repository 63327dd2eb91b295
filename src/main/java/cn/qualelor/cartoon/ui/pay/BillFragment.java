/*
 * Shows a user's coin transaction history, either spending (type 0) or top-ups, as an expandable
 * list grouped by year, and fetches it page by page. onActivityCreated loads the first page with
 * start 0. Each pull-up loads from nextStart, which is set from the end value of the last
 * non-empty reply. A first-page reply replaces the years list, which the adapter also holds, and
 * later pages are merged into it. The empty and error views react only to the first page.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BillAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.Bill;
import cn.qualelor.cartoon.bean.BillListData;
import cn.qualelor.cartoon.bean.BillYear;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.widget.PullToRefreshExpandableListView;

import com.netlib.http.core.HttpResponse;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class BillFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

	private ExpandableListView listView;
	private List<BillYear> years = new ArrayList<BillYear>();
	private BillAdapter adapter;
	private PullToRefreshExpandableListView refreshLayout;
	private LinearLayout emptyView;// 空结果view
	private LinearLayout errorView;// 网络错误view

	/**
	 * 消费记录：0，充值记录：1
	 */
	private int billType;
	/**
	 * Offset sent as start on the next request. It stays 0 until a non-empty reply arrives, then
	 * takes that reply's end value.
	 */
	private int nextStart;

	/**
	 * Type 0 shows spending records and any other value shows top-ups, as the billType check in
	 * initViews decides. onCreate reads the value back under the same key.
	 */
	public static BillFragment newInstance(int type) {
		BillFragment fragment = new BillFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			billType = args.getInt("type");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_bill, null);
		initViews(root);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views and adapter that the request callbacks touch
		// already exist.
		loadBills(nextStart);
	}

	private void initViews(View root) {
		emptyView = (LinearLayout) root.findViewById(R.id.ll_bill_empty);
		TextView emptyDesc = (TextView) emptyView.findViewById(R.id.tv_empty_desc);

		errorView = (LinearLayout) root.findViewById(R.id.ll_bill_error);
		errorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying starts again from the first page, so a successful reply replaces the
				// list and hides this view.
				nextStart = 0;
				loadBills(nextStart);
			}
		});

		if (billType == 0) {
			emptyDesc.setText(R.string.no_consume);
		} else {
			emptyDesc.setText(R.string.no_recharge);
		}

		refreshLayout = (PullToRefreshExpandableListView) root.findViewById(R.id.lv_bill);
		listView = (ExpandableListView) refreshLayout.getRefreshableView();
		listView.setGroupIndicator(null);
		listView.setSelector(R.drawable.sel_background);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Positions index straight into years and each group's result list, because the
				// adapter was given this same years list.
				Bill bill = years.get(groupPosition).getResult().get(childPosition);
				Intent intent = new Intent(getActivity(), BillDetailActivity.class);
				intent.putExtra("orderId", bill.getId());
				// Passes billType on to the detail screen under the same type key.
				intent.putExtra("type", billType);
				startActivity(intent);
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// Returning true consumes group clicks, so groups stay expanded as expandAllGroups
				// left them.
				return true;
			}
		});

		// 设置adapter
		adapter = new BillAdapter(getActivity(), years);
		listView.setAdapter(adapter);

		// Only pull-up is enabled, and it pages forward through onPullUpToRefresh. Pull-down
		// refresh is off and its callback is empty.
		refreshLayout.setPullLoadEnabled(true);
		refreshLayout.setPullRefreshEnabled(false);
		refreshLayout.setOnRefreshListener(this);
	}

	/**
	 * 显示空结果view
	 */
	private void showEmpty() {
		emptyView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * 显示错误view
	 */
	private void showError() {
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	private void hideEmptyAndError() {
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	private void loadBills(final int start) {
		AppUtils utils = AppUtils.getInstance(getActivity());
		int userId = utils.getUserId();
		HttpRequest2 request = new HttpRequest2(getActivity(),
				BillListData.class, new HttpRequest2.SuccessCallback() {

					@Override
					public void onSuccess(Object o) {
						if (o != null) {
							BillListData result = (BillListData) o;
							List<Bill> datas = result.getDatas();
							if (datas != null && datas.size() != 0) {
								// A first-page reply replaces whatever was loaded, while later
								// pages are appended to the existing groups.
								if (start == 0) {
									years.clear();
									hideEmptyAndError();
								}
								// For example, if the server returns end 20, the next pull-up
								// sends start 20.
								nextStart = result.getEnd();
								BillYear year = null;
								long lastTimes = 0;
								// 按年份分组，同一年的账单放入最后一组
								for (Bill bill : datas) {
									// Each bill is compared with the last group in years, so a
									// later page whose first bill falls in the same year continues
									// that group. Only neighbouring bills merge, so years arriving
									// as A, A, B, A give three groups.
									if (years.size() > 0) {
										year = years.get(years.size() - 1);
										lastTimes = year.getTimes();
									}
									// Bill times are in seconds and are scaled to milliseconds for
									// the comparison. With no groups yet, lastTimes is 0 and year
									// is null, so the first bill normally opens a new group.
									if (StringUtils.isSameYear(bill.getTimes() * 1000L, lastTimes * 1000L)) {
										if (year != null) {
											year.getResult().add(bill);
										}
									} else {
										year = new BillYear();
										year.setTimes(bill.getTimes());
										year.getResult().add(bill);
										years.add(year);
									}
								}
								expandAllGroups();
							} else {
								// An empty later page leaves the list unchanged. Only an empty
								// first page shows the empty view.
								if (start == 0) {
									showEmpty();
								}
							}
						}
					}
				});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			
			@Override
			public void onFinish() {
				// Ends the pull-up loading indicator when the request finishes.
				refreshLayout.onPullUpRefreshComplete();
			}
		});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			
			@Override
			public void onError(HttpResponse error) {
				// A failed later page keeps the loaded list and does not show the error view.
				if (start == 0) {
					showError();
				}
			}
		});
		request.setUrl(ApiUrls.BILL_URL);
		request.addParam("userid", userId);
		request.addParam("start", start);
		request.addParam("is_type", billType);
		request.setApi(true, "get_user_coin_transaction_log");
		request.execute();
	}

	/**
	 * 展开所有组
	 */
	private void expandAllGroups() {
		// Notifies first so the list sees new groups, then expands every index up to the adapter's
		// group count.
		adapter.notifyDataSetChanged();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}

	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadBills(nextStart);
	}
}
