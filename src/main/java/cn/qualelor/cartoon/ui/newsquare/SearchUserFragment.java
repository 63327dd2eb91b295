/*
 * Shows paged user search results for a keyword and search type, fetched by a SearchResultLoader
 * with page size 3 and returned through onLoaded and onFailed. search starts a new query only when
 * the keyword changes: it resets page to 0 and marks the old rows for removal, which happens when
 * the next non-empty result or a failure arrives. The page number the loader sends back then
 * decides whether load-more sends requests. Tapping a row opens that user's home page for a
 * result, and onActivityResult copies the returned follow state into the row. updateTipVisibility
 * switches between the list and an empty tip.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.UserSearchAdapter;
import cn.qualelor.cartoon.bean.ZpSearchUserBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SearchResultLoader;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面，用户信息
 */
public class SearchUserFragment extends BaseFragment implements JoinedCircleListener {
    /**
     * Starts empty, so a first search with any non-empty keyword counts as a change.
     */
    private String keyword = "";
    /**
     * The next page to request, taken from the loader's callbacks; while it is 0, onLoadMore sends
     * nothing.
     */
    private int page = 0;
    private int searchType;
    private int pageSize = 3;
    /**
     * Stays 0 unless the app context reports a logged-in user, and is read again before each
     * request.
     */
    private int userId = 0;
    private ARecyclerView recyclerView;
    private RelativeLayout tipLayout;
    private View rootView;
    private UserSearchAdapter adapter;
    private List<ZpSearchUserBean> userList;
    /**
     * The row opened by the last tap; onActivityResult writes the follow state back into this row.
     */
    private int clickedPosition = -1;
    private SearchResultLoader presenter;
    private AppContext appContext;
    /**
     * Set when the keyword changes while rows are shown; the old rows stay visible until the next
     * result comes in.
     */
    private boolean needClear = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is built once and then reused, so the first search runs only on the first
        // onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.zp_search_user_fragment, null);
            presenter = new SearchResultLoader(this, pageSize);
            //初始化appContext
            appContext = AppUtils.getAppContext(getActivity());
            if (appContext != null && appContext.isUserLogged()){
                userId = appContext.getUserId();
            }
            if (presenter != null) {
                // Sends the keyword and type that search stored before the view existed; initViews
                // runs only after this call.
                presenter.search(userId, keyword, searchType, page);
            }
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        recyclerView = (ARecyclerView) rootView.findViewById(R.id.rv_search_result);
        if (userList == null) {
            userList = new ArrayList<>();
        }
        recyclerView.init(getActivity());
        adapter = new UserSearchAdapter(getActivity(), userList);
        recyclerView.setAdapter(adapter);
        recyclerView.enableLoadMore();
        adapter.setItemListener(new PositionCallback() {
            @Override
            public void onPositionClick(int position) {
                // Ignores a tap whose position is past the end of the list.
                if (userList != null && userList.size() > position) {
                    clickedPosition = position;
                    Intent intent = new Intent(getActivity(), PersonalNewHomeActivity.class);
                    intent.putExtra("targetid", userList.get(position).getUserid());
                    intent.putExtra("isFocus", true);
                    // Request code 1000; onActivityResult checks that the result code is 1000, not
                    // the request code.
                    startActivityForResult(intent, 1000);
                }
            }
        });
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With page 0 the spinner is closed at once and no request is sent; any other
                // value requests that page with the current keyword and type.
                if (page != 0) {
                    if (appContext.isUserLogged())
                        userId = appContext.getUserId();
                    presenter.search(userId, keyword, searchType, page);
                } else {
                    recyclerView.setLoadMoreFreshing(false);
                }
            }
        });
    }

    public void search(String keyword, int type) {
        searchType = type;
        // A repeated keyword only updates searchType and sends nothing; for example, search("a",1)
        // then search("a",2) keeps the rows found with type 1.
        if (!this.keyword.equals(keyword)) {
            page = 0;
            this.keyword = keyword;
            if (userList != null && userList.size() > 0) {
                needClear = true;
            }
            if (recyclerView != null) {
                // Resets the list's load-more state before the new first page is requested.
                recyclerView.setLoadMoreFreshing(true);
                recyclerView.resetLoadMore();
            }
            if (appContext != null && appContext.isUserLogged())
                userId = appContext.getUserId();
            // Before onCreateView the presenter is null, so no request goes out here; onCreateView
            // later runs the query with the stored keyword.
            if (presenter != null) {
                presenter.search(userId, this.keyword, this.searchType, page);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The result carries isFocus as an int, where 1 marks the user as followed and any
            // other value clears the flag; any exception here is printed and ignored.
            if (data != null && resultCode == 1000) {
                int changeStatus = data.getIntExtra("isFocus", 0);
                if (userList != null && userList.size() > 0 && userList.size() > clickedPosition) {
                    if (changeStatus == 1) {
                        userList.get(clickedPosition).setUser_concern(1);
                    } else {
                        userList.get(clickedPosition).setUser_concern(0);
                    }
                    adapter.notifyItemChanged(clickedPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaded(List<?> users, int page) {
        // -1 keeps the current page and any other value becomes the next page to request. For
        // example, onLoaded(list, 2) sets page to 2 and calls setOnLoadFinish(true), while 0 calls
        // setLoadMoreFreshing(false).
        if (page != -1)
            this.page = page;
        if (this.page == 0) {
            recyclerView.setLoadMoreFreshing(false);
        } else {
            recyclerView.setOnLoadFinish(true);
        }
        // Cast to ArrayList, so the loader must pass an ArrayList of ZpSearchUserBean.
        List<ZpSearchUserBean> user = (ArrayList<ZpSearchUserBean>) users;
        // A null or empty result changes no rows and keeps needClear set, so the earlier keyword's
        // rows stay in place.
        if (user != null && user.size() > 0){
            // Old rows are dropped only here, just before the new keyword's first rows are
            // appended.
            if (needClear) {
                if (userList != null && userList.size() > 0) {
                    userList.clear();
                }
                needClear = false;
                adapter.notifyDataSetChanged();
            }
            userList.addAll(user);
            adapter.notifyDataSetChanged();
        }
        updateTipVisibility();
    }

    @Override
    public void onFailed(String msg, int page) {
        if (page != -1) {
            this.page = page;
        }
        // The pending clear runs on failure, but needClear is reset only by a non-empty onLoaded.
        if (needClear && userList != null && userList.size() > 0) {
            userList.clear();
        }
        if (this.page == 0) {
            recyclerView.setLoadMoreFreshing(false);
        } else {
            recyclerView.setOnLoadFinish(true);
        }
        updateTipVisibility();
    }

    /**
     * Shows the list when it has rows and the tip otherwise; the visibility checks only skip calls
     * that would change nothing.
     */
    private void updateTipVisibility() {
        if (userList != null && userList.size() > 0) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            tipLayout.setVisibility(View.GONE);
        } else {
            if (tipLayout.getVisibility() != View.VISIBLE) {
                tipLayout.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        }
    }
}
