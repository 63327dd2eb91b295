/*
 * Shows post search results in a paged list, using the same loader contract as the circle search:
 * SearchResultLoader runs each query and calls back onLoaded or onFailed. page keeps the next
 * cursor, and 0 stops load-more. search queries only on a new keyword and sets needReload so the
 * next results replace the old ones. A Transferee set through setTransferConfig before the view is
 * built is passed to the adapter. Tapping a post opens its detail screen without waiting for a
 * result.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.presenter.SearchResultLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchPostFragment extends BaseFragment implements JoinedCircleListener {
    private String keyword = "";
    private int page = 0;
    /**
     * Handed to SearchResultLoader as its second constructor argument.
     */
    private int displayMode = 1;
    private int userId = 0;
    /**
     * Passed to CircleDetailAdapter2 when the adapter is made in initViews.
     */
    private int adapterType = 0;

    private ARecyclerView resultRecyclerView;
    private View rootView;
    private LinearLayoutManager layoutManager;
    private boolean needReload = false;
    private CircleDetailAdapter2 resultAdapter;
    private RelativeLayout emptyTipLayout;
    private ArrayList<CircleDetailPostInfo> resultList;
    private int searchType;
    private SearchResultLoader searchPresenter;
    private AppContext appContext;
    private com.transferee.transfer.Transferee transferConfig;

    public SearchPostFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.zp_search_post_fragment, null);
            searchPresenter = new SearchResultLoader(this, displayMode);
            appContext = AppUtils.getAppContext(getActivity());
            initViews();
            if (appContext != null && appContext.isUserLogged()) {
                userId = appContext.getUserId();
            }
            if (searchPresenter != null) {
                searchPresenter.search(userId, keyword, searchType, page);
            }
        }
        return rootView;
    }

    /**
     * Must be called before the first onCreateView, since initViews reads it only then.
     */
    public void setTransferConfig(com.transferee.transfer.Transferee transferConfig) {
        this.transferConfig = transferConfig;
    }

    private void initViews() {
        emptyTipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        resultRecyclerView = (ARecyclerView) rootView.findViewById(R.id.rv_search_result);
        resultRecyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page 0 means no next cursor, so load-more is turned off. Otherwise the userId
                // field is refreshed for a logged-in user and the stored page is queried.
                if (page != 0) {
                    if (appContext.isUserLogged()) {
                        userId = appContext.getUserId();
                    }
                    searchPresenter.search(userId, keyword, searchType, page);
                } else {
                    resultRecyclerView.setLoadMoreFreshing(false);
                }
            }
        });
        resultRecyclerView.init(getActivity());
        if (resultList == null) {
            resultList = new ArrayList<CircleDetailPostInfo>();
        }
        resultAdapter = new CircleDetailAdapter2(getContext(), resultList, adapterType);
        resultAdapter.setLayoutMode(1);
        resultRecyclerView.setAdapter(resultAdapter);
        resultRecyclerView.enableLoadMore();
        if (transferConfig != null) {
            resultAdapter.setTransferee(transferConfig);
        }
        resultAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
            @Override
            public void onPostClick(int position, CircleDetailPostInfo dataBean) {
                // dataBean must not be null, since its id is read directly.
                openCardDetail(dataBean.getId(), position);
            }
        });
    }

    public void search(String keyword, int searchType) {
        // Uses a local user id, 0 when logged out, and leaves the userId field unchanged.
        int currentUserId = 0;
        this.searchType = searchType;
        if (!this.keyword.equals(keyword)) {
            page = 0;
            this.keyword = keyword;
            // needReload is set only when results are showing, so the first search appends to the
            // empty list.
            if (resultList != null && resultList.size() > 0 && resultList != null && resultList.size() > 0) {
                needReload = true;
            }
            if (resultRecyclerView != null) {
                resultRecyclerView.setLoadMoreFreshing(true);
                resultRecyclerView.resetLoadMore();
            }
            if (appContext != null && appContext.isUserLogged()) {
                currentUserId = appContext.getUserId();
            }
            if (searchPresenter != null) {
                searchPresenter.search(currentUserId, this.keyword, this.searchType, page);
            }
        }

    }


    /**
     * Started with startActivity, so no result comes back and the row is not updated afterwards.
     */
    public void openCardDetail(int cardId, int clickedPosition) {

        Intent cardDetailIntent = new Intent(getActivity(), CardDetailActivity.class);
        cardDetailIntent.putExtra("work_id", cardId);
        cardDetailIntent.putExtra("show_circle", true);
        cardDetailIntent.putExtra("position", clickedPosition);
        startActivity(cardDetailIntent);
    }

    @Override
    public void onLoaded(List<?> recordBeanArrayList, int cursor) {
        // A cursor of -1 ends paging here, while onFailed ignores -1.
        page = cursor == -1 ? 0 : cursor;
        // page 0 turns load-more off; otherwise the finished load lets the next scroll request
        // page.
        if (page == 0) {
            resultRecyclerView.setLoadMoreFreshing(false);
        } else {
            resultRecyclerView.setOnLoadFinish(true);
        }
        ArrayList<CircleDetailPostInfo> cardList = (ArrayList<CircleDetailPostInfo>) recordBeanArrayList;
        if (cardList != null && cardList.size() > 0) {
            // An empty reply keeps the old items and leaves needReload set.
            if (needReload) {
                if (resultList != null && resultList.size() > 0) {
                    resultList.clear();
                }
                needReload = false;
                resultAdapter.notifyDataSetChanged();
            }
            resultList.addAll(cardList);
            resultAdapter.notifyDataSetChanged();
        }
        updateEmptyState();
    }

    @Override
    public void onFailed(String msg, int cursor) {
        if (cursor != -1) {
            this.page = cursor;
        }
        // Unlike onLoaded, a failure clears the old items even without new ones and resets
        // needReload, so the empty tip shows.
        if (needReload) {
            if (resultList != null && resultList.size() > 0) {
                resultList.clear();
            }
            needReload = false;
        }
        if (page == 0) {
            resultRecyclerView.setLoadMoreFreshing(false);
        } else {
            resultRecyclerView.setOnLoadFinish(true);
        }
        updateEmptyState();
    }

    /**
     * Switches between the empty tip and the list depending on whether resultList has items.
     */
    private void updateEmptyState() {
        if (resultList == null || resultList.size() <= 0) {
            if (emptyTipLayout.getVisibility() != View.VISIBLE) {
                emptyTipLayout.setVisibility(View.VISIBLE);
            }
            resultRecyclerView.setVisibility(View.GONE);
        } else {
            if (resultRecyclerView.getVisibility() != View.VISIBLE) {
                resultRecyclerView.setVisibility(View.VISIBLE);
            }
            emptyTipLayout.setVisibility(View.GONE);
        }
    }

}
