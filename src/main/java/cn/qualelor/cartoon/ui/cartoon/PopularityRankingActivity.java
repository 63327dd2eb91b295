/*
 * Shows a cartoon popularity ranking in a RefreshListView inside a SwipeRefreshLayout, titled by
 * the name extra and keyed by the type extra. loadRanking fetches one page from
 * ApiUrls.POPULARITY_RANKING using the string cursor pageStart, where "0" means the first page.
 * The response replaces or extends the adapter's rows and then advances pageStart to the returned
 * end value. Pull-to-refresh resets the cursor and clears the adapter, while reaching the list
 * footer loads the next page. No-network and no-data layouts cover the list and request a load
 * again when tapped.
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
import cn.qualelor.cartoon.adapter.RankingAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonRankingBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

/**
 * 人气排行更多
 */

public class PopularityRankingActivity extends BaseActivity implements
		View.OnClickListener {
	private RefreshListView listView;
	private ImageView backButton;
	private RankingAdapter adapter;
	private AppContext appContext;
	private SwipeRefreshLayout refreshLayout;
	private View noNetLayout = null;
	private View noDataLayout = null;
	private TextView titleView;

	/**
	 * Paging cursor sent as the start parameter; "0" selects the first page, and each successful
	 * response replaces it with ranking.getEnd().
	 */
	private String pageStart = "0";

	private String title = "";

	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("PopularityRankingActivity");
		setContentView(R.layout.activity_popularity_ranking);
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().getString("name") != null)
					title = getIntent().getExtras().getString("name");
				type = getIntent().getExtras().getInt("type", 0);
			}
		}

		bindViews();
		setupViews();
		setupListeners();
	}

	private void bindViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.ranking_sfl);
		
		listView = (RefreshListView) findViewById(R.id.ranking_rv);
		
		backButton = (ImageView) findViewById(R.id.back_img);
		titleView = (TextView) findViewById(R.id.title_txt);
		noNetLayout = findViewById(R.id.no_net_layout);
		noDataLayout = findViewById(R.id.no_data_layout);

	}

	private void setupViews() {
		appContext = (AppContext) getApplicationContext();

		titleView.setText(title);
		titleView.setTextColor(getResources().getColor(
				R.color.title_black));
		adapter  = new RankingAdapter(PopularityRankingActivity.this,String.valueOf(type));
		listView.setAdapter(adapter);
		
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// Converts 80 dp to pixels for the spinner's resting offset, for example 160 px at density
		// 2; -100 px is its start offset.
		int pane_offest = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,80, getResources().getDisplayMetrics());
		refreshLayout.setProgressViewOffset(false, -100,pane_offest);
		

		listView.setCacheColorHint(getResources().getColor(R.color.full_transparent)); // 设置拖动时的背景色
		listView.setDivider(getResources().getDrawable(R.color.new_line)); // 设置间隔线
		float dimension = getResources().getDimension(R.dimen.dim1);
		listView.setDividerHeight((int) (dimension));
		listView.setSelector(R.drawable.sel_background);

		pageStart = "0";

		// 默认加载最新的数据
		loadRanking(true);
	}

	private void setupListeners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pageStart = "0";
				adapter.clear();
				loadRanking(true);
			}
		});
		//刷新ListView
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onLoadingMore() {
				loadRanking(false);
			}
		});
		
		listView.setOnItemClickListener(adapter);
		noDataLayout.setOnClickListener(this);
		noNetLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);

	}

	/**
	 * 加载排行数据
	 * 
	 * @param refresh
	 */
	private void loadRanking(final boolean refresh){
		 // Offline, the no-network layout is shown when there are no rows yet, and otherwise only
		 // a toast. The spinner or footer matching the refresh mode is then stopped so the list
		 // does not stay in a loading state.
		 if(!appContext.isNetworkConnected()){
			 if(adapter.getCount()<=0)showNoNetLayout(true);
			 else AppUtils.showToast(this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
			 if(refresh){
				 if(refreshLayout!=null)refreshLayout.setRefreshing(false);
			 }else if(listView !=null)listView.hideFooterView();
		 }else{
			 GetRequestBuilder rb = HttpClient.get();
			 // The ranking URL and its query parameters are set only when type is 0.
			 if (type == 0) {
				 rb.url(ApiUrls.POPULARITY_RANKING)
				 .addParam("userid", String.valueOf(appContext.getUserId()))
				 .addParam("label", String.valueOf(0))
				 .addParam("get_type", String.valueOf(0))
				 .addParam("start", String.valueOf(pageStart))
				 .addParam("home", String.valueOf(0))
				 .sign(false,null);
			
			 }
			 rb.build().execute(new ResultCallback2(){
					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String)response,id);
					}
					@Override
					public void onError(Call call, Exception e, int id) {
						if(refresh){
							if(refreshLayout!=null)refreshLayout.setRefreshing(false);
						}else{
							if(listView !=null)listView.hideFooterView();
						}
					}
					
					public void handleResponse(String response, int id) {
						// Whatever the outcome, the spinner or footer matching the refresh mode is
						// stopped first.
						if(refresh){
							if(refreshLayout!=null)refreshLayout.setRefreshing(false);
						}else{
							if(listView !=null)listView.hideFooterView();
						}
						if(response!=null){
							BaseBean baseBean = GsonUtils.fromJsonToBean(response,CartoonRankingBean.class);
							if(baseBean!=null){
								
		                   	 if(baseBean.getCode() == 0){
		                   		  CartoonRankingBean ranking =(CartoonRankingBean) baseBean.getData();
		                   		 if(ranking!=null){
		                   			 // A refresh from cursor "0" replaces the rows, but only with
		                   			 // a non-empty list. A load with the cursor past "0" appends,
		                   			 // and an empty page shows a no-more-data toast. A refresh
		                   			 // whose cursor is already past "0", as from the retry taps in
		                   			 // onClick, takes the append path.
		                   			 if(refresh&&pageStart.equals("0")){
			                   			if(ranking.getData()!=null&&ranking.getData().size()>0){
				                   			 adapter.setData(ranking.getData());
			                   			 }
			                   		 }else{
			                   			 if(!pageStart.equals("0")){
			                   				 if(ranking.getData()!=null&&ranking.getData().size()>0){
			                   					 adapter.addData(ranking.getData());
			                   				 }else{
			                   					 AppUtils.showToast(PopularityRankingActivity.this, "没有更多数据", Toast.LENGTH_SHORT);
			                   				 }
			                   			 }else AppUtils.showToast(PopularityRankingActivity.this, "没有更多数据", Toast.LENGTH_SHORT);
			                   		 }
		                   		 // The cursor advances on every response with code 0 and a
		                   		 // ranking, including one with an empty list.
		                   		 pageStart = ranking.getEnd();
		                   	 	 }
		                   	 }
							}
						}
						// These run for every response, even when the body is null or yields no
						// bean. The no-network layout is hidden and the no-data layout follows the
						// adapter's row count; onError updates neither.
						showNoNetLayout(false);
						updateEmptyState();
					}
				});
		 }

	}

	/**
	 * 是否显示网络无数据界面
	 * 
	 * @param isShow
	 */
	protected void showNoNetLayout(boolean isShow) {
		// Only switches between GONE and VISIBLE; a layout left INVISIBLE is not changed.
		if (isShow) {// 显示
			if (noNetLayout.getVisibility() == View.GONE)
				noNetLayout.setVisibility(View.VISIBLE);
		} else {
			if (noNetLayout.getVisibility() == View.VISIBLE)
				noNetLayout.setVisibility(View.GONE);
		}
	}



	private void updateEmptyState() {
		
		if (adapter.getCount() <= 0) {
			if (noDataLayout.getVisibility() == View.GONE)
				noDataLayout.setVisibility(View.VISIBLE);
		} else {
			if (noDataLayout.getVisibility() == View.VISIBLE)
				noDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the retry taps in onClick, this resets the cursor and clears the rows before loading,
	 * so the result replaces the list; nothing loads if the adapter is not yet built.
	 */
	public void reload() {
		pageStart = "0";
		if (noDataLayout != null && noDataLayout.getVisibility() == View.VISIBLE)
			noDataLayout.setVisibility(View.GONE);
		if (noNetLayout != null && noNetLayout.getVisibility() == View.VISIBLE)
			noNetLayout.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.clear();
			loadRanking(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.no_data_layout:
		case R.id.no_net_layout:
			loadRanking(true);
			break;
		default:
			break;
		}
	}

}
