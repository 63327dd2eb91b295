/*
 * Shows the posts under one circle tag, named by the "Tagid" and "name" extras, fetched page by
 * page from ApiUrls.CIRCLE_TAG_POSTS with the user id, a start offset and the tag id.
 * Pull-to-refresh reloads from offset 0, and load-more sends nextStart, which handleResponse takes
 * from the "end" value of the previous response. Tapping a post opens CardDetailActivity for a
 * result, and onActivityResult then drops a deleted post or updates its praise count in postList,
 * the list the adapter draws. Requests are tagged with this activity and cancelled in onDestroy,
 * which also releases the list and the image viewer.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter3;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.square.SquareBigImageActivity;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class ZpCircleRetrieveActivity extends BaseActivity implements View.OnClickListener {
    private ARecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private com.transferee.transfer.Transferee transferee;
    private String tagId;
    private String circleName;
    /**
     * Offset for the next load-more request, copied from the last non-zero "end" in a response.
     */
    private int nextStart = 0;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
    private ArrayList<CircleDetailPostInfo> postList = null;
    /**
     * Passed to the adapter as its page type; it stays 0 in this class.
     */
    private int pageType = 0;
    private CircleDetailAdapter3 adapter = null;
    /**
     * Request code for CardDetailActivity; onActivityResult ignores results with any other code.
     */
    private int requestCode = 1;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Created before the layout so initViews can hand it to the adapter; released in
        // onDestroy.
        transferee = com.transferee.transfer.Transferee.getDefault(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        imageLoader = AppContext.getDisplayOptions(this);
        setContentView(R.layout.zp_circle_retrieve);
        readIntentExtras();
        HashMap<String, String> map = new HashMap<>();
        map.put("广场_虫圈_标签详情", "广场_虫圈_标签详情");
        // Counts a page view and a unique view for this screen under the two event names.
        EventTracker.trackEvent(this, map, "event_plaza_circle_tag_read_pv", "event_plaza_circle_tag_read_uv", 263);
        initViews();
    }

    private void readIntentExtras() {
        if (getIntent() == null) {
            finish();
        } else {
            circleName = getIntent().getStringExtra("name");
            tagId = getIntent().getStringExtra("Tagid");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Clears the adapter's loading state when the screen comes back, for example after the
            // detail screen closes.
            adapter.setLoading(false);
        }
    }

    private void initViews() {
        TextView titleLablel = (TextView) findViewById(R.id.title_txt);
        titleLablel.setText(StringUtils.toDisplayText(circleName));
        RelativeLayout rlBackLayout = (RelativeLayout) findViewById(R.id.back_layout);
        recyclerView = (ARecyclerView) findViewById(R.id.xrv_circle_detail);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (postList == null) {
            postList = new ArrayList<CircleDetailPostInfo>();
        }
        // The adapter shares postList, so the response handler and onActivityResult update the
        // rows by editing this list and notifying.
        adapter = new CircleDetailAdapter3(this, postList, pageType, imageLoader);
        adapter.setShowCircleName(true);
        adapter.setTransferee(transferee);
        recyclerView.setAdapter(adapter);
        adapter.setActionListener(new CircleDetailAdapter3.PostActionListener() {
            @Override
            public void onPostAction(int position, CircleDetailPostInfo item) {
                // Passes the list position so the detail screen can send it back in its result.
                openCardDetail(item.getId(), position);
            }
        });
        // Loads the first page with offset 0 before the refresh and load-more listeners are
        // attached.
        loadPosts(0);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts(0);
            }
        });
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //滑动到末尾自动加载
                loadPosts(nextStart);
            }
        });
        recyclerView.enableLoadMore();
        rlBackLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
        }
    }

    @Override
    protected void onBackKeyDown() {
        super.onBackKeyDown();
    }

    private void loadPosts(final int start) {
        AppContext appContext = AppUtils.getAppContext(this);
        // Tagged with this activity so onDestroy can cancel it.
        HttpClient.get().url(ApiUrls.CIRCLE_TAG_POSTS)
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("start", String.valueOf(start))
                .addParam("tag_id", String.valueOf(tagId))
                .tag(this)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure only the network check runs and both spinners stop. postList
                        // and nextStart stay as they were, so a retry asks for the same offset.
                        NetworkUtils.checkNetwork(ZpCircleRetrieveActivity.this);
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        if (recyclerView != null)
                            recyclerView.setLoadMoreFreshing(false);
                    }

                    public void handleResponse(String response, int id) {
                        // A null map skips all handling, including stopping the refresh spinner.
                        Map<String, Object> returnMap = CircleDetailPostInfo.parse(response);
                        if (returnMap != null) {
                            int end = 0;
                            // end defaults to 0 when missing; when present it must be an Integer
                            // for the cast to succeed.
                            if (returnMap.containsKey("end")) {
                                end = (int) returnMap.get("end");
                            }
                            ArrayList<CircleDetailPostInfo> pl = null;
                            if (returnMap.containsKey("list")) {
                                pl = (ArrayList<CircleDetailPostInfo>) returnMap.get("list");
                            }
                            // Only a first-page request stops the pull-to-refresh spinner; later
                            // pages leave it alone.
                            if (start == 0 && refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                            // An empty page leaves postList unchanged. A non-empty first page
                            // replaces it and a later page appends; for example, a refresh
                            // returning 10 posts while 30 are shown leaves 10.
                            if (pl == null || pl.size() == 0) {
                                if (postList != null && postList.size() != 0) {

                                }
                            } else {
                                if (start == 0 && postList != null) {
                                    postList.clear();
                                }
                                if (postList != null) {
                                    postList.addAll(pl);
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            if (recyclerView != null) {
                                // With end 0 the load-more spinner stops and the method returns
                                // before nextStart is set. Otherwise setOnLoadFinish(true) is
                                // called and end becomes the next offset, so end 20 makes the next
                                // load-more send start=20.
                                if (end == 0) {
                                    recyclerView.setLoadMoreFreshing(false);
                                    return;
                                } else {
                                    recyclerView.setOnLoadFinish(true);
                                }
                            }
                            nextStart = end;
                        }
                    }
                });
    }

    public void openCardDetail(int post_id, int position) {// 打开作品详情
        // Sends the post id as "work_id" and the list position, with "show_circle" set, and waits
        // for the result.
        Intent intent = new Intent(this, CardDetailActivity.class);
        intent.putExtra("work_id", post_id);
        intent.putExtra("position", position);
        intent.putExtra("show_circle", true);
        startActivityForResult(intent, requestCode);
    }

    public void openBigImage(int position, ArrayList<WorkPic> workpiclist, String pic_header) {// 打开大图
        // Hands the image list, the start position and the pic_header value in "cdn" to the
        // full-screen viewer.
        Intent intent = new Intent(this, SquareBigImageActivity.class);
        intent.putExtra("workpiclist", workpiclist);
        intent.putExtra("position", position);
        intent.putExtra("cdn", pic_header);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this screen's request code is handled.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            boolean isDelete = data.getBooleanExtra("isDelete", false);
            boolean isFromNotice = data.getBooleanExtra("is_from_notice", false);
            if (isDelete) {
                int position = data.getIntExtra("position", -1);
                // A normal delete uses the returned position; -1 means none was sent and nothing
                // is removed.
                if (!isFromNotice) {
                    if (position != -1) {
                        postList.remove(position);
                    }
                } else {
                    int length = postList.size();
                    int work_id = data.getIntExtra("work_id", 0);
                    CircleDetailPostInfo circlePost = null;
                    // A delete that came from a notice is located by work_id instead, and the loop
                    // keeps the last post whose id matches.
                    for (int i = 0; i < length; i++) {
                        if (postList.get(i).getId() == work_id) {
                            circlePost = postList.get(i);
                        }
                    }
                    if (circlePost != null) {
                        postList.remove(circlePost);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                int position = data.getIntExtra("position", 0);
                boolean isPraise = data.getBooleanExtra("isPraise", false);
                // Praise changes that come from a notice are not applied to the list.
                if (!isFromNotice) {
                    // The count changes only when the flag actually flips. A post at 5 with
                    // isPraise 0 that comes back praised becomes 6 with flag 1, and a second
                    // praised result leaves it at 6.
                    int praise = postList.get(position).getPraise();
                    if (isPraise) {
                        if (postList.get(position).getIsPraise() == 0) {
                            postList.get(position).setPraise(++praise);
                        }
                    } else {
                        if (postList.get(position).getIsPraise() == 1) {
                            postList.get(position).setPraise(--praise);
                        }
                    }
                    postList.get(position).setIsPraise(isPraise ? 1 : 0);
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled first, then the list, adapter and viewer are released;
        // the request callbacks check these fields for null.
        HttpClient.getInstance().cancelTag(this);
        if (postList != null) {
            postList.clear();
            postList = null;
        }
        adapter = null;
        if (transferee != null) {
            transferee.destroy();
            transferee = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
