/*
 * Shows a list of theme LabelItems fetched page by page through ThemeListRequest. The first page
 * loads when the screen opens, and later pages load only on pull-up, since pull-down refresh is
 * turned off. Each reply is appended to the shared themes list that the adapter reads. The reply
 * then either stores the next start index in endIndex or sets noMore, and onPullUpToRefresh reads
 * both fields. Clicks open a search screen or close the activity.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.SquareWorkAdapter;
import cn.qualelor.cartoon.loader.ThemeListRequest;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SquareAllThemeActivity extends BaseActivity implements
		OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>  {
	 /** 全部圈子视图 */
    private PullToRefreshListView refreshListView;
    /**标题*/
    private TextView titleText;
    /**返回*/
    private View backLayout;
	private SquareWorkAdapter adapter;
	/**
	 * Read from the launching intent's extras, with 2 as the default; it goes to the adapter and,
	 * as the from extra, to the search screen.
	 */
	private int type;
    /**
     * Stays 0 until a response reports a non-zero end. Each pull-up then requests from this index,
     * until a response reports end 0.
     */
    private int endIndex = 0;
    /** Set when a response reports end 0: no page follows, so a pull-up asks for none. */
    private boolean noMore;

    private EditText searchEdit;
    /**
     * The adapter is built over this same list, so appending here and calling notifyDataSetChanged
     * updates the view; items are only added, so pages accumulate.
     */
    private ArrayList<LabelItem> themes = new ArrayList<LabelItem>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_theme);
		setPageName("SquareAllThemeActivity");
		initViews();
	}
	
	private void initViews() {
		Bundle bundle=getIntent().getExtras();
		type=bundle.getInt("type",2);
        titleText=(TextView) findViewById(R.id.title_txt);
        backLayout=findViewById(R.id.back_layout);
        refreshListView = (PullToRefreshListView) findViewById(R.id.listview_all);
        ListView listView = refreshListView.getRefreshableView(); // 内部ListView对象
        searchEdit = (EditText) findViewById(R.id.square_all_theme_to_search);
        titleText.setText("全部圈子");

        adapter=new SquareWorkAdapter(this, themes, type);
        listView.setAdapter(adapter);
        // Paging happens only at the bottom of the list.
        refreshListView.setPullLoadEnabled(true);
        refreshListView.setPullRefreshEnabled(false);

        // The first page starts at index 0 and skips the empty-page toast, but an end of 0 in this
        // reply still toasts and sets noMore.
        loadThemes(0, false);
        bindListeners();
	}
	private void bindListeners() {
		backLayout.setOnClickListener(this);
        refreshListView.setOnRefreshListener(this);
        searchEdit.setOnClickListener(this);
	}
	/**
	 * Sends one request for the current user starting at startIndex and applies the reply in the
	 * callback. It does nothing without an AppContext or before the adapter exists, which is why
	 * initViews creates the adapter first. isToast only controls the toast for an empty page.
	 */
	private void loadThemes(int startIndex, final boolean isToast) {
		AppContext context = AppUtils.getAppContext(this);
        if (context != null && adapter != null){
            int userId = context.getUserId();
            ThemeListRequest request = new ThemeListRequest(this, userId, 0, startIndex);
            request.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object data, Map<String, Object> requestArgs, Map<String, File> fileMap) {
                    @SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>)data;
                    // The result map must hold non-null Integer values under end and start, or
                    // unboxing fails.
                    int end = (Integer)result.get("end");
                    int start = (Integer)result.get("start");
                    String cdnSmall = (String)result.get("cdn");
                    @SuppressWarnings("unchecked")
					ArrayList<LabelItem> themeArrays = (ArrayList<LabelItem>)result.get("list");
                    if(!themeArrays.isEmpty()){
                    	themes.addAll(themeArrays);
                    }  else {
                    	if (isToast) {
                    		AppUtils.showToast(SquareAllThemeActivity.this, R.string.msg_nomore_fail);
						}
					}
                    // Set before notifyDataSetChanged so the redraw uses this reply's cdn value
                    // for images.
                    adapter.setImageBaseUrl(cdnSmall);
                    adapter.notifyDataSetChanged();
                    // Closes the loading footer on success; onError and onResponse also close it,
                    // so a failed request does not leave the list loading.
                    refreshListView.onPullUpRefreshComplete();
                    // An end of 0 leaves endIndex unchanged and stops further pull-up loads.
                    noMore = (end == 0);
                    // For example, end 20 stores endIndex 20, so the next pull-up asks from 20.
                    // End 0 keeps the old endIndex and shows the no-more toast, which can follow
                    // the empty-page toast.
                    if (end == 0) {
                        AppUtils.showToast(SquareAllThemeActivity.this, R.string.msg_nomore_fail);
					}else{
				    	endIndex = end;
					}
                }

                @Override
                public void onError(ApiException apiError, Map<String, Object> requestArgs, Map<String, File> fileMap) {
                    refreshListView.onPullUpRefreshComplete();
                }

                @Override
                public void onResponse(RequestError requestError, Map<String, Object> requestArgs, Map<String, File> fileMap) {
                    refreshListView.onPullUpRefreshComplete();
                }

                @Override
                public void onFinished() {

                }
				
            });
            request.execute();
        }
	}

	
	
	@SuppressWarnings("static-access")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.square_all_theme_to_search:
			Intent intent = new Intent(this, SquareSearchChildActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("from", type);
			startActivity(intent);
			break;
		case R.id.back_layout:
			finish();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Once noMore is set, no request is sent; the footer closes at once and the toast shows on
		// every pull-up.
		if (noMore) {
			refreshListView.onPullUpRefreshComplete();
			AppUtils.showToast(this, R.string.msg_nomore_fail);
			return;
		}
		// Continues from the end value of the last reply whose end was non-zero.
		loadThemes(endIndex, true);
	}

}
