/*
 * Shows the current user's comment messages as a paged list, fetched over HTTP and drawn by
 * ReplyCommentAdapter inside a swipe-to-refresh layout. loadData, pull-to-refresh and load-more
 * all call loadComments, which sends the user id and pageStart as the start offset. The three
 * differ only in the pageStart they leave behind: 0 for the first page, or the end offset from the
 * last response for the next page. The response handler merges the page into commentList, sets the
 * load-more footer, posts a RefreshEvent for first-page results and switches between the list and
 * the tip layout.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReplyCommentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyCommentItemBean;
import cn.qualelor.cartoon.bean.NewSquareMyCommentBean;
import cn.qualelor.cartoon.event.RefreshEvent;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util2.EventTracker;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.JsonResponseCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

/**
 * 圈子评论消息界面
 */
public class CommentMessageFragment extends LazyFragment{
    private SwipeRefreshLayout refreshLayout;
    private ARecyclerView recyclerView;
    private ReplyCommentAdapter adapter;
    private ArrayList<MyCommentItemBean> commentList;
    /**
     * End offset from the last successful response. A value of 0 means no further page, which
     * turns the footer off and makes onLoadMore do nothing.
     */
    private int nextStart;
    /**
     * Start offset sent with the next request. Pull-to-refresh sets it to 0 and load-more copies
     * nextStart into it. loadData leaves it as it is.
     */
    private int pageStart;
    private RelativeLayout tipLayout;
    private AppContext appContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view or request exists, so the response handler always has a list to
        // merge into.
        commentList = new ArrayList<MyCommentItemBean>();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("圈子评论消息", "圈子评论消息");
        // Logs the tracking pair once for each fragment creation, not for each load or view
        // recreation.
        EventTracker.trackEvent(getContext(), map, "event_plaza_comment_msg_pv", "event_plaza_comment_msg_uv", 274);

        // Cached so every request can read the user id. The cast requires the application object
        // to be an AppContext.
        appContext = (AppContext) getContext()
                .getApplicationContext();
    }

    @Override
    public void loadData() {
        // Requests whatever page pageStart names. On the first call it is still 0, so the first
        // page is fetched.
        loadComments();
    }

    @Override
    public View createContentView() {
        // The view is built in onCreateView instead, so this hook supplies nothing.
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout_ attributes on the XML root get no parent to
        // apply to.
        View view= inflater.inflate(R.layout.ac_newsquare_comment,null);
        initView(view);
        return view;
    }

    /**
     * 初始化ui
     * @param view
     */
    private void initView(View view){
        // the host screen has the title bar
        ((View) view.findViewById(R.id.back_layout).getParent()).setVisibility(View.GONE);
        refreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to offset 0 makes the response's start 0 as well, and that clears the
                // old rows before the new ones are added.
                pageStart=0;
                loadComments();
            }
        });
        tipLayout= (RelativeLayout) view.findViewById(R.id.tip_layout);
        adapter=new ReplyCommentAdapter(getContext());
        recyclerView= (ARecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.init(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the last response reported end 0, load-more gestures send no request.
                if(nextStart!=0){
                    pageStart= nextStart;
                    loadComments();
                }
            }
        });
    }

    /**
     * 获得评论消息
     */
    private void loadComments(){
        ((RequestBuilder) ((RequestBuilder) HttpClient.get().url(ApiUrls.COMMENT_MESSAGE_URL))
                .addParam("userid",""+appContext.getUserId())
                .addParam("start",""+pageStart)
                .tag(this))
                .build().execute(new JsonResponseCallback(getContext(),NewSquareMyCommentBean.class){
            @Override
            public void onResponse(Object object, int id) {
                // The callback was built with NewSquareMyCommentBean.class, and this cast depends
                // on that matching type.
                onCommentsLoaded((NewSquareMyCommentBean)object,id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure only the spinner is stopped. commentList, nextStart and the footer
                // keep their last state.
                super.onError(call, e, id);
                stopRefresh();
            }

            public void onCommentsLoaded(NewSquareMyCommentBean newSquareMyCommentBean, int id){
                super.onResponse(newSquareMyCommentBean,id);
                if(newSquareMyCommentBean!=null) {
                    // Example: a response with end 20 makes the next load-more send start=20,
                    // while end 0 marks the last page.
                    nextStart = newSquareMyCommentBean.getEnd();
                    if (nextStart == 0) {
                        //不能再加载更多了
                        recyclerView.setLoadMoreFreshing(false);
                    } else {
                        //可以再加载更多
                        recyclerView.setLoadMoreFreshing(true);
                        // Marked only on the branch that still has pages. The no-more branch only
                        // turns load-more off.
                        recyclerView.setOnLoadFinish(true);
                    }
                    ArrayList<MyCommentItemBean> tmp = newSquareMyCommentBean.getData();
                    // An empty first page empties commentList; a later empty page leaves it as it is.
                    if (tmp == null || tmp.size() == 0) {
                        if (pageStart == 0) {
                            //没有评论
                            commentList.clear();
                            adapter.setComments(commentList);
                            adapter.notifyDataSetChanged();
                            // The empty first-page case posts the same event as a non-empty first
                            // page, so subscribers hear about every first-page result.
                            EventBus.getDefault().post(new RefreshEvent(true, 1));
                        }
                    } else {
                        // Clearing depends on the start echoed by the response, not on pageStart.
                        // A response with start 0 and 10 rows leaves exactly those 10; one with
                        // start 20 appends after the rows already held.
                        if (newSquareMyCommentBean.getStart() == 0) {
                            commentList.clear();
                        }
                        commentList.addAll(tmp);
                        adapter.setComments(commentList);
                        adapter.notifyDataSetChanged();
                        if(pageStart==0){
                            EventBus.getDefault().post(new RefreshEvent(true,1));
                        }
                    }
                    // Reached only for a non-null response. A null bean skips everything here
                    // except stopRefresh.
                    updateEmptyState();
                }
                // Runs for null and non-null responses alike, so the spinner never stays on after
                // a reply.
                stopRefresh();
            }

        });
    }

    /**
     * Decided only by commentList size. Because later empty pages never clear the list, the tip
     * cannot come back once rows exist.
     */
    private void updateEmptyState() {
        if(commentList.size()==0){
            tipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }else {
            tipLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefresh(){
        // refreshLayout is null until initView runs, so this guard lets the method be called
        // before the view exists.
        if(refreshLayout!=null){
            if(refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
