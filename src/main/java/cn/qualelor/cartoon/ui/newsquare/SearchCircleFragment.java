/*
 * Shows circle search results in a paged list and lets the user open a circle and report back
 * whether they joined it. SearchResultLoader runs each query and calls back onLoaded or onFailed,
 * which update page, the list and the empty tip. page holds the next cursor from the loader, and 0
 * means there is nothing more to load. search queries only when the keyword changes, and sets
 * needReload so the next results replace the old ones instead of being appended. A clicked row is
 * remembered and updated from the result of the circle detail screen.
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
import cn.qualelor.cartoon.adapter.CircleSearchAdapter;
import cn.qualelor.cartoon.bean.SquareSearchResultBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.SearchResultLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchCircleFragment extends BaseFragment implements JoinedCircleListener {
    private String keyword = "";
    private int page = 0;
    /**
     * Passed to the SearchResultLoader constructor.
     */
    private int pageSize = 2;
    private int userId = 0;
    private ARecyclerView resultRecyclerView;
    private View rootView;
    private LinearLayoutManager layoutManager;
    /**
     * Set when a new keyword arrives while results are shown, so the next non-empty reply clears
     * the list first.
     */
    private boolean needReload = false;
    private CircleSearchAdapter resultAdapter;
    private RelativeLayout emptyTipLayout;
    private ArrayList<SquareSearchResultBean.SquareSearchResultItemBean> resultList;
    /**
     * Row opened last; -1 until a row is clicked.
     */
    private int clickedIndex = -1;
    private int searchType;
    private SearchResultLoader searchPresenter;
    private AppContext appContext;

    public SearchCircleFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.zp_search_post_fragment, null);
            searchPresenter = new SearchResultLoader(this, pageSize);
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

    public void search(String keyword, int searchType) {
        this.searchType = searchType;
        // With an unchanged keyword only the type is stored and no request is sent.
        if (!this.keyword.equals(keyword)) {
            page = 0;
            this.keyword = keyword;
            // On the first search the list is empty, so no reload is flagged and results simply
            // append.
            if (resultList != null && resultList.size() > 0 && resultList != null && resultList.size() > 0) {
                needReload = true;
            }
            if (resultRecyclerView != null) {
                resultRecyclerView.setLoadMoreFreshing(true);
                resultRecyclerView.resetLoadMore();
            }
            if (appContext != null && appContext.isUserLogged()) {
                userId = appContext.getUserId();
            }
            if (searchPresenter != null) {
                searchPresenter.search(userId, this.keyword, this.searchType, page);
            }
        }
    }

    private void initViews() {
        emptyTipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        resultRecyclerView = (ARecyclerView) rootView.findViewById(R.id.rv_search_result);
        resultRecyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page 0 means the last reply gave no next cursor, so load-more is turned off
                // instead of querying.
                if (page != 0) {
                    int uid = 0;
                    if (appContext.isUserLogged()) {
                        uid = appContext.getUserId();
                    }
                    searchPresenter.search(uid, keyword, searchType, page);
                } else {
                    resultRecyclerView.setLoadMoreFreshing(false);
                }
            }
        });
        resultRecyclerView.init(getActivity());
        if (resultList == null) {
            resultList = new ArrayList<SquareSearchResultBean.SquareSearchResultItemBean>();
        }
        resultAdapter = new CircleSearchAdapter(getActivity(), resultList);
        resultRecyclerView.setAdapter(resultAdapter);
        resultRecyclerView.enableLoadMore();
        resultAdapter.setItemListener(new PositionCallback() {
            @Override
            public void onPositionClick(int position) {
                if (resultList != null && resultList.size() > position) {
                    clickedIndex = position;
                    Intent circleIntent = new Intent(getActivity(), SquareCircleDetailActivity.class);
                    circleIntent.putExtra("circleId", resultList.get(position).getId());
                    circleIntent.putExtra("isFocus", true);
                    startActivityForResult(circleIntent, 2000);
                }
            }
        });
    }


    @Override
    public void onLoaded(List<?> recordBeanArrayList, int cursor) {
        // A cursor of -1 keeps the previous page, so a later load-more asks for that same cursor
        // again.
        if (cursor != -1) {
            this.page = cursor;
        }
        // page 0 turns load-more off; otherwise the current load is marked finished so the next
        // scroll can request page.
        if (page == 0) {
            resultRecyclerView.setLoadMoreFreshing(false);
        } else {
            resultRecyclerView.setOnLoadFinish(true);
        }
        ArrayList<SquareSearchResultBean.SquareSearchResultItemBean> circleList = (ArrayList<SquareSearchResultBean.SquareSearchResultItemBean>) recordBeanArrayList;
        if (circleList != null && circleList.size() > 0) {
            // If the reply is empty, the old items and needReload stay as they are.
            if (needReload) {
                if (resultList != null && resultList.size() > 0) {
                    resultList.clear();
                }
                needReload = false;
                resultAdapter.notifyDataSetChanged();
            }
            resultList.addAll(circleList);
            // The adapter's head prefix is taken from the loader's CDN value after each batch.
            resultAdapter.setHeadPrefix(searchPresenter.getCdn());
            resultAdapter.notifyDataSetChanged();
        }
        updateEmptyState();
    }

    @Override
    public void onFailed(String msg, int cursor) {
        if (cursor != -1) {
            this.page = cursor;
        }
        // A failed new search clears the old list so the empty tip shows, but needReload stays
        // set.
        if (needReload) {
            if (resultList != null && resultList.size() > 0) {
                resultList.clear();
            }
        }
        if (page == 0) {
            resultRecyclerView.setLoadMoreFreshing(false);
        } else {
            resultRecyclerView.setOnLoadFinish(true);
        }
        updateEmptyState();
    }

    /**
     * Shows the empty tip and hides the list when there are no results, and the reverse otherwise.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only result code 2000 with data counts. isFocus 1 marks the clicked circle joined,
            // and any other value marks it not joined. Only that row is redrawn, and exceptions
            // are printed and swallowed.
            if (data != null && resultCode == 2000) {
                int isFocus = data.getIntExtra("isFocus", 0);
                if (this.resultList != null && this.resultList.size() > 0 && resultList.size() > clickedIndex) {
                    if (isFocus == 1) {
                        this.resultList.get(clickedIndex).setCircle_is_join(1);
                    } else {
                        this.resultList.get(clickedIndex).setCircle_is_join(0);
                    }
                    resultAdapter.notifyItemChanged(clickedIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
