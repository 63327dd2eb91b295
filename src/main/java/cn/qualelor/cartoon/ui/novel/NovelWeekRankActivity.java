/*
 * Shows a weekly popular-novel ranking in a pull-to-refresh list. loadRank is the single loader:
 * the first load and pull-down fetch from offset 0 and replace the items, while pull-up fetches
 * from nextStart and appends. The request's result map supplies the page as "list" and the next
 * offset as "end", and onFinished completes whichever pull indicator matches the load that was
 * started.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelRankAdapter2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.request.NovelRankRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class NovelWeekRankActivity extends BaseActivity{
	
	private ArrayList<NovelDetailInfo> rankItems = new ArrayList<NovelDetailInfo>();
	/**
	 * Offset used by pull-up. It holds the last nonzero "end", and an end of 0 leaves it
	 * unchanged.
	 */
	private int nextStart; 
	private NovelRankAdapter2 rankAdapter;
	
	private PullToRefreshListView rankList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_week_rank);
		initView();
	}
	
	private void initView(){
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.createBackListener(this));
		((TextView)findViewById(R.id.title_txt)).setText("一周人气");
		rankList = (PullToRefreshListView)findViewById(R.id.refresh_week_rank);
		rankList.setLastUpdateTime();
		rankList.setScrollLoadEnabled(true);
		
		ListView rankView = rankList.getRefreshableView();
		rankAdapter = new NovelRankAdapter2(this,rankItems,0);
		rankView.setAdapter(rankAdapter);
		
		loadRank(0,0,true);
		
		// Pulling down reloads from offset 0 and replaces the list. Pulling up appends from nextStart.
		rankList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadRank(0,0,true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadRank(nextStart,0,false);
			}
		});
		
	}
	
	
	
	private void loadRank(final int start,int biaoqianId,final boolean refresh){
		
		AppContext appcontext = AppUtils.getAppContext(this);
		// Without an app context no request is sent.
		if(appcontext != null){
			int userId = appcontext.getUserId();
			
			final NovelRankRequest request = new NovelRankRequest(this,userId,0,biaoqianId,start,0);
			request.setCallback(new RequestTask.ResultCallback2() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(Object result, Map<String, Object> params,
						Map<String, File> files) {
					
					@SuppressWarnings("rawtypes")
					Map map = (Map)result;
					ArrayList<NovelDetailInfo>  list = (ArrayList<NovelDetailInfo>) map.get("list");
					// "end" is read from the map and unboxed to an int.
					int end = (int)map.get("end");
					
					boolean b4update = false;
					// A refresh always notifies the adapter, even when the new list is empty, so
					// that cleared rows disappear. An append notifies only when new items arrived.
					if(refresh){
						rankItems.clear();
						b4update = true;
					}
					if(list != null && list.size() > 0){
						rankItems.addAll(list);
						b4update = true;
					}
					if(b4update){
						rankAdapter.notifyDataSetChanged();
					}
					
					if(end != 0){
						nextStart = end;
					}
					
				}
				
				// Server errors and failures are ignored here, so the list and nextStart stay as
				// they were.
				@Override
				public void onResponse(RequestError result, Map<String, Object> params,
						Map<String, File> files) {
					
				}
				
				@Override
				public void onFinished() {
					// The indicator is completed before any result is read, matching the kind of
					// load that was started, whether data, a server error or a failure came back.
					if(refresh)
					{
						rankList.onPullDownRefreshComplete();
					}else
					{
						rankList.onPullUpRefreshComplete();
					}
				}
				
				@Override
				public void onError(ApiException e, Map<String, Object> params,
						Map<String, File> files) {
					
				}
			});
			
			request.start();
			
		}
	
		
	}

}
