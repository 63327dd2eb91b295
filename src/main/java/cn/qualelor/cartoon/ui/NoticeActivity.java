/*
 * Shows notices in a pull-to-refresh list that is created in code and added to a placeholder
 * layout. Pull-down resets the page to 0 and pull-up requests the next page, both through
 * loadNotices. Its callback clears or appends to the shared notices list according to the
 * refreshing field, then completes the matching pull gesture. Tapping a notice opens its target
 * according to its type and marks it read.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NoticeAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.NoticeLoadTask;
import cn.qualelor.cartoon.model.NoticeInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity{

	private PullToRefreshListView refreshView;
	private List<NoticeInfo> notices;
	private NoticeAdapter adapter;
	private boolean refreshing;
	/**
	 * Page sent with the next request; after each non-empty result it becomes the pageId that came
	 * back.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		TextView txt= (TextView)findViewById(R.id.title_txt);
		txt.setText("通知");
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.back_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Created before initViews because the adapter keeps this same list and every later change
		// is made to it in place.
		notices = new ArrayList<NoticeInfo>();
		this.initViews();
	}

	public void initViews() {
		LinearLayout placeLayout = (LinearLayout) this.findViewById(R.id.place_layout_id);

		refreshView = new PullToRefreshListView(this);
		refreshView.setLastUpdateTime();
		placeLayout.addView(refreshView);
		// Scroll loading and pull-up both lead to onPullUpToRefresh, which appends the next page.
		refreshView.setScrollLoadEnabled(true);
		ListView listView = refreshView.getRefreshableView();

		adapter = new NoticeAdapter(this, notices);
		listView.setAdapter(adapter);
		refreshView.doPullRefreshing(true, 0);
		refreshView.setPullLoadEnabled(true);

		listView.setCacheColorHint(0);
		int paddingLeft = (int) getResources().getDimension(R.dimen.space_10);
		listView.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
		listView.setDividerHeight((int) getResources().getDimension(R.dimen.space_10));
		listView.setSelector(R.drawable.sel_background);

		refreshView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> listViewPullToRefreshBase) {
				page = 0;
				loadNotices();
				refreshing = true;
			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> listViewPullToRefreshBase) {
				refreshing = false;
				loadNotices();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {

				NoticeInfo info = notices.get(arg2);
				// type 0 has no target to open
				if (info.getType() != 0) {
					// Type 1 opens a book and type 4 a novel, both parsing the target as an int
					// id; type 2 opens the target as a url in AdvertiseWebActivity; any other
					// non-zero type only marks the notice read.
					if (info.getType() == 1) {

						BookNavigator.openBook(NoticeActivity.this, Integer.parseInt(info.getTarget()), null);

					} else if (info.getType() == 2) {

						Intent intent = new Intent(NoticeActivity.this, AdvertiseWebActivity.class);
						intent.putExtra("url", info.getTarget());
						AppUtils.startActivity(NoticeActivity.this, AdvertiseWebActivity.class, intent);
					}else if(info.getType()  == 4){
						BookNavigator.openNovel(NoticeActivity.this, Integer.parseInt(info.getTarget()), null);
					}
					// Read state changes only for non-zero types, since type 0 never reaches here.
					notices.get(arg2).setReadState(1);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The callback reads the refreshing field when the response arrives, not when the request is
	 * made, so it follows whatever value the field holds at that moment.
	 */
	public void loadNotices() {
		int pageSize = AppUtils.getAppContext(this).getPageSize();
		NoticeLoadTask task = new NoticeLoadTask(this, pageSize, page, new NoticeLoadTask.NoticeLoadCallback() {
			@Override
			public void onLoaded(int pageId, List<NoticeInfo> noticeInfos) {
				// A null or empty page shows the no-more toast and leaves both list and page
				// unchanged, even on a refresh.
				if (noticeInfos != null && noticeInfos.size() != 0) {

					if (refreshing) {
						NoticeActivity.this.notices.clear();
					}
					NoticeActivity.this.notices.addAll(noticeInfos);
					page = pageId;
				} else {
					AppUtils.showToast(NoticeActivity.this, R.string.msg_nomore_fail);
				}
				if (refreshing) {
					refreshView.onPullDownRefreshComplete();
				} else {
					refreshView.onPullUpRefreshComplete();
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure() {
				// Failure, error and cancel change no data; they only complete the pull gesture so
				// the indicator stops.
				if (refreshing) {
					refreshView.onPullDownRefreshComplete();
				} else {
					refreshView.onPullUpRefreshComplete();
				}
			}

			@Override
			public void onError() {
				if (refreshing) {
					refreshView.onPullDownRefreshComplete();
				} else {
					refreshView.onPullUpRefreshComplete();
				}
			}

			@Override
			public void onCancel() {
				if (refreshing) {
					refreshView.onPullDownRefreshComplete();
				} else {
					refreshView.onPullUpRefreshComplete();
				}
			}

		});
		task.load();
	}

}
