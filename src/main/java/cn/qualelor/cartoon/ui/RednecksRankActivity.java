/*
 * Shows a paged ranking in a pull-to-refresh list that only loads on pull-up. loadRank asks
 * RankLoader for a page for the user id given in the "id" extra. On success, the reply's "end"
 * parameter becomes nextPage for the next pull-up, and the items are appended to rankList, which
 * backs rankAdapter. Every callback path and the offline path call onPullUpRefreshComplete, so the
 * loading footer is reset.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankAdapter;
import cn.qualelor.cartoon.bean.RedNecksRankInfo;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.loader.RankLoader;
import cn.qualelor.cartoon.api2.RequestError;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RednecksRankActivity extends BaseActivity {
    public static final String EXTRA_RANK_TYPE = "rank_type";
    public static final String EXTRA_RANK_LABEL = "rank_label";
    private View placeLayout;
    private PullToRefreshListView listView;
    private RankAdapter<RedNecksRankInfo> rankAdapter;
    private List<RedNecksRankInfo> rankList = new ArrayList<RedNecksRankInfo>();
    public static final int PAGE_SIZE = 5;
    /**
     * Holds the "end" value from the last successful reply. It starts at 0, the same page that
     * onCreate requests first.
     */
    protected int nextPage;
    private int rankLabel;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RednecksRankActivity");
        setContentView(R.layout.layout_tuhao);
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
        Intent intent = getIntent();
        rankLabel = intent.getIntExtra(EXTRA_RANK_LABEL, 0);
        // Needs the launching intent to carry extras, since getExtras() is read directly. If "id"
        // is missing, userId is 0.
        userId = intent.getExtras().getInt("id");
        TextView titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText(R.string.rednecks_rank);
        placeLayout = findViewById(R.id.place_layout_id);
        // The list is built in code and added to place_layout, which the cast below requires to be
        // a LinearLayout.
        listView = new PullToRefreshListView(RednecksRankActivity.this);
        listView.setPullRefreshEnabled(false);
        listView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        ((LinearLayout) placeLayout).addView(listView);
        // With pull-down off and scroll loading on, reaching the bottom is what calls
        // onPullUpToRefresh.
        listView.setScrollLoadEnabled(true);
        rankAdapter = new RankAdapter<RedNecksRankInfo>(
                RednecksRankActivity.this, rankList);
        ListView internalListView = listView.getRefreshableView();
        internalListView.setAdapter(rankAdapter);
        internalListView.setCacheColorHint(getResources().getColor(
                R.color.full_transparent));
        internalListView.setDivider(getResources().getDrawable(
                R.drawable.under_line));
        internalListView.setDividerHeight((int) getResources().getDimension(
                R.dimen.space_1));
        internalListView.setSelector(R.drawable.sel_background);
        internalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }

        });

        listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(
                    com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                loadRank(nextPage);

            }
        });
        loadRank(0);

    }


    private void loadRank(int page) {
        AppContext appCon = AppUtils.getAppContext(this);
        // When offline, shows a toast and resets the footer without sending a request, and
        // nextPage stays as it was.
        if (!appCon.isNetworkConnected()) {
            AppUtils.showToast(RednecksRankActivity.this, R.string.network_not_connected);
            listView.onPullUpRefreshComplete();
            return;
        }
        int uid = appCon.getLoginUid();
        System.out.println("loginUid----" + uid);
        RankLoader loader = new RankLoader(this, page, uid, userId);
        loader.setCallback(new ApiRequest.ApiCallback() {


            @Override
            public void onFinish() {
            }


            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data, Map<String, Object> param,
                                   Map<String, File> attach) {
                List<RedNecksRankInfo> items = (List<RedNecksRankInfo>) data;
                listView.onPullUpRefreshComplete();
                // When data is null, the footer is reset and nothing else changes, and no toast is
                // shown.
                if (null == items) {
                    return;
                }
                int start = (Integer) param.get("start");
                int end = (Integer) param.get("end");
                boolean refresh = false;
                // An end of 0 is read as "no more", and nextPage is kept. Example: a reply with
                // end 10 and five items sets nextPage to 10, appends the five rows and refreshes,
                // and the next pull-up then passes 10 to RankLoader.
                if (end == 0) {
                    AppUtils.showToast(RednecksRankActivity.this.activityContext,
                            R.string.msg_nomore_fail);
                } else {
                    nextPage = end;
                    // An empty list with a nonzero end still moves nextPage forward but shows the
                    // no-more toast and skips the refresh.
                    if (!items.isEmpty()) {
                        rankList.addAll(items);
                        refresh = true;
                    } else {
                        AppUtils.showToast(RednecksRankActivity.this.activityContext,
                                R.string.msg_nomore_fail);
                    }
                    if (refresh) {
                        rankAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onRequestError(RequestError error,
                                   Map<String, Object> param, Map<String, File> attach) {
                // Both error paths leave nextPage unchanged, so the next pull-up asks for the same
                // page again.
                listView.onPullUpRefreshComplete();
                AppUtils.showToast(RednecksRankActivity.this.activityContext,
                        R.string.msg_nomore_fail);
            }

            @Override
            public void onApiError(ApiError error,
                                   Map<String, Object> param, Map<String, File> attach) {
                listView.onPullUpRefreshComplete();
                AppUtils.showToast(RednecksRankActivity.this.activityContext,
                        R.string.msg_nomore_fail);
            }
        });
        loader.execute();

    }

}
