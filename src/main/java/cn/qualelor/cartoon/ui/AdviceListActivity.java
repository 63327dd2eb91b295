/*
 * Lists the current user's feedback threads in a pull-to-refresh list and opens
 * AdviceDetailActivity for the thread that is tapped. Pull-down resets lastId to 0 and replaces
 * the list. Pull-up sends the stored lastId and appends the page it gets back. The
 * AdviceListCallback decides for each response whether to clear the list, append to it or mark the
 * end of the data, and which refresh gesture to finish. The first load starts on its own only for
 * a logged-in user.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AdviceListAdapter;
import cn.qualelor.cartoon.loader.AdviceListRequest;
import cn.qualelor.cartoon.loader.AdviceListRequest.AdviceListCallback;
import cn.qualelor.cartoon.model.AdviceSummary;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

//用户反馈列表页
public class AdviceListActivity extends Activity {
	/**
	 * Paging cursor: 0 requests the first page, and the field changes only when a response carries
	 * items.
	 */
	protected int lastId;

	private PullToRefreshListView refreshList ;
	private LinearLayout container ;
	private AdviceListAdapter adapter ;
	private List<AdviceSummary> adviceItems = new ArrayList<AdviceSummary>();
	private AppContext appContext;
	/**
	 * Read once in onCreate and reused by both refresh handlers.
	 */
	int userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advice_list_activity);
		appContext = AppUtils.getAppContext(this);
		userId = appContext.getUserId();
		findViewById(R.id.report_back).setOnClickListener(AppUtils.getBackListener(this));
		container = (LinearLayout)findViewById(R.id.place_layout_id);
		refreshList = new PullToRefreshListView(this);
		refreshList.setLastUpdateTime();
		container.addView(refreshList);
		refreshList.setScrollLoadEnabled(true);
		adapter = new AdviceListAdapter(this,adviceItems);
		ListView advancedView = refreshList.getRefreshableView();
		advancedView.setAdapter(adapter);
		if(appContext.isLogin()){
			// For a logged-out user the list stays empty until a pull gesture.
			refreshList.doPullRefreshing(true, 0);
		}
		refreshList.setPullLoadEnabled(true);
		advancedView.setCacheColorHint(Color.TRANSPARENT);
		Drawable dividerDraw = getResources().getDrawable(R.drawable.padding_black_line);
		advancedView.setDivider(dividerDraw);
		int padding = (int)getResources().getDimension(R.dimen.space_10);
		advancedView.setPadding(padding, 0, padding, 0);
		int heightInt = (int)getResources().getDimension(R.dimen.point_5);
		advancedView.setDividerHeight(heightInt);
		advancedView.setSelector(R.drawable.sel_background);
		refreshList.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
				// Reset so that a pull-down always asks for the first page.
				lastId = 0;
				loadAdvices(userId,0,0,lastId,true);		
			}

			@Override
			public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {					
				loadAdvices(userId,0,0,lastId,false);
			}
		});
		advancedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The unread count is cleared locally and redrawn before the thread opens, so the
				// badge is gone on return.
				AdviceSummary summary = (AdviceSummary) AdviceListActivity.this.adapter.getItems().get(position);
				summary.setUnreadCount(0);
				adapter.notifyDataSetChanged();
				int adviceId = summary.getAdviceId();
				Intent intent = new Intent(AdviceListActivity.this, AdviceDetailActivity.class);
				// This key must match the "adviceid" extra that AdviceDetailActivity reads.
				intent.putExtra("adviceid", adviceId);
				AppUtils.startActivity(AdviceListActivity.this, AdviceDetailActivity.class, intent);

			}
		});

	}

	/**
	 * Both callers pass 0 for lastUpdate and current; isRefresh chooses between replacing and
	 * appending in the callback.
	 */
	protected void loadAdvices(int userId,int lastUpdate,int current,int lastId,boolean isRefresh){
		AppContext context = AppUtils.getAppContext(this);
		AdviceListRequest request = new AdviceListRequest(context,userId, lastUpdate,current,lastId, isRefresh,new AdviceListCallback() {

			@Override
			public void onLoaded(int lastUpdate,int current,int lastId, int endId, List<AdviceSummary> summarys, boolean isRefresh ) {
				// Set by either clearing or adding, so the adapter is notified once at most per
				// response.
				boolean ischange = false;
				if(isRefresh){
					adviceItems.clear();
					// A refresh starts paging over, so more data is assumed again.
					refreshList.setHasMoreData(true);
					ischange = true;
				}
				if(!summarys.isEmpty()){
					adviceItems.addAll(summarys);
					ischange = true;
				}else{
					// Only an empty pull-up marks the end; an empty pull-down just leaves the
					// cleared list empty.
					if(!isRefresh){
						AppUtils.showToast(AdviceListActivity.this, R.string.msg_nomore_fail);
						refreshList.setHasMoreData(false);
					}
				}
				if(isRefresh){
					refreshList.onPullDownRefreshComplete();
				}else{
					refreshList.onPullUpRefreshComplete();
				}
				if(ischange){
					adapter.notifyDataSetChanged();
				}
				if(!summarys.isEmpty()){
					// The callback's lastId shadows the field. For example, if a pull-down returns
					// lastId 42, the next pull-up sends 42, while an empty page leaves the cursor
					// where it was.
					AdviceListActivity.this.lastId = lastId;
				}
			}

			@Override
			public void onFailed() {	
				// Uses the isRefresh captured from the enclosing call, while onComplete relies on
				// the flag passed to it.
				if(isRefresh){
					refreshList.onPullDownRefreshComplete();
				}else{
					refreshList.onPullUpRefreshComplete();
				}
			}

			@Override
			public void onComplete(boolean refresh) {	
				if(refresh){
					refreshList.onPullDownRefreshComplete();
				}else{
					refreshList.onPullUpRefreshComplete();
				}
			}
		});
		request.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
