/*
 * Shows a paged list of praise items for the signed-in user in a swipe-refreshable recycler, with
 * a tip view in place of the list when there is nothing to show. newInstance stores a comment
 * type, which later picks the adapter style, is sent with each request and selects which
 * RefreshEvent is posted. Every load goes through loadPraises. Cursor 0 restarts the list, and
 * each result appends to praiseItems, hands the whole list to the adapter and keeps the returned
 * "end" as the cursor for the next load-more.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PraiseListAdapter;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.event.RefreshEvent;
import cn.qualelor.cartoon.request.PraiseListRequest;
import cn.qualelor.cartoon.ui.base.LazyFragment;

import com.arecyclerview.ARecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PraiseListFragment extends LazyFragment {

    private RelativeLayout tipLayout;
    private SwipeRefreshLayout refreshLayout;
    private ARecyclerView recyclerView;
    private PraiseListAdapter adapter;
    private AppContext appContext;
    /**
     * Compared against 1 and 2 when picking the RefreshEvent code: type 1 maps to code 2 and type
     * 2 maps to code 3.
     */
    private int commentType;
    /**
     * Items from every page loaded since the last cursor-0 result, in arrival order; the adapter
     * is given this same list after each result.
     */
    private ArrayList<PraiseListItem> praiseItems;
    /**
     * Cursor for the next load-more, taken from the last non-zero "end"; it starts at 0, so a
     * load-more before any result would refetch the first page and clear the list.
     */
    private int nextCursor;

    /**
     * The type travels in the arguments Bundle under "commentType", and onCreate reads it back
     * with 1 as the default when the key is absent.
     */
    public static PraiseListFragment newInstance(int commentType) {
        Bundle bundle = new Bundle();
        bundle.putInt("commentType", commentType);
        PraiseListFragment fragment = new PraiseListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentType = getArguments().getInt("commentType", 1);
        appContext = AppUtils.getAppContext(getContext());
        praiseItems = new ArrayList<>();
    }

    @Override
    public void loadData() {
        // The first load is a refresh from cursor 0, so the spinner is stopped and an empty result
        // shows the tip.
        loadPraises(0, true);
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not applied.
        View v = inflater.inflate(R.layout.ac_newsquare_comment, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefreshlayout);
        recyclerView = (ARecyclerView) v.findViewById(R.id.recyclerView);
        tipLayout = (RelativeLayout) v.findViewById(R.id.tip_layout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from cursor 0, which clears the collected items when
                // the result arrives, and switches loading more on again.
                recyclerView.setLoadMoreFreshing(true);
                loadPraises(0, true);
            }
        });
        tipLayout = (RelativeLayout) v.findViewById(R.id.tip_layout);
        adapter = new PraiseListAdapter(getContext(), commentType);
        recyclerView = (ARecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.init(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Continues from the cursor of the last page; refresh is false, so an empty page
                // leaves the current list and tip as they are.
                loadPraises(nextCursor, false);
            }
        });
    }

    private void loadPraises(int cursor, boolean refresh) {
        // Without an application context nothing is requested.
        if (appContext != null) {
            int userId = appContext.getUserId();
            PraiseListRequest request = new PraiseListRequest(getContext(), userId, cursor);
            request.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                }

                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    // The cast unboxes, so the result map must carry an "end" entry; 0 marks the
                    // last page.
                    int end = (int) map.get("end");
                    ArrayList<PraiseListItem> praiseItem = (ArrayList<PraiseListItem>) map.get("list");
                    // Any result for cursor 0 replaces the list, whether it came from a refresh or
                    // a load-more.
                    if (cursor == 0) {
                        praiseItems.clear();
                    }
                    if (praiseItem != null && praiseItem.size() != 0) {
                        // With items, type 1 posts code 2 only on a refresh, while type 2 posts
                        // code 3 on refresh and load-more alike.
                        if (refresh && commentType == 1) {
                            EventBus.getDefault().post(new RefreshEvent(false, 2));
                        } else if (commentType == 2) {
                            EventBus.getDefault().post(new RefreshEvent(false, 3));
                        }
                        showContent(true);
                        praiseItems.addAll(praiseItem);
                    } else {
                        // An empty load-more changes nothing here; only an empty refresh posts the
                        // event and swaps the list for the tip.
                        if (refresh) {
                            if (commentType == 1) {
                                EventBus.getDefault().post(new RefreshEvent(false, 2));
                            } else {
                                EventBus.getDefault().post(new RefreshEvent(false, 3));
                            }
                            showContent(false);
                        }
                    }
                    // The swipe spinner is stopped only for a refresh. A load-more switches loading
                    // more off on the last page ("end" 0) and otherwise lets the next page load.
                    if (refresh) {
                        stopRefresh();
                    } else {
                        if (end == 0) {
                            recyclerView.setLoadMoreFreshing(false);
                        } else {
                            recyclerView.setOnLoadFinish(true);
                        }
                    }
                    adapter.setPraises(praiseItems);
                    adapter.notifyDataSetChanged();
                    // Example: a page with end 20 sets nextCursor to 20, so the next load-more
                    // asks from 20; a later page with end 0 leaves it at 20.
                    if (end != 0) {
                        nextCursor = end;
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
                    // A request error posts code 2, ends the spinner and shows the tip instead of
                    // the list.
                    EventBus.getDefault().post(new RefreshEvent(false, 2));
                    stopRefresh();
                    showContent(false);
                }
            });
            request.setCommentType(commentType);
            request.start();
        }
    }

    private void showContent(boolean isContent) {
        // Only GONE and VISIBLE are switched between; a view left INVISIBLE is not touched.
        if (!isContent) {
            if (tipLayout.getVisibility() == View.GONE) {
                tipLayout.setVisibility(View.VISIBLE);
            }
            if (refreshLayout.getVisibility() == View.VISIBLE) {
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            if (tipLayout.getVisibility() == View.VISIBLE) {
                tipLayout.setVisibility(View.GONE);
            }
            if (refreshLayout.getVisibility() == View.GONE) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopRefresh() {
        // Checked for null because the refresh layout exists only once onCreateView has bound the
        // views.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
