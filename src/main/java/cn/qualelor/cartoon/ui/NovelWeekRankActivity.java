/*
 * Shows a pull-to-refresh list of the weekly novel ranking, filled page by page from the server.
 * loadRank sends a NovelRankRequest, and its callback first closes whichever refresh indicator
 * started the load. On success it clears or appends to novelList, which the adapter reads
 * directly, then stores the response's "end" value as the cursor for the next pull-up. An "end" of
 * 0 turns scroll loading off. Errors only close the indicator and leave the list and cursor
 * unchanged.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.NovelRankAdapter;
import cn.qualelor.cartoon.loader.NovelRankRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 小说周人气
 */

public class NovelWeekRankActivity extends Activity{

	private PullToRefreshListView refreshListView;

	private NovelRankAdapter adapter;

	private ArrayList<NovelDetailInfo> novelList = new ArrayList<NovelDetailInfo>();

	/**
	 * Page cursor for pull-up loads, copied from the "end" value of the last successful response;
	 * it stays 0 until the first success.
	 */
	private int nextPage ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_week_rank);
		initView();
	}

	private void initView() {
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		

		TextView titleTxt  = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("一周人气(*^__^*)");
		
		refreshListView = (PullToRefreshListView)findViewById(R.id.refresh_week_rank);
		refreshListView.setLastUpdateTime();
        refreshListView.setScrollLoadEnabled(true);
		
		ListView listView = refreshListView.getRefreshableView();
		// The adapter is given novelList itself, so the callback must change this same list and
		// then notify the adapter rather than assign a new list.
		adapter = new NovelRankAdapter(NovelWeekRankActivity.this,novelList,0);
		listView.setAdapter(adapter);
		
		// The first load asks for page 0 with refresh true, so the list is cleared before rows are
		// added.
		loadRank(0, 0, true);
		
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	loadRank(0, 0, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Pull-up sends the stored cursor with refresh false, so the new rows are appended
            	// after the current ones.
            	loadRank(nextPage, 0, false);
            }
        });
	}
	
	/**
	 * paramNextPage is the page cursor and pageSize is passed on unchanged (both callers here pass
	 * 0). refresh chooses between replacing and appending, and which indicator to close. If the
	 * app context is null, no request is sent and the running indicator is not closed.
	 */
	private void loadRank(final int paramNextPage,int pageSize,final boolean refresh){
		AppContext context = AppUtils.getAppContext(this);
		if(context!=null){
			int userId = context.getUserId();
			NovelRankRequest request = new NovelRankRequest(this, userId, 0, pageSize, paramNextPage, 0);
			request.setCallback(new ApiRequest.ApiCallback() {
				@Override
				public void onStart() {
				}
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result, Map<String, Object> params,Map<String, File> files) {
					
					 // The indicator closed must match the gesture that started this load, which
					 // the refresh flag records.
					 if(refresh) {
	                	 refreshListView.onPullDownRefreshComplete();
                    } else {
                         refreshListView.onPullUpRefreshComplete();
                    }
					boolean isNotify = false;
					Map<String,Object> map = (Map<String, Object>) result;
					
					ArrayList<NovelDetailInfo> tempList = (ArrayList<NovelDetailInfo>) map.get("list");
					// The "end" value is cast to Integer and unboxed. For example, end 2 stores 2
					// in the field, and the next pull-up requests page 2.
					int nextPage = (Integer) map.get("end");
					
					// A refresh clears the list even when the new page is empty, so old rows
					// disappear; isNotify makes sure the grid is redrawn in that case.
					if(refresh){
						novelList.clear();
						isNotify = true;
					}
					if(tempList!=null&&tempList.size()>0){
						novelList.addAll(tempList);
						isNotify = true;
					}else{
						AppUtils.showToast(NovelWeekRankActivity.this,R.string.msg_nomore_fail);
					}
					
					if(isNotify){
						adapter.notifyDataSetChanged();
					}
					// When end is 0, scroll loading is disabled and the field keeps its earlier
					// value, so no further pull-up request is made.
					if(nextPage == 0){
						AppUtils.showToast(NovelWeekRankActivity.this,R.string.msg_nomore_fail);
						refreshListView.setScrollLoadEnabled(false);
					}else{
						NovelWeekRankActivity.this.nextPage = nextPage;
						refreshListView.setScrollLoadEnabled(true);
					}
				}
				
				@Override
				public void onApiError(ApiError apiError, Map<String, Object> params,Map<String, File> files) {
					// A failure leaves novelList and nextPage as they were; only the indicator is
					// closed.
					if(refresh) {
						refreshListView.onPullDownRefreshComplete();
					} else {
						refreshListView.onPullUpRefreshComplete();
					}
				}
				
				@Override
				public void onRequestError(RequestError errors, Map<String, Object> params,Map<String, File> files) {
					if(refresh) {
						refreshListView.onPullDownRefreshComplete();
					} else {
						refreshListView.onPullUpRefreshComplete();
					}
				}
			});
			request.execute();
		}
	}
}
