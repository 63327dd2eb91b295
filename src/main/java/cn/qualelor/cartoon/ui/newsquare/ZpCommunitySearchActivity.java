/*
 * Runs a community search screen with three panels, only one of which is shown at a time: a
 * history list while the box is empty, a suggestion list while the user types, and a tabbed result
 * area for posts, circles and users. Typing goes through a TextWatcher to loadSuggestions. A
 * keyboard search, a suggestion tap or a history tap each end in updateSearchState with a keyword,
 * which calls performSearch. performSearch fetches the tab totals through SearchPresenter and
 * starts the search in each fragment. The suppressSearch flag is shared between those taps and the
 * watcher so that setting the text from code does not reopen the suggestion panel.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.adapter.TextListAdapter;
import cn.qualelor.cartoon.adapter.TitledFragmentAdapter;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.SearchPresenter;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchEditListeners;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for clicks on the back button, the clear-history button and the three tab headers.
 */
public class ZpCommunitySearchActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvBack;
    private TextView tvDeleteHistory;   // 清空历史记录按钮
    private ClearAutoCompleteTextView searchEdit;
    /**
     * This same list instance is handed to historyAdapter, so every add or clear below is followed
     * by notifyDataSetChanged. Entries added locally are not deduplicated, so searching one word
     * twice lists it twice.
     */
    private List<StatusMessage> historyList = null;
    private SearchHistoryIconAdapter historyAdapter = null;
    private RecyclerView searchResultList;
    private TextListAdapter suggestAdapter;
    private ListView searchHistoryList;
    private LinearLayout searchFragmentLayout;
    private LinearLayout postLayout;    // 帖子
    private LinearLayout circleLayout;  // 圈子
    private LinearLayout userLayout;    // 用户
    private TextView tPost;         // 帖子
    private TextView tCircle;       // 圈子
    private TextView tUser;         // 用户
    private TextView tPostNumber;   // 帖子 统计
    private TextView tCircleNumber; // 圈子 统计
    private TextView tUserNumber;   // 用户 统计
    private ImageView iPost;        // 帖子 选中图标
    private ImageView iCircle;      // 圈子 选中图标
    private ImageView iUser;        // 用户 选中图标
    private List<Fragment> fragments = null;    // 3个fragment
    private List<String> titles = null;         // 标签页标题
    /**
     * Backing list of suggestAdapter. loadSuggestions clears and refills it in place so the
     * adapter keeps reading the same instance.
     */
    private List<String> suggestions = null;    // 搜索建议
    private TitledFragmentAdapter pagerAdapter;
    private ViewPager circleViewPager;
    private LinearLayout searchContentLayout;
    /**
     * True means the next text change counts as user typing and drives the history and suggestion
     * panels. Callers set it to false just before a setText from code. afterTextChanged then skips
     * that one change and sets the flag back to true, so the result panel they opened is not
     * replaced by suggestions.
     */
    private boolean suppressSearch = true;
    private SearchPostFragment postFragment; // 帖子
    private SearchCircleFragment circleFragment; // 圈子
    private SearchUserFragment userFragment; // 用户
    private Transferee transferHelper;
    private EventTracker2 tracker;
    private AppContext appContext;
    private SearchPresenter searchDataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_community_search);
        searchDataManager = new SearchPresenter(this);
        appContext = AppUtils.getAppContext(this);
        tracker = new EventTracker2(this);
        // Order matters here. tracker must exist before initViews, because selectTab(0) there
        // records a tab event. initTransferHelper must run before initAdapters hands the helper to
        // the post fragment. The adapters must be attached before the listeners and the history
        // callback notify them.
        initViews();
        initTransferHelper();
        initAdapters();
        initListeners();
        initDataCallbacks();
        // 显示默认状态
        updateSearchState("", true, false, false, false);
        AppUtils.showSoftInput(searchEdit, 500L);
    }

    private void initViews() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvDeleteHistory = (TextView) findViewById(R.id.tv_delete_history);
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        searchEdit.setHint("请输入帖子/圈子/用户");
        searchContentLayout = (LinearLayout) findViewById(R.id.search_content_layout);
        searchResultList = (RecyclerView) findViewById(R.id.r_search);
        searchFragmentLayout = (LinearLayout) findViewById(R.id.l_searchfragment);
        postLayout = (LinearLayout) findViewById(R.id.l_post);
        circleLayout = (LinearLayout) findViewById(R.id.l_circle);
        userLayout = (LinearLayout) findViewById(R.id.l_user);
        tPost = (TextView) findViewById(R.id.t_post);
        tCircle = (TextView) findViewById(R.id.t_circle);
        tUser = (TextView) findViewById(R.id.t_user);
        tPostNumber = (TextView) findViewById(R.id.t_post_number);
        tCircleNumber = (TextView) findViewById(R.id.t_circle_number);
        tUserNumber = (TextView) findViewById(R.id.t_user_number);
        iPost = (ImageView) findViewById(R.id.i_post);
        iCircle = (ImageView) findViewById(R.id.i_circle);
        iUser = (ImageView) findViewById(R.id.i_user);
        searchHistoryList = (ListView) findViewById(R.id.search_history_list);
        circleViewPager = (ViewPager) findViewById(R.id.vp_circle_detail);
        circleViewPager.setCurrentItem(0);
        // With only three pages, a limit of 3 keeps every fragment alive. This lets performSearch
        // start searches in all three at once, including the tabs that are not on screen.
        circleViewPager.setOffscreenPageLimit(3);
        // Marks the post tab as selected to match page 0, which also records the post tab event
        // once at startup.
        selectTab(0);
        tvBack.setOnClickListener(this);
        postLayout.setOnClickListener(this);
        circleLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        tvDeleteHistory.setOnClickListener(this);
    }

    private void initTransferHelper() {
        // Kept in a field so it can be passed to the post fragment and released in onDestroy.
        transferHelper = Transferee.getDefault(this);
    }

    private void initAdapters() {
        if (historyList == null) {
            historyList = new ArrayList<>();
        }
        // Binds the history ListView to historyList, which starts empty and is filled later by
        // initDataCallbacks.
        historyAdapter = new SearchHistoryIconAdapter(this, historyList);
        searchHistoryList.setAdapter(historyAdapter);
        // 初始化搜索结果建议列表
        searchResultList.setLayoutManager(new LinearLayoutManager(this));
        if (suggestions == null) {
            suggestions = new ArrayList<>();
        }
        suggestAdapter = new TextListAdapter(this, suggestions);
        searchResultList.setAdapter(suggestAdapter);
        // 3个Fragment
        if (fragments == null) {
            fragments = new ArrayList<>();
            // 1
            if (postFragment == null) {
                postFragment = new SearchPostFragment();
            }
            postFragment.setTransferConfig(transferHelper);
            fragments.add(postFragment);
            // 2
            if (circleFragment == null) {
                circleFragment = new SearchCircleFragment();
            }
            fragments.add(circleFragment);
            // 3
            if (userFragment == null) {
                userFragment = new SearchUserFragment();
            }
            fragments.add(userFragment);
        }
        pagerAdapter = new TitledFragmentAdapter(getSupportFragmentManager(), fragments, titles);
        circleViewPager.setAdapter(pagerAdapter);
        suggestAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // The RecyclerView child position indexes into suggestions, because suggestAdapter
                // was built on that list.
                int position = searchResultList.getChildAdapterPosition(view);
                String suggest = suggestions.get(position);
                if (!TextUtils.isEmpty(suggest)) {
                    // 圈子搜索建议
                    HashMap<String, String> map = new HashMap<>();
                    map.put("圈子搜索建议", "圈子搜索建议");
                    EventTracker.trackEvent(mThis, map, "event_plaza_search_proposal_pv", "event_plaza_search_proposal_uv", 280);
                    hideKeyboard();
                    // Cleared so that the setText on the next line is not handled as typing, as
                    // described in afterTextChanged.
                    suppressSearch = false;
                    searchEdit.setText(suggest);
                    searchEdit.setSelection(searchEdit.getText().length());
                    if (searchDataManager != null) {
                        // Saves the word through the presenter, then opens the result panel, which
                        // starts the search. Last, it appends the word to the local history so the
                        // history panel shows it without a reload.
                        searchDataManager.saveHistory(suggest);
                    }
                    updateSearchState(suggest, false, false, true, false);
                    // 历史记录列表数据更新
                    if (historyList != null) {
                        // The id 1 matches the one used for keyboard searches below.
                        historyList.add(new StatusMessage(1, suggest));
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view) {

            }
        });
    }

    private void initDataCallbacks() {
        //加载历史数据
        searchDataManager.loadHistory(new DataCallback() {

            @Override
            public void onSuccess(List<?> list) {
                if (list != null) {
                    historyList.addAll((List<StatusMessage>) list);
                    historyAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    private void initListeners() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Trace: with the flag true, typing "ab" shows the suggestion panel and calls
                // loadSuggestions("ab"). Clearing the box, or typing only spaces (which trims to
                // empty), brings back the history panel. After a setText from code with the flag
                // false, this branch is skipped once and the flag is restored.
                if (suppressSearch) {
                    if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                        // 输入为空 显示默认状态
                        updateSearchState("", true, false, false, false);
                    } else {
                        updateSearchState("", false, true, false, false);
                        // 加载智能建议
                        loadSuggestions(searchEdit.getText().toString().trim());
                    }
                } else {
                    suppressSearch = true;
                }
            }
        });
        // 监听点击键盘搜索按钮
        searchEdit.setOnClickSearchListener(new SearchEditListeners.OnSearchListener() {
            @Override
            public boolean onSearch(String key) {
                HashMap<String, String> map = new HashMap<>();
                map.put("圈子搜索自然搜索", "圈子搜索自然搜索");
                // The event is recorded before the empty check, so a blank search still counts. An
                // empty keyword only shows a toast and leaves the panels as they are.
                EventTracker.trackEvent(mThis, map, "event_plaza_search_custom_word_pv", "event_plaza_search_custom_word_uv", 283);
                String keyword = searchEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    hideKeyboard();
                    if (searchDataManager != null) {
                        searchDataManager.saveHistory(keyword);
                    }
                    updateSearchState(keyword, false, false, true, false);
                    // 刷新数据
                    if (historyList != null) {
                        historyList.add(new StatusMessage(1, keyword));
                        historyAdapter.notifyDataSetChanged();
                    }
                } else {
                    AppUtils.showToast(ZpCommunitySearchActivity.this, "搜索内容不能为空");
                }
                return true;
            }
        });
        // ViewPage容器变化监听
        circleViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlights in step with swipes and with setCurrentItem calls from
                // tab taps and performSearch.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // 列表点击 某个条目
        searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Guards against an out-of-range position or a blank entry. Unlike the other two
                // search paths, a history tap neither saves the keyword again nor adds it to the
                // list.
                if (historyList != null
                        && historyList.size() > position
                        && !TextUtils.isEmpty(historyList.get(position).getMessage())) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("圈子搜索历史记录", "圈子搜索历史记录");
                    EventTracker.trackEvent(mThis, map, "event_plaza_search_hist_rec_pv", "event_plaza_search_hist_rec_uv", 279);
                    hideKeyboard();
                    suppressSearch = false;
                    // The flag is cleared first, so this text change leaves the panels to
                    // updateSearchState below, which hides history and opens results for the
                    // stored message.
                    searchEdit.setText(historyList.get(position).getMessage());
                    searchEdit.setSelection(searchEdit.getText().length());
                    updateSearchState(historyList.get(position).getMessage(), false, false, true, false);
                }
            }
        });
    }

    // 加载智能建议
    private void loadSuggestions(String keyword) {
        // A user who is not logged in is sent as id 0, here and in performSearch.
        int userId = appContext.isUserLogged() ? appContext.getUserId() : 0;
        searchDataManager.searchCircle(userId, keyword, new DataCallback() {

            @Override
            public void onSuccess(List<?> list) {
                if (suggestions == null) {
                    suggestions = new ArrayList<>();
                }
                // Both outcomes clear the old suggestions, so a failed request shows an empty list
                // instead of suggestions for an earlier keyword. A null list on success also
                // leaves the list empty.
                suggestions.clear();
                if (list != null) {
                    // Items are cast to String, matching the type of the suggestions list.
                    suggestions.addAll((List<String>) list);
                }
                suggestAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                if (suggestions == null) {
                    suggestions = new ArrayList<>();
                }
                suggestions.clear();
                suggestAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                AppUtils.finishActivity(this);
                break;

            case R.id.tv_delete_history: // 清空历史记录
                // The local list is cleared only when it has entries, but the presenter's
                // clearHistory runs on every tap.
                if (historyList != null && historyList.size() > 0) {
                    historyList.clear();
                    historyAdapter.notifyDataSetChanged();
                }
                searchDataManager.clearHistory();
                break;

            case R.id.l_post: // Tab 帖子
                // Tab taps only move the pager; onPageSelected then updates the highlights and
                // records the event.
                circleViewPager.setCurrentItem(0);
                break;

            case R.id.l_circle: // Tab 圈子
                circleViewPager.setCurrentItem(1);
                break;

            case R.id.l_user: // Tab 用户
                circleViewPager.setCurrentItem(2);
                break;
        }
    }

    // 更新搜索结果状态
    private void updateSearchState(String keyword, boolean defaultState, boolean searchProposeState, boolean searchResultState, boolean dynamicState) {
        // Each flag controls one panel: defaultState the history area, searchProposeState the
        // suggestion list, searchResultState the tab results. A panel is shown when its flag is
        // true and hidden when it is false. Visibility is only changed when it differs from the
        // current value. Each call in this class sets at most one of the three flags to true, and
        // dynamicState is only passed on to performSearch.
        if (defaultState) {
            if (searchContentLayout.getVisibility() != View.VISIBLE)
                searchContentLayout.setVisibility(View.VISIBLE);
        } else {
            if (searchContentLayout.getVisibility() == View.VISIBLE)
                searchContentLayout.setVisibility(View.GONE);
        }
        if (searchProposeState) {
            if (searchResultList.getVisibility() != View.VISIBLE)
                searchResultList.setVisibility(View.VISIBLE);
        } else {
            if (searchResultList.getVisibility() == View.VISIBLE)
                searchResultList.setVisibility(View.GONE);
        }
        if (searchResultState) {
            if (searchFragmentLayout.getVisibility() != View.VISIBLE)
                searchFragmentLayout.setVisibility(View.VISIBLE);
            // The result panel can be opened without a keyword; in that case no request is made
            // and the earlier results stay in place.
            if (!TextUtils.isEmpty(keyword)) {
                // 圈子Fragment、帖子Fragment、用户Fragment 发起搜索
                performSearch(dynamicState, keyword);
            }
        } else {
            if (searchFragmentLayout.getVisibility() == View.VISIBLE)
                searchFragmentLayout.setVisibility(View.GONE);
        }
    }

    private void performSearch(boolean dynamicState, String keyword) {
        int userId = appContext.isUserLogged() ? appContext.getUserId() : 0;
        //  查询帖子 圈子 用户总数
        searchDataManager.loadViewTotals(userId, keyword, dynamicState ? 1 : 0, new LoadCallback() {

            @Override
            public void onSuccess(String message) {
                // 刷新搜索数字统计
                refreshCounts();
            }

            @Override
            public void onFailure(String message) {

            }
        });
        // 圈子搜索总次数
        HashMap<String, String> map = new HashMap<>();
        map.put("圈子搜索总次数", "圈子搜索总次数");
        EventTracker.trackEvent(this, map, "event_plaza_search_total_pv", "event_plaza_search_total_uv", 281);

        if (!TextUtils.isEmpty(keyword)) {
            // Each new search goes back to the post tab. If the page actually changes, this fires
            // onPageSelected and its tab event.
            circleViewPager.setCurrentItem(0);
            // 1 帖子搜索
            if (postFragment != null) {
                postFragment.search(keyword, dynamicState ? 1 : 0);
            }
            // 2 圈子搜索
            if (circleFragment != null) {
                circleFragment.search(keyword, dynamicState ? 1 : 0);
            }
            // 3 用户搜索
            if (userFragment != null) {
                userFragment.search(keyword, dynamicState ? 1 : 0);
            }
        }
    }

    // 刷新搜索数字统计
    private void refreshCounts() {
        // 帖子数字统计
        tPostNumber.setText(searchDataManager.getWorksViewTotal() > 99 ? "99+" : searchDataManager.getWorksViewTotal() + "");
        // 圈子数字统计
        tCircleNumber.setText(searchDataManager.getCircleViewTotal() > 99 ? "99+" : searchDataManager.getCircleViewTotal() + "");
        // 用户数字统计
        tUserNumber.setText(searchDataManager.getMemberViewTotal() > 99 ? "99+" : searchDataManager.getMemberViewTotal() + "");
        // 设置显示
        tPostNumber.setVisibility(searchDataManager.getWorksViewTotal() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Worked numbers for the text set above: a total of 150 shows "99+", 42 shows "42", and 0
        // sets the text "0" but hides it with INVISIBLE, so the tab layout keeps its space.
        tCircleNumber.setVisibility(searchDataManager.getCircleViewTotal() > 0 ? View.VISIBLE : View.INVISIBLE);
        tUserNumber.setVisibility(searchDataManager.getMemberViewTotal() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    // 处理tab选择
    private void selectTab(int position) {
        // All tabs are reset first so only one ends up highlighted. A position outside 0 to 2
        // leaves none highlighted and records no event.
        tPost.setSelected(false);
        tCircle.setSelected(false);
        tUser.setSelected(false);
        tPostNumber.setSelected(false);
        tCircleNumber.setSelected(false);
        tUserNumber.setSelected(false);
        iPost.setVisibility(View.INVISIBLE);
        iCircle.setVisibility(View.INVISIBLE);
        iUser.setVisibility(View.INVISIBLE);
        if (position == 0) {
            tPost.setSelected(true);
            tPostNumber.setSelected(true);
            iPost.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            tCircle.setSelected(true);
            tCircleNumber.setSelected(true);
            iCircle.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            tUser.setSelected(true);
            tUserNumber.setSelected(true);
            iUser.setVisibility(View.VISIBLE);
        }
        // tab埋点
        trackTab(position);
    }

    // tab埋点
    private void trackTab(int position) {
        // Runs on every page change and on the selectTab(0) at startup, so each swipe or tab tap
        // records one event.
        if (tracker != null) {
            switch (position) {
                case 0: // 搜索：帖子
                    tracker.onEvent("社区搜索_帖子tab", 524);
                    break;
                case 1: // 搜索：圈子
                    tracker.onEvent("社区搜索_圈子tab", 525);
                    break;
                case 2: // 搜索：用户
                    tracker.onEvent("社区搜索_用户tab", 526);
                    break;
            }
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the token of whichever view currently holds focus.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 显示键盘
     */
    public void showKeyboard() {
        // The focusable flags are set first so that requestFocus can succeed and showSoftInput has
        // a focused view to attach to.
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) searchEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the transfer helper shared with the post fragment, then clears the field so it
        // is not destroyed a second time.
        if (transferHelper != null) {
            transferHelper.destroy();
            transferHelper = null;
        }
    }
}
