/*
 * Shows the results for one circle search keyword that SquareSearchActivity.startSearchResult puts
 * in the Intent. initViews requests the first page from offset 0. Each load-more from the recycler
 * sends the same keyword and click flag with the offset held in nextPage. Each successful response
 * is parsed into a SquareSearchResultBean and appended to resultItems, which is cleared only for
 * offset 0. The adapter then gets the response's cdn base and is notified.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareSearchAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareSearchResultBean;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * 描述:广场搜索结果中心.<br>
 */
public class SquareSearchResultActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout backLayout;
    private ARecyclerView resultRecycler;
    private String searchStr;
    private AppContext appContext;
    /**
     * The offset for the next load-more. It starts at 0 and is updated from each response's end
     * value.
     */
    private int nextPage;
    /**
     * 1 when the search came from a history tap and 0 otherwise. It is sent as the click parameter
     * on every page request.
     */
    private int isClickHistory;
    private LinearLayoutManager layoutManager;

    private ArrayList<SquareSearchResultBean.SquareSearchResultItemBean> resultItems;
    private SquareSearchAdapter resultAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_search_result);
        appContext = AppUtils.getAppContext(mThis);
        initViews();
    }

    private void initViews() {
        searchStr = getIntent().getStringExtra("searchstr");
        isClickHistory = getIntent().getIntExtra("isClickHistory",0);
        titleView = (TextView) findViewById(R.id.title_txt);
        titleView.setText("搜 "+searchStr);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        resultRecycler = (ARecyclerView)findViewById(R.id.rv_search_result);
        layoutManager = new LinearLayoutManager(this);
        resultRecycler.setLayoutManager(layoutManager);
        resultItems = new ArrayList<>();
        resultAdapter = new SquareSearchAdapter(this,resultItems);
        resultRecycler.setAdapter(resultAdapter);
        requestSearch(0,searchStr,isClickHistory);
        backLayout.setOnClickListener(this);
        resultRecycler.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestSearch(nextPage,searchStr,isClickHistory);
            }

        });
    }

    /**
     * 搜索请求
     * @param str
     */
    private void requestSearch(final int start,String str,int isHistoryClick){
        // Posts the user id, keyword, start offset and click flag, signs the request with
        // sign(true, "sc") and tags it with this activity.
        HttpClient.post().url(ApiUrls.SQUARE_SEARCH).addParam("userid",String.valueOf(appContext.getUserId()))
                .addParam("str",str).addParam("start",String.valueOf(start))
                .addParam("click",String.valueOf(isHistoryClick)).sign(true,"sc").tag(this).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object response, int id){
                handleResponse((String)response,id);
            }
            @Override
            public void onError(Call call, Exception e, int id){
                // A failed request only shows an error. nextPage stays the same, so the next
                // load-more asks for the same offset again.
                NetworkUtils.showRequestError(SquareSearchResultActivity.this);
            }
            public void handleResponse(String resultStr,int id){
                JsonUtils jsonUtils = new JsonUtils();
                int code = JsonUtils.getJsonInt(resultStr,"code");
                // Any non-zero code is treated as "no results", and the items already shown are
                // left as they are.
                if(code!=0){
                    AppUtils.showToast(mThis,"搜索内容不存在");
                }else{
                    SquareSearchResultBean resultData= jsonUtils.parseSquareSearchResult(resultStr);
                    ArrayList<SquareSearchResultBean.SquareSearchResultItemBean> nextItems = resultData.getData();
                    int end = resultData.getEnd();
                    if(nextItems!=null && nextItems.size()>0){
                        // Only the offset-0 page replaces the list, and later pages append to it.
                        // An empty page leaves the list alone and shows a toast only when nothing
                        // has been shown yet.
                        if(start==0){
                            resultItems.clear();
                        }
                        resultItems.addAll(nextItems);
                    } else {
                        if(resultItems==null || resultItems.size()==0){
                            AppUtils.showToast(mThis,"搜索内容不存在");
                        }
                    }

                    resultAdapter.setImageBase(resultData.getCdn());
                    resultAdapter.notifyDataSetChanged();

                    // nextPage moves to end when the page had items or end is non-zero. A page
                    // with items and end 20 makes the next load-more send start=20. An empty page
                    // with end 0, or a null page, keeps the old offset.
                    if(nextItems!=null && (nextItems.size()!=0 || end!=0)){
                        nextPage = end;
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_layout:
                this.finish();
                break;
        }
    }
}
