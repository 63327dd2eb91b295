/*
 * Shows a paged list of feedback issues from the server and links to a separate report screen.
 * onCreate builds the views, loads the first page with refresh true, then enables load-more, whose
 * callback loads the next page with refresh false. Both paths run through loadIssues and
 * parseIssues and share pageStart. Each successful response sets pageStart to the server's "end",
 * and the next request sends it back as "start". onDestroy resets a static field of
 * KnExpandableTextView.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReportUsefulAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ReportUsefulInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.widget.KnExpandableTextView;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Call;

public class ReportUsefulIssueAc extends BaseActivity implements View.OnClickListener {

    private ReportUsefulAdapter mAdapter;
    private ARecyclerView recyclerView;
    private TextView signButton;
    private AppContext appContext;
    /**
     * 返回
     */
    private View back;
    /**
     * Paging cursor sent as "start". It is 0 for the first load and is then replaced by the "end"
     * value of each successful response.
     */
    private int pageStart = 0;
    private EventTracker2 presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_report_useful_issue);
        appContext = AppUtils.getAppContext(mThis);
        presenter = new EventTracker2(this);
        initViews();
        setListeners();
    }

    private void initViews() {
        back = findViewById(R.id.back_layout);
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText("意见反馈");
        recyclerView = (ARecyclerView) findViewById(R.id.rv_issue);
        signButton = (TextView) findViewById(R.id.sign_layout);
        mAdapter = new ReportUsefulAdapter(mThis);
        recyclerView.init(mThis).setAdapter(mAdapter);
        // This is the only call with refresh true, and pageStart is still 0 here, so the first
        // page replaces the adapter's data.
        loadIssues(true);

    }

    public void setListeners() {
        back.setOnClickListener(this);
        signButton.setOnClickListener(this);

        //加载更多
        recyclerView.enableLoadMore();
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more requests the page starting at the pageStart left by the previous
                // response.
                loadIssues(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_layout:
                if (presenter != null) {
                    presenter.onEvent("反馈其他问题", 563);
                }
                AppUtils.startActivity(mThis, ZpReportActivity.class);

                break;
            case R.id.back_layout:
                finish();
                break;
        }
    }

    /**
     * On success the body is handed to parseIssues with the same refresh flag. On a network error
     * only setOnLoadFinish(true) runs, leaving pageStart and the adapter unchanged, so the next
     * load-more resends the same start.
     */
    private void loadIssues(final boolean refresh) {
        HttpClient.get()
                .url(ApiUrls.USEFUL_ISSUE_LIST)
                .addParam("userid", appContext.getUserId() + "")
                .addParam("start", pageStart + "")
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        recyclerView.setOnLoadFinish(true);
                    }

                    public void handleResponse(String response, int id) {
                        parseIssues(response, refresh);
                    }
                });


    }

    /**
     * Any code other than 0 ends loading without touching the data or the cursor. On success the
     * payload is nested as data.end and data.data, so a response whose data.end is 20 makes the
     * next request use start=20. On a load-more, an end of 0 calls setLoadMoreFreshing(false)
     * instead of setOnLoadFinish(true), and the items are appended either way.
     */
    private void parseIssues(String response, boolean refresh) {
        int code = JsonUtils.getJsonInt(response, "code");
        if (code == 0) {
            String dataStr = JsonUtils.getJsonString(response, "data");
            pageStart = JsonUtils.getJsonInt(dataStr, "end");
            String json = JsonUtils.getJsonString(dataStr, "data");
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type, so Gson builds ReportUsefulInfo
            // objects and not raw maps.
            List<ReportUsefulInfo> list = gson.fromJson(json, new TypeToken<List<ReportUsefulInfo>>() {
            }.getType());
            if (refresh) {
                mAdapter.setData(list);
                recyclerView.setOnLoadFinish(true);
            } else {
                if (pageStart == 0) {
                    recyclerView.setLoadMoreFreshing(false);
                } else {
                    recyclerView.setOnLoadFinish(true);
                }
                mAdapter.addData(list);
            }
        } else {
            recyclerView.setOnLoadFinish(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mCollapsedStatus is reached through the class, so it is shared by every
        // KnExpandableTextView. Setting it to null here stops this screen's state from carrying
        // into later uses.
        KnExpandableTextView.mCollapsedStatus = null;
    }
}
