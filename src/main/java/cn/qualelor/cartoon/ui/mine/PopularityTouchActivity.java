/*
 * Shows a paged list of popular works as posts in a load-more recycler view and opens a post's
 * detail screen when it is tapped. loadHotWorks requests the hot works list with the user id and
 * the current start offset. Its callback receives the reply as a TieziListBean, stores its end in
 * nextStart and hands the posts to CircleDetailAdapter2. The load-more listener copies nextStart
 * into start before each further request. A Transferee instance is created in onCreate, given to
 * the adapter and destroyed in onDestroy.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.TieziListBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.arecyclerview.ARecyclerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.JsonResponseCallback;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 人气大触
 */
public class PopularityTouchActivity extends BaseActivity implements View.OnClickListener {

    private ARecyclerView listView;
    private CircleDetailAdapter2 adapter;
    private RelativeLayout backLayout;
    private TextView titleView;
    /**
     * Praise state of the tapped post, captured when its detail screen is opened.
     */
    private int isPraise;
    /**
     * Position of the tapped post, also passed to the detail screen as an extra.
     */
    private int clickedPosition;
    private DisplayImageOptions imageLoader;
    private AppContext appContext;
    /**
     * End offset from the last reply; 0 means there is no further page.
     */
    private int nextStart;
    private Transferee transferee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("PopularityTouchActivity");
        setContentView(R.layout.popularity_touch_activity);
        // Created before initViews because the adapter is given this instance.
        transferee = Transferee.getDefault(this);
        imageLoader = AppContext.getDisplayOptions(this);
        appContext = AppUtils.getAppContext(this);
        initViews();
        loadHotWorks();
    }

    private void initViews() {
        listView = (ARecyclerView) findViewById(R.id.rv_hot);
        titleView = (TextView) findViewById(R.id.title_txt);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        titleView.setText("人气大触");
        backLayout.setOnClickListener(this);
        adapter = new CircleDetailAdapter2(PopularityTouchActivity.this, 0);
        adapter = new CircleDetailAdapter2(PopularityTouchActivity.this, 0);
        adapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
            @Override
            public void onPostClick(int position, CircleDetailPostInfo item) {
                if (item != null) {
                    clickedPosition = position;
                    isPraise = item.getIsPraise();
                    Intent intent = new Intent(PopularityTouchActivity.this, CardDetailActivity.class);
                    intent.putExtra("work_id", item.getId());
                    intent.putExtra("position", position);
                    intent.putExtra("show_circle", true);
                    // Request code 600 marks results coming back from the detail screen; work_id,
                    // position and show_circle are passed as extras.
                    startActivityForResult(intent, 600);
                }
            }
        });

        adapter.setTransferee(transferee);
        listView.init(PopularityTouchActivity.this).setAdapter(adapter);
        listView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With nextStart 0 nothing is fetched, so a pull after the last page sends no
                // request.
                if (nextStart != 0) {
                    start = nextStart;
                    loadHotWorks();
                }
            }
        });
        listView.enableLoadMore();


    }

    /**
     * Offset sent with each request; 0 for the first page and the previous reply's end afterwards.
     */
    int start;

    private void loadHotWorks() {

        GetRequestBuilder builder = HttpClient.get().url(ApiUrls.HOT_WORKS_LIST);
        builder.addParam("userid",   ""+(appContext.getUserId()));
        builder.addParam("start",   String.valueOf(start));
        builder.addParam("thid",   "0");
        builder.addParam("type",   "hot_works_list");
        // The request is tagged with this activity, and the callback turns the reply body into a
        // TieziListBean.
        builder.tag(this).build().execute(new JsonResponseCallback(this, TieziListBean.class) {

            @Override
            public void onResponse(Object response, int id) {
                handleResponse((TieziListBean) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // The base error handling runs first, then the load-more footer is finished.
                super.onError(call, e, id);
                listView.setOnLoadFinish(true);
            }

            public void handleResponse(TieziListBean response, int id) {
                // The base onResponse runs before the null check, so it sees null replies too.
                super.onResponse(response, id);
                if (response == null) return;
                nextStart = response.getEnd();
                // End 0 turns load-more off; any other value marks the current load finished, so
                // the next pull fetches from nextStart.
                if (nextStart == 0) {
                    listView.setLoadMoreFreshing(false);
                } else {
                    listView.setOnLoadFinish(true);
                }

                ArrayList<CircleDetailPostInfo> datas = response.getData();
                // A missing or empty post list leaves the adapter's items untouched.
                if (datas != null && datas.size() != 0 && adapter != null) {

                    if (response.getStart() == 0) {
                        adapter.setPosts(datas);
                    } else {
                        adapter.setPosts(datas);
                    }

                }
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after destroy, so a later call finds null and does nothing.
        if (transferee != null){
            transferee.destroy();
            transferee = null;
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_layout:
                finish();
                break;

        }
    }
}
