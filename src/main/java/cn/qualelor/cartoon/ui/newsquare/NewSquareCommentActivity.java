/*
 * Lists the current user's comment messages with pull-to-refresh and load-more, and both gestures
 * reuse loadComments. Pull-to-refresh resets the start offset to 0, while load-more sets it to the
 * cursor the last response returned. Responses build up in the comments list, which is handed to
 * the adapter, and the empty-state tip follows that list's size. Requests are tagged with the
 * activity and cancelled in onDestroy.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReplyCommentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyCommentItemBean;
import cn.qualelor.cartoon.bean.NewSquareMyCommentBean;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.JsonResponseCallback;

/**
 * @desc 我的评论
 */

public class NewSquareCommentActivity extends BaseActivity {

    ARecyclerView recyclerView;
    ReplyCommentAdapter adapter;
    AppContext appContext;
    /**
     * Holds every loaded page in order. It is cleared only when a response reports start 0.
     */
    ArrayList<MyCommentItemBean> comments;
    //分页
    int endCursor;
    /**
     * Offset sent with each request; 0 asks for the first page.
     */
    int start = 0;
    private SwipeRefreshLayout refreshLayout;
    RelativeLayout tipLayout;
    RelativeLayout backLayout;
    TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_newsquare_comment);
        comments = new ArrayList<>();
        HashMap<String,String> map = new HashMap<>();
        map.put("圈子评论消息","圈子评论消息");
        EventTracker.trackEvent(this,map,"event_plaza_comment_msg_pv","event_plaza_comment_msg_uv",274);
        appContext = (AppContext) getApplicationContext();
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With start back at 0 the response reports start 0, so handleResult drops the old
                // rows before adding the new ones.
                start = 0;
                loadComments();
            }
        });
        adapter = new ReplyCommentAdapter(this);
        recyclerView = (ARecyclerView) findViewById(R.id.recyclerView);
        recyclerView.init(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //加载更多
                if (endCursor != 0){
                    // The previous response's cursor becomes the next offset; for example, end 20
                    // requests start 20.
                    start = endCursor;
                    loadComments();
                }
            }
        });
        tipLayout = (RelativeLayout)findViewById(R.id.tip_layout);
        backLayout = (RelativeLayout)findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView)findViewById(R.id.title_txt);
        titleText.setText("评论");
        loadComments();
    }

    private void loadComments() {

        ((GetRequestBuilder)HttpClient.get().url(ApiUrls.SQUARE_MY_COMMENT)).
                addParam("userid",appContext.getUserId()+"").
                addParam("start",start+"").
                tag(this).build().execute(new JsonResponseCallback(this,NewSquareMyCommentBean.class) {
            @Override
            public void onResponse(Object response, int id) {
                handleResult((NewSquareMyCommentBean)response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure only the refresh spinner stops; the list and the cursor stay as they
                // were.
                super.onError(call, e, id);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            public void handleResult(NewSquareMyCommentBean response, int id) {
                super.onResponse(response, id);
                if (response != null) {
                    endCursor = response.getEnd();
                    // An end of 0 turns load-more off, and any other value keeps it on for the
                    // next page.
                    if (endCursor == 0){
                        recyclerView.setLoadMoreFreshing(false);
                    }else {
                        recyclerView.setLoadMoreFreshing(true);
                        recyclerView.setOnLoadFinish(true);
                    }
                    ArrayList<MyCommentItemBean> responseData = response.getData();
                    // An empty or missing page leaves the list untouched, so a refresh that
                    // returns no rows keeps the old rows on screen.
                    if (responseData!=null && responseData.size()!=0){
                        // Keyed on the start value the server sends back, not on the local start
                        // field.
                        if (response.getStart() == 0){
                            comments.clear();
                        }
                        comments.addAll(responseData);
                        adapter.setComments(comments);
                        adapter.notifyDataSetChanged();
                    }
                    updateEmptyState();
                }
                // The spinner stops after every successful callback, including one with a null
                // body.
                if (refreshLayout != null){
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Shows the tip and hides the list while no comments are held, and does the reverse otherwise.
     */
    private void updateEmptyState() {

        if (comments.size() != 0){
            tipLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }else {
            tipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still tagged with this activity.
        HttpClient.getInstance().cancelTag(this);
    }
}
