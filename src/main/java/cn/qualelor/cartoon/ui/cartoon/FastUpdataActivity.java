/*
 * Shows a book list with pull-to-refresh and load-more, where the "type" extra picks the endpoint,
 * the "name" extra sets the title and the "sex" extra is sent as a filter. onCreate reads the
 * extras and then sets up views, data and listeners in that order; initData already starts the
 * first load. loadData sends the paging cursor held in start, then either replaces or appends the
 * adapter's items and stores the server's end value back into start for the next page. Overlays
 * for no network and no data are shown or hidden after each load, and a tapped item is tracked
 * before its book opens.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CartoonBookAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.HighsScreBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

public class FastUpdataActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;

	private TextView titleView;

	private SwipeRefreshLayout refreshLayout;
	private ARecyclerView recyclerView;

	private CartoonBookAdapter adapter;

	private AppContext appContext;
	private EventTracker2 loader;

	private View noNetLayout = null;
	private View noDataLayout = null;

	private String pageName = "FastUpdataActivity";

	private String name = "";
	/**
	 * Picks the endpoint in loadData: 0 uses the label list, 1 uses the type list, and any other
	 * value uses the area list. It defaults to 1 when the extra is missing.
	 */
	private int bookType = 1;
	private int sex = 1;

	/**
	 * Paging cursor sent as "start". Refresh resets it to 0 for types 0 and 1 and to 1 for other
	 * types, and every parsed response replaces it with data.getEnd().
	 */
	private int start = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
		setContentView(R.layout.activity_fast_updata);

		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("name") != null) {
				name = getIntent().getExtras().getString("name");
			}
			bookType = getIntent().getExtras().getInt("type", 1);
			sex = getIntent().getExtras().getInt("sex", 1);
		}
		loader = new EventTracker2(this);
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_txt);
		backButton = (ImageView) findViewById(R.id.back_img);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.book_more_sfl);
		recyclerView = (ARecyclerView) findViewById(R.id.book_more_rv);
		noNetLayout = findViewById(R.id.no_net_layout);
		noDataLayout = findViewById(R.id.no_data_layout);
	}

	private void initData() {
		appContext = AppContext.getInstance();

		// Types 0, 1 and 4 to 7 set the first cursor here. Any other type keeps the field's
		// initial 0.
		switch (bookType) {
		case 0:
			start = 0;
			break;
		case 1:
			start = 0;
			break;

		case 4:
		case 5:
		case 6:
		case 7:
			start = 1;
			break;
		}

		titleView.setText(name);

		titleView.setTextColor(getResources().getColor(R.color.title_black));

		adapter = new CartoonBookAdapter(this);

		recyclerView.init(this);
		recyclerView.setAdapter(adapter);

		recyclerView.enableLoadMore();

		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);// 设置背景颜色为白色
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner travels from -100 px to 80 dp converted to pixels; on a density-2 screen
		// that is 160 px.
		refreshLayout.setProgressViewOffset(false, -100,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						80, getResources().getDisplayMetrics()));

		loadData(true);
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		noNetLayout.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resets the cursor to its first-page value so the response replaces the list
				// instead of extending it.
				switch (bookType) {
				case 0:
				case 1:
					start = 0;
					break;

				default:
					start = 1;
					break;
				}
				loadData(true);
			}
		});

		recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				switch (bookType) {
				case 0:
				case 1:

					// If the cursor still holds its first-page value, there is no later page to
					// ask for, so the footer is just closed. For example, on type 1 a response
					// with end 20 lets the next load-more send start=20, but a response with end 0
					// stops paging.
					if (start != 0) {
						loadData(false);
					} else {
						recyclerView.setOnLoadFinish(true);
					}

					break;

				default:

					if (start != 1) {
						loadData(false);
					} else {
						recyclerView.setOnLoadFinish(true);
					}

					break;
				}
			}
		});

		adapter.setOnItemClickListener(new com.arecyclerview.OnItemClickListener<CartoonBookDetailInfo, CartoonBookAdapter.ViewHolder>() {

			@Override
			public void onItemClick(int position, CartoonBookDetailInfo item, CartoonBookAdapter.ViewHolder holder) {
				super.onItemClick(position, item, holder);

				// The click is tracked before navigation with the item's list position.
				requestPage(position, item);

				// A view_type of 0 opens the book from the item itself; any other value opens it
				// by its book id.
				if (item.getView_type() == 0){
					BookNavigator.openBook(FastUpdataActivity.this,item);
				}else{
					BookNavigator.openBookById(FastUpdataActivity.this,item.getBookid());
				}


			}

		});

	}

	/**
	 * 埋点请求方式
	 */
	private void requestPage(int position, CartoonBookDetailInfo item) {
		// The position is passed 1-based (position+1). Types without a case here, such as 2 or 3,
		// record no event.
		if (loader!=null){
			switch (bookType) {
			case 0:
				loader.trackLabelListClick(position+1,item.getId());
				break;

			case 1:
				loader.trackTypeListClick(position+1,item.getId());
				break;
			case 4:
				loader.trackAreaListClick(position + 1,item.getId());
				break;
			case 6:
				// A sex value of 1 goes to the male event, and any other value goes to the female
				// event.
				if (sex==1){
					loader.trackMaleListClick(position + 1,item.getId());
				}else{
					loader.trackFemaleListClick(position + 1,item.getId());
				}
				break;
			case 7:
				loader.trackOtherListClick(position + 1,item.getId());
				break;
			case 5:
				String sexStr = "";
				// Type 5 reports one event and passes the sex as a label string instead of using
				// two event methods.
				if (sex == 1) {
					sexStr = "男";
				} else {
					sexStr = "女";
				}
				loader.trackSexListClick(sexStr,position + 1,item.getId());
				break;
			}
		}
	}

	private void loadData(final boolean refresh) {
		if (!appContext.isNetworkConnected()) {
			// With no network, the full-screen overlay is shown only while the list is empty;
			// otherwise a toast keeps the current items visible.
			if (adapter.getItemCount() <= 0) {
				showNoNetView(true);
			} else {
				AppUtils.showToast(this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
			}

			// Only the indicator for this kind of request is stopped, so neither the spinner nor
			// the load-more footer is left running.
			if (refresh) {
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
			} else {
				if (recyclerView != null) {
					recyclerView.setOnLoadFinish(true);
				}
			}
		} else {

			GetRequestBuilder client = HttpClient.get();

			if (bookType == 0) {

				// Type 0 sends fixed label, get_type and home values of 0 along with the user id.
				client.url(ApiUrls.LABEL_BOOK_LIST);
				client.addParam("userid", String.valueOf(appContext.getUserId()));
				client.addParam("label", String.valueOf(0));
				client.addParam("get_type", String.valueOf(0));
				client.addParam("start", String.valueOf(start));
				client.addParam("home", String.valueOf(0));
				client.sign(false, null);
			} else if (bookType == 1) {
				client.url(ApiUrls.TYPE_BOOK_LIST);
				client.addParam("type", String.valueOf(1));
				client.addParam("start", String.valueOf(start));
				// Only this endpoint calls sign with true as its first argument.
				client.sign(true, null);

			} else {
				client.url(ApiUrls.AREA_BOOK_LIST);
				client.addParam("userid", String.valueOf(appContext.getUserId()));
				client.addParam("type", String.valueOf(bookType));
				client.addParam("sex", String.valueOf(sex));
				client.addParam("start", String.valueOf(start));
				client.sign(false, null);
			}

			client.build().execute(new ResultCallback2() {
				@Override
				public void onResponse(Object response, int id) {
					handleResponse((String) response, id);
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					if (refresh) {
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
					} else {
						if (recyclerView != null) {
							recyclerView.setOnLoadFinish(true);
						}
					}
				}

				public void handleResponse(String response, int id) {

					// Indicators are stopped before parsing, so they close even when the body
					// cannot be used.
					if (refresh) {

						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
					} else {

						if (recyclerView != null) {
							recyclerView.setOnLoadFinish(true);
						}
					}

					if (response != null) {
						BaseBean base = GsonUtils
								.fromJsonToBean(response, HighsScreBean.class);
						// Only a parsed body with code 0 and a payload changes the list or the
						// cursor.
						if (base != null && base.getCode() == 0
								&& base.getData() != null) {
							HighsScreBean data = (HighsScreBean) base.getData();
							showNoNetView(false);

							if (data != null) {
								start = data.getEnd();

								// An end value of 0 means there are no more pages, so the
								// load-more state is turned off.
								if (start == 0) {
									if (recyclerView != null) {
										recyclerView.setLoadMoreFreshing(false);
									}
								}

								if (refresh) {
									// Types 0 and 1 read items from getData(), and other types
									// read getArea_data(). An empty list is ignored, so a refresh
									// that returns nothing keeps the old items.
									switch (bookType) {
									case 0:
										if (data != null && data.getData() != null && data.getData().size()>0){
											adapter.setData(data.getData());
										}
										break;

									case 1:

										if (data != null && data.getData() != null && data.getData().size()>0){
											adapter.setData(data.getData());
										}
										break;

									default:
										if (data != null && data.getArea_data() != null && data.getArea_data().size()>0){
											adapter.setData(data.getArea_data());
										}
										break;
									}
								} else {
									switch (bookType) {
									case 0:
										if (data != null && data.getData() != null && data.getData().size()>0){
											adapter.appendData(data.getData());
										}
										break;
									case 1:
										if (data != null && data.getData() != null && data.getData().size()>0){
											adapter.appendData(data.getData());
										}
										break;
									default:
										if (data != null && data.getArea_data() != null && data.getArea_data().size()>0){
											adapter.appendData(data.getArea_data());
										}
										break;
									}
								}
							}

						}
					}

					// Runs after every response, including unparseable ones, but onError skips it.
					updateEmptyView();
				}
			});
		}
	}

	private void updateEmptyView() {
		// Shows the white no-data overlay only while the adapter holds no items.
		if (adapter.getItemCount() <= 0) {

			if (noDataLayout.getVisibility() == View.GONE) {
				noDataLayout.setVisibility(View.VISIBLE);
			}

			noDataLayout.setBackgroundColor(getResources().getColor(
					R.color.white));
		} else {
			if (noDataLayout.getVisibility() == View.VISIBLE) {
				noDataLayout.setVisibility(View.GONE);
			}
		}
	}

	protected void showNoNetView(boolean show) {
		if (show) {

			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}

			noNetLayout.setBackgroundColor(getResources().getColor(
					R.color.white));
		} else {
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img: {
			finish();
			break;
		}
		case R.id.no_net_layout: {
			// Retries as a refresh, but with the current cursor; unlike onRefresh, it does not
			// reset start first.
			loadData(true);
			break;
		}
		}
	}

}
