/*
 * Lists the signed-in user's feedback threads in a pull-to-refresh list added to placeLayout at
 * runtime, with a tip shown when there are none. Pulling down reloads from cursor 0 and pulling up
 * continues from nextCursor. Both go through loadAdvices, whose callback merges the page, ends the
 * pull indicator and updates the tip. Tapping a row clears its unread mark and opens
 * AdviceDetailActivity for that thread's id.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AdviceListAdapter;
import cn.qualelor.cartoon.api2.AdviceBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.CommentListRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class AdviceListActivity extends BaseActivity {

	private PullToRefreshListView listView;

	private AppContext appContext;

	private AdviceListAdapter adapter;

	private List<AdviceBean> adviceBeans = new ArrayList<AdviceBean>();

	/**
	 * Cursor for the next pull-up, replaced only by a non-empty page.
	 */
	protected int nextCursor;
	int userId;

	private LinearLayout placeLayout;
	private TextView signLayout;

	private RelativeLayout tipLayout;

	/**
	 * Set while a pull-up request is pending, so a second pull-up ends at once instead of starting
	 * another request.
	 */
	private boolean loadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advice_list_activity);
		appContext = AppUtils.getAppContext(this);

		// Read once here, so every later request uses the user id from when the screen opened.
		userId = appContext.getUserId();

		findViewById(R.id.report_back).setOnClickListener(
				AppUtils.getBackListener(this));

		placeLayout = (LinearLayout) findViewById(R.id.place_layout_id);
		tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
		signLayout = (TextView) findViewById(R.id.sign_layout);

		listView = new PullToRefreshListView(this);
		listView.setLastUpdateTime();
		placeLayout.addView(listView);
		listView.setScrollLoadEnabled(true);
		adapter = new AdviceListAdapter(this, adviceBeans);
		ListView mListView = listView.getRefreshableView();
		mListView.setAdapter(adapter);
		// Only a signed-in user gets a refresh started on open.
		if (appContext.isUserLogged()) {
			listView.doPullRefreshing(true, 0);
		}

		listView.setPullLoadEnabled(true);
		mListView.setCacheColorHint(0);
		Drawable listviewDivider = getResources().getDrawable(
				R.drawable.padding_black_line);
		mListView.setDivider(listviewDivider);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				nextCursor = 0;
				loadAdvices(userId, 0, 0, nextCursor, true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (loadingMore) {
					listView.onPullUpRefreshComplete();
					return;
				}
				loadingMore = true;
				loadAdvices(userId, 0, 0, nextCursor, false);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's unread count is set to 0 locally and redrawn before the detail
				// screen opens with the id under "adviceid", the key AdviceDetailActivity reads.
				AdviceBean adv = (AdviceBean) adapter.getItems().get(position);
				adv.setUnread(0);
				adapter.notifyDataSetChanged();
				int adviceid = adv.getId();
				Intent intent = new Intent(AdviceListActivity.this,
						AdviceDetailActivity.class);
				intent.putExtra("adviceid", adviceid);
				AppUtils.openActivity(AdviceListActivity.this,
						AdviceDetailActivity.class, intent);
			}
		});

		signLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openActivity(AdviceListActivity.this,
						ZpCommonProblemsActivity.class);

			}
		});

	}

	protected void loadAdvices(int userId, int postId, int offset,
			int nextCursor, final boolean refresh) {
		AppContext appContext = AppUtils.getAppContext(this);
		// postId and offset are 0 from both callers here, and the callback hands back the cursor
		// for the next page.
		new CommentListRequest(appContext, userId, postId, offset, nextCursor,
				refresh, new CommentListRequest.CommentListCallback() {
					@Override
					public void onSuccess(int userId, int postId, int nextCursor,
							int offset, List<AdviceBean> adviceLists,
							boolean refresh) {
						boolean needtoUpdate = false;
						// A refresh clears the list and re-enables pull-up loading before the new
						// page is added, so an empty refresh leaves an empty list and shows the
						// tip.
						if (refresh) {
							adviceBeans.clear();
							listView.setHasMoreData(true);
							needtoUpdate = true;
						}
						if (!adviceLists.isEmpty()) {
							adviceBeans.addAll(adviceLists);
							needtoUpdate = true;
						} else if (!refresh) {
							listView.setHasMoreData(false);
						}
						if (refresh) {
							listView.onPullDownRefreshComplete();
						} else {
							loadingMore = false;
							listView.onPullUpRefreshComplete();
						}
						if (needtoUpdate) {
							adapter.notifyDataSetChanged();
						}
						// Example: a refresh returning items with cursor 57 sets nextCursor to 57;
						// an empty pull-up after it leaves 57 in place.
						if (!adviceLists.isEmpty()) {
							AdviceListActivity.this.nextCursor = nextCursor;
						}
						updateTipVisibility();
					}

					@Override
					public void onStart() {
						// The indicator and the loadingMore flag are released as soon as the
						// request starts, before any result.
						if (refresh) {
							listView.onPullDownRefreshComplete();
						} else {
							loadingMore = false;
							listView.onPullUpRefreshComplete();
						}
					}

					@Override
					public void onFailure(boolean refresh) {
						if (refresh) {
							listView.onPullDownRefreshComplete();
						} else {
							loadingMore = false;
							listView.onPullUpRefreshComplete();
						}
						updateTipVisibility();
					}
				}).start();
	}

	/**
	 * The tip shows exactly when there are no threads. placeLayout stays shown so the list can
	 * still be pulled.
	 */
	private void updateTipVisibility() {
		if (tipLayout != null) {
			tipLayout.setVisibility(adviceBeans != null
					&& adviceBeans.size() > 0 ? View.GONE : View.VISIBLE);
		}
		if (placeLayout != null) {
			if (adviceBeans != null && adviceBeans.size() > 0) {
				if (placeLayout.getVisibility() != View.VISIBLE) {
					placeLayout.setVisibility(View.VISIBLE);
				}
			} else {
				placeLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
