/*
 * Lists recommended novels page by page. The intent gives the list type, the title and a urlType
 * that selects one of two endpoints. requestNovels posts the user id and the start position, plus
 * the type when urlType is 0, and parses the reply as a list of NovelDetailInfo. The list view's
 * scroll listener asks for the next page when its last row shows. The loading flag is set after
 * each request is queued and cleared in every callback, which blocks overlapping requests. Tapping
 * a row opens the book detail through BookNavigator, passing the row's data along.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.JsonBaseBean;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelRecommendActivity extends BaseActivity {
    private RequestQueue httpClient;
    private ListView listView;
    private NovelDetailAdapter adapter;
    protected String tag = "NovelRecommendActivity";
    private boolean loading = false;
    private List<NovelDetailInfo> novels = new ArrayList<NovelDetailInfo>();
    private int currentStart = 0;
    /**
     * Start position returned by the last response. A value of 0, before the first reply or when
     * the server sends it, stops further page requests.
     */
    private int nextStart = 0;
    private int recommendType = 0;
    private int urlType=0;
    private int defaultUrlType=1;
    private String url = ApiUrls.NOVEL_RECOMMEND_URL;
    
    public static final int TYPE_A=19;
    public static final int TYPE_B=24;
    public static final int TYPE_C=25;
    public static final int TYPE_D=26;
    public static final int TYPE_E=29;
    
    public static final int TYPE_DEFAULT=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_recommend);
		setPageName(tag);

        TextView titleView= (TextView)findViewById(R.id.title_txt);
        httpClient = new RequestQueue(this);
        Intent intent=getIntent();
        recommendType=intent.getIntExtra("type",0);
        titleView.setText(intent.getStringExtra("title"));
        RelativeLayout backLayout=(RelativeLayout)findViewById(R.id.back_layout);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        urlType=intent.getIntExtra("urlType", 0);
        // urlType 1 picks the alternate endpoint and any other value the main one; only urlType 0
        // also sends the type parameter.
        if (defaultUrlType==urlType) {
        	url = ApiUrls.NOVEL_RECOMMEND_ALT_URL;
		}else {
			url = ApiUrls.NOVEL_RECOMMEND_URL;
		}
        initList();
	}

	/**
	 * 初始化列表展示
	 */
	 public void initList(){
	        listView=(ListView)findViewById(R.id.book_list);
	        adapter=new NovelDetailAdapter(this,novels);
	        listView.setAdapter(adapter);
	        // The first page is requested with currentStart 0, before the listeners are set.
	        requestNovels(currentStart, recommendType,url);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	                NovelDetailInfo novelDetailInfo=(NovelDetailInfo)novels.get(position);
	                BookNavigator.openBookDetail(NovelRecommendActivity.this,""+novelDetailInfo.getBookid(),false,novelDetailInfo);

	            }
	        });
	        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            }

	            // The bottom test passes once the last visible row is the last item: 10 rows from
	            // index 10 in a list of 20 gives 20 >= 20. An empty list also passes, as 0 + 0 >=
	            // 0, so the nextStart check is what stops it.
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                //判断是否到底部
	                if (firstVisibleItem+visibleItemCount>=totalItemCount) {
	                    Log.d("search", "on bottom");
	                    if (nextStart==0 || loading) {
	                        return;
	                    }
	                    currentStart = nextStart;
	                    requestNovels(currentStart,recommendType,url);

	                }
	            }
	        });
	    }

	 /**
	     * 请求小说内容
	     */
	    public void requestNovels(int start,int bid,String requestUrl){
	        AppContext ac = AppUtils.getAppContext(this);
	        Map<String,Object> parameters=new HashMap<String, Object>();

	        parameters.put("ui",tag);
	        parameters.put("ui_id",0);
	        // Guests are sent user id 0.
	        int userId = ac.isLogin() ? ac.getLoginUid() : 0;
	        parameters.put("userid",userId);
	        if (urlType==0) {
	        	parameters.put("type", bid);
			}
	      
	        parameters.put("start",start);
	        // The TypeToken makes the response parse as a JsonBaseBean holding an ArrayList of
	        // NovelDetailInfo, and onSuccess receives that list as data.
	        HttpRequest2 httpRequest=new HttpRequest2(httpClient, this, requestUrl, 1, parameters, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>() {
            }.getType(), true, new HttpRequest2.HttpCallback() {
                @Override
                public void onSuccess(Object data, String msg, int status, int next, int code) {
                    List<NovelDetailInfo> items = (ArrayList<NovelDetailInfo>) data;
                    // A status of 0 makes this reply replace the list; any other status appends
                    // it.
                    if (status == 0) {
                        novels.clear();
                    }
                    novels.addAll(items);
                    adapter.notifyDataSetChanged();
                    nextStart = next;
                    loading = false;
                }

                @Override
                public void onFail(HttpResponse httpResponse) {
                    loading = false;
                }

                @Override
                public void onRequestError(RequestError requestInfo) {
                    loading = false;
                }
            });
            httpRequest.execute();
            // Set after the request is queued; each of the three callbacks clears it.
            loading = true;

    }
	
	

	
}
