/*
 * Shows one rank's entries in a list that only grows by pull-up paging. onCreate reads the rank id
 * from the intent's id extra, builds the list view and RedneckAdapter over rankList with pull-down
 * turned off, and loads page 0. loadRank stops with a toast when there is no network; otherwise it
 * runs a RedneckLoader with the page, the logged-in user id and rankId. Its result callback reads
 * start and end from the request parameters, stores end as nextPage and appends the returned
 * entries, while the error callbacks only close the pull-up indicator.
 */
package cn.qualelor.cartoon.ui.rank;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RedneckAdapter;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.RedNecksRankInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.RedneckLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RednecksRankActivity extends BaseActivity  {
    
    public static final String RANK_TYPE_KEY = "rank_type";//排行类型key
    public static final String RANK_LABEL_KEY = "rank_label";
    public static final int PAGE_SIZE_DEFAULT = 5;
    /**
     * Starts at 0 and is replaced by the request's end value whenever a result arrives with a
     * non-zero end.
     */
    protected int nextPage;//下一页的page
    
    private RedneckAdapter<RedNecksRankInfo> rankAdapter;//适配器
    
    private int rankId;
    private int rankLabel;//当前显示的排行榜标签   
    
    private List<RedNecksRankInfo> rankList = new ArrayList<RedNecksRankInfo>();//所有排行列表
    
    private PullToRefreshListView rankListView;//可刷新listview
    private View placeLayout;//放置可刷新listview的容器控件    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setPageName("RednecksRankActivity");
      setContentView(R.layout.layout_tuhao);
      findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
      Intent intent = getIntent();
      rankLabel = intent.getIntExtra(RANK_LABEL_KEY, 0x00);
      //id就是排行的id
      rankId = intent.getExtras().getInt("id");
      TextView titleText = (TextView) findViewById(R.id.title_txt);
      titleText.setText(R.string.rednecks_rank);
      this.placeLayout = findViewById(R.id.place_layout_id);
      // The list is built in code and added to placeLayout, which has to be a LinearLayout for the
      // cast to succeed.
      this.rankListView = new PullToRefreshListView(this);
      // With pull refresh off, onPullDownToRefresh in the listener below does nothing, and pages are only
      // appended.
      this.rankListView.setPullRefreshEnabled(false);
      this.rankListView.setBackgroundColor(Color.parseColor("#f6f6f6"));
      ((LinearLayout) this.placeLayout).addView(this.rankListView);
      this.rankListView.setScrollLoadEnabled(true);
      // The adapter is given rankList, the list that the result callback appends to before calling
      // notifyDataSetChanged.
      this.rankAdapter = new RedneckAdapter<RedNecksRankInfo>(this, rankList);
      
      ListView lv = this.rankListView.getRefreshableView();
      lv.setAdapter(this.rankAdapter);
      lv.setCacheColorHint(getResources().getColor(R.color.full_transparent));
      lv.setDivider(getResources().getDrawable(R.drawable.under_line));
      lv.setDividerHeight((int) getResources().getDimension(R.dimen.space_1)); 
      lv.setSelector(R.drawable.sel_background); 
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
         
        }
      });

      this.rankListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
          @Override
          public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
          {
          }
          
          @Override
          public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
          {
             // Each pull-up asks for the stored nextPage. Until a result with a non-zero end
             // arrives, this stays 0, the same page as the first load.
             loadRank(nextPage);
          }
      });
      
      loadRank(0);
  }
    
    private void loadRank(int page){
      AppContext appContext = AppUtils.getAppContext(this);
      // When offline, a toast is shown and no loader starts, so nextPage and the list stay
      // unchanged.
      if (!appContext.isNetworkConnected())
      {
          AppUtils.showToast(this,
                  R.string.network_not_connected);
          return;
      }
      int loginUid = appContext.getUserId();
      System.out.println("loginUid----"+loginUid);
          // The request carries the page, the logged-in user id and rankId.
          RedneckLoader loader = new RedneckLoader(this,page,loginUid,rankId);
          loader.setCallback(new  RequestTask.ResultCallback2(){
            @Override
            public void onResult(Object result,
                Map<String, Object> postParams, Map<String, File> fileParams) {
              // result is cast without a check, so the callback assumes the loader delivers a List
              // of RedNecksRankInfo.
              List<RedNecksRankInfo> bookList = (List<RedNecksRankInfo>) result;
              // The indicator is closed first, so it ends even if result is null or end is 0.
              RednecksRankActivity.this.rankListView.onPullUpRefreshComplete();
              if (bookList != null)
              {
                  boolean updated = false;
                  // Both start and end are unboxed from postParams, so each must be present as an
                  // Integer, or unboxing throws NullPointerException.
                  int pageNum = (Integer) postParams.get("start");
                  int nextPageNum = (Integer) postParams.get("end");
                  
                  // Example: end 3 sets nextPage to 3 and appends any returned entries. End 0
                  // discards the page entirely and keeps the old nextPage, so the next pull-up
                  // repeats the same request.
                  if (nextPageNum !=0)
                  {
                    RednecksRankActivity.this.nextPage = nextPageNum;
                    if (!bookList.isEmpty())
                    {
                      RednecksRankActivity.this.rankList.addAll(bookList);
                      updated = true;
                    }
                    
                    if (updated)
                    {
                      RednecksRankActivity.this.rankAdapter.notifyDataSetChanged();
                    }
                  }
              }
            }
            @Override
            public void onResponse(RequestError requestError,
                Map<String, Object> postParams,
                Map<String, File> fileParams) {
              // onResponse and onError only close the indicator. The list and nextPage are kept,
              // so the next pull-up retries the same page.
              RednecksRankActivity.this.rankListView.onPullUpRefreshComplete();
            }
            @Override
            public void onError(ApiException e,
                Map<String, Object> postParams,
                Map<String, File> fileParams) {
              RednecksRankActivity.this.rankListView.onPullUpRefreshComplete();
            }
            @Override
            public void onFinished() {
            }});
          
          loader.start();
      
    }
}
