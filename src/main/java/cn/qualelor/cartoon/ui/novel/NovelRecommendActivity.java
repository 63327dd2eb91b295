/*
 * Shows a paged novel list from one of two endpoints: urlType 1 selects mainUpdateUrl and anything
 * else mainRecommendUrl; only urlType 0 sends the "type" filter. initList attaches the adapter to
 * the shared novelList, requests offset 0 and wires paging. When the list reaches its end and the
 * last reply gave a non-zero next offset, requestNovels fetches that page. Success clears the list
 * for offset 0, appends the rows and stores next; every callback clears loading.
 */
package cn.qualelor.cartoon.ui.novel;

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
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.JsonBaseBean;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelRecommendActivity extends BaseActivity {
	private RequestQueue requestQueue;
	private ListView listView;
	private NovelDetailAdapter adapter ;
	protected String pageName = "NovelRecommendActivity";
	private boolean loading = false;
	private List<NovelDetailInfo> novelList = new ArrayList<>();
	private int start = 0;
	/**
	 * Offset reported by the last reply; 0 means there is no further page, which stops the scroll
	 * listener.
	 */
	private int nextStart = 0;
	private int type = 0;
	private int urlType = 0;
	/**
	 * The urlType value that switches the endpoint to mainUpdateUrl.
	 */
	private int rankUrlType = 1;
	public static final int CODE_19 = 19;
	public static final int CODE_24 = 24;
	public static final int CODE_25 = 25;
	public static final int CODE_26 = 26;
	public static final int CODE_29 = 29;
	public static final int CODE_1 = 1;
	private String url = ApiEndpoints.mainRecommendUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_recommend);
		setPageName(pageName);
		TextView tvTitle = (TextView) findViewById(R.id.title_txt);
		requestQueue = new RequestQueue(this);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		tvTitle.setText(intent.getStringExtra("title"));
		RelativeLayout layoutBack = (RelativeLayout)findViewById(R.id.back_layout);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		urlType = intent.getIntExtra("urlType", 0);
		if(rankUrlType == urlType){
			url = ApiEndpoints.mainUpdateUrl;
		}else{
			url = ApiEndpoints.mainRecommendUrl;
		}
		initList();
	}

	public void initList() {
		listView = (ListView)findViewById(R.id.book_list);
		adapter = new NovelDetailAdapter(this,novelList);
		listView.setAdapter(adapter);
		requestNovels(start,type,url);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				NovelDetailInfo infoBean = novelList.get(pos);
				CartoonHelper.openNovelDetail(NovelRecommendActivity.this,""+infoBean.getBookid(),false,infoBean);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView absListview, int i) {
			}

			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
				// An empty list also passes this check (0 + 0 >= 0), so nextStart and loading are
				// what keep it from requesting early or twice.
				if ((firstVisible + visibleCount) >= totalCount) {
					Log.d("search","on bottom");
					if (nextStart != 0 && !loading) {
						start = nextStart;
						requestNovels(start,type,url);
					}
				}
			}
		});
	}

	public void requestNovels(int start, int type, String requestUrl) {
		AppContext appContext = AppUtils.getAppContext(this);
		Map<String, Object> params = new HashMap<>();
		params.put("ui", pageName);
		params.put("ui_id", 0);
		// A logged-out user is sent as userid 0.
		params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
		if(urlType==0){
			params.put("type", type);
		}
		params.put("start",start);
		HttpRequest3.ApiCallback callback = new HttpRequest3.ApiCallback(){
			@Override
			public void onSuccess(Object data, String body, int start, int next, int code) {
				ArrayList<NovelDetailInfo> result = (ArrayList<NovelDetailInfo>)data;
				// This start is the callback's parameter, the offset the reply reports, not the
				// field; 0 replaces the list.
				if(start == 0){
					novelList.clear();
				}
				novelList.addAll(result);
				adapter.notifyDataSetChanged();
				nextStart = next;
				loading = false;
			}

			public void onHttpError(HttpResponse httpResponse) {
				loading = false;
			}

			@Override
			public void onRequestError(RequestError error) {
				loading = false;
			}
		};
		new HttpRequest3(requestQueue, this, requestUrl,
				1, params, new TypeToken<JsonBaseBean<ArrayList<NovelDetailInfo>>>() { }.getType(), true,callback).execute();
		// If a callback ran synchronously inside execute, this would leave loading stuck at true.
		loading = true;
	}
}
