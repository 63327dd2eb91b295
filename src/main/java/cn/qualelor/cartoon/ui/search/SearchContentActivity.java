/*
 * Runs a search screen. On every resume and on each network change it checks connectivity and
 * either shows a no-network panel or reloads two things: hot words, fetched asynchronously through
 * HotWordLoader, and the stored search history, sorted by code in descending order. Hot-word taps,
 * history taps, typed searches and suggestion picks all end in doSearch, which rejects blank
 * keywords, passes the keyword to updateSearchHistory, optionally empties the edit box and
 * launches SearchResult. The activity joins NetBroadcastReceiver's static listener list in
 * onCreate and leaves it in onDestroy. Static fields keep search mode, source, source id and
 * keyword across instances.
 */
package cn.qualelor.cartoon.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.request.HotWordLoader;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchAutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.SearchEditListeners;
import cn.qualelor.cartoon.sortlist.SearchSuggestHelper;
import cn.qualelor.cartoon.widget.FlowLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SearchContentActivity extends BaseActivity implements NetBroadcastReceiver.NetworkListener {

    private AppContext appContext;
    private TextView backView;
    private ListView historyList;
    protected ClearAutoCompleteTextView searchEdit;
    protected View rootView;

    private View backgroundView;

    private FlowLayout hotKeyLayout;

    private TextView titleView;
    private View noNetLayout = null;
    private View searchContentLayout = null;
    private RelativeLayout historyTitleLayout;

    /**
     * hotWords is refilled by the HotWordLoader callback and drawn into hotKeyLayout. historyWords
     * is the list the history adapter was built on, so it is cleared and refilled in place and the
     * adapter is notified, rather than the list being replaced.
     */
    private List<StatusMessage> hotWords = new ArrayList<StatusMessage>();
    private List<StatusMessage> historyWords = new ArrayList<StatusMessage>();
    /**
     * Stays null until initSearchViews runs, so loadHistory checks it before notifying.
     */
    private SearchHistoryIconAdapter historyAdapter = null;
    /**
     * These statics are shared by every instance of the activity and outlive it; they are read and
     * written only through the static accessors at the end of the class.
     */
    private static int sSearchMode = 0;
    private static String sSearchKeyword;
    protected SearchBar searchConfig;
    private ListView searchList;
    /**
     * Holds the value of appContext.getUserId() and stays 0 when the context is null; it is handed
     * to the autocomplete helper through setUserId.
     */
    private int sessionMode;
    /**
     * Only the first entry is read, so every hot word gets this one text color.
     */
    private String[] hotWordColors = new String[]{"#969595"};
    private static int sSearchSource;
    /**
     * Hot-word taps are handled only while this is false.
     */
    private boolean clickLocked = false;
    private static int sSearchSourceId;


    /**
     * Sorts in descending order of getCode(): for codes 2 and 5, compare(item2, item5) returns 5 -
     * 2 = 3, so the item with code 5 comes first.
     */
    public class ScoreComparator implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            StatusMessage s1 = (StatusMessage) o1;
            StatusMessage s2 = (StatusMessage) o2;
            //降序排序
            return s2.getCode() - s1.getCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("SearchCategory");
        setContentView(R.layout.ac_searchcategory);
        appContext = AppUtils.getAppContext(this);
        if (appContext != null) {
            sessionMode = appContext.getUserId();
        }
        backView = (TextView) findViewById(R.id.tv_back);
        searchContentLayout = findViewById(R.id.search_content_layout);
        hotKeyLayout = (FlowLayout) findViewById(R.id.hotkey_flowlayout);
        historyList = (ListView) findViewById(R.id.search_history_list);
        historyTitleLayout = (RelativeLayout) findViewById(R.id.rl_history_title);
        backgroundView = findViewById(R.id.free_background);
        // Clears the stored history, hides the title, then reloads. If the API client still
        // returns a non-null list, even an empty one, loadHistory shows the title again.
        findViewById(R.id.iv_delete_history).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearHistory();
                historyTitleLayout.setVisibility(View.GONE);
                loadHistory();
            }
        });

        noNetLayout = findViewById(R.id.no_net_layout);
        // Tapping the no-network panel retries the whole load, which re-checks connectivity.
        noNetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadContent(true);
            }
        });

        searchList = (ListView) findViewById(R.id.search_list);

        initSearchViews();
        // Registration in the static listener list is paired with removal in onDestroy, so a
        // destroyed activity is no longer called back.
        NetBroadcastReceiver.getListeners().add(this);
    }

    @Override
    public void onDestroy() {
        NetBroadcastReceiver.getListeners().remove(this);
        super.onDestroy();
        AppUtils.removeActivity(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means history changes made while SearchResult was in front
        // appear when the user returns.
        loadContent(true);
    }

    /**
     * Returns true when the network is up and both loads were started, and false when the
     * no-network panel was shown instead.
     */
    protected boolean loadContent(boolean fresh) {
        boolean result = true;
        if (AppUtils.getAppContext(this).isNetworkConnected()) {
            setNoNetVisible(false);
            this.loadHotWords();
            this.loadHistory();
        } else {
            setNoNetVisible(true);
            result = false;
        }
        return result;
    }

    /**
     * Changes only the views whose current visibility differs. Showing the panel also hides the
     * suggestion list and resets the background. Hiding the panel brings the content back only if
     * the suggestion list is also gone, so an open suggestion list stays uncovered.
     */
    protected void setNoNetVisible(boolean show) {
        if (show) {
            if (searchContentLayout.getVisibility() == View.VISIBLE) {
                searchContentLayout.setVisibility(View.GONE);
            }
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }

            if (searchList.getVisibility() == View.VISIBLE) {
                searchList.setVisibility(View.GONE);
                backgroundView.setBackgroundResource(R.color.search_bg_color);
            }
        } else {
            if (searchContentLayout.getVisibility() == View.GONE && searchList.getVisibility() == View.GONE) {
                searchContentLayout.setVisibility(View.VISIBLE);
            }
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads history synchronously from the API client. A null result hides the history title,
     * while any non-null list, even an empty one, shows it. Entries are sorted before the adapter
     * is refreshed.
     */
    public void loadHistory() {
        historyWords.clear();
        List<StatusMessage> users = AppUtils.getAppContext(this).getApiClient().getSearchHistory();
        if (users != null) {
            historyWords.addAll(users);
            historyTitleLayout.setVisibility(View.VISIBLE);
        } else {
            historyTitleLayout.setVisibility(View.GONE);
        }
        Collections.sort(historyWords, new ScoreComparator());
        if (historyAdapter != null)
            historyAdapter.notifyDataSetChanged();
    }

    public void loadHotWords() {
        new HotWordLoader(this, 0, 0, new HotWordLoader.HotWordLoadListener() {

            @Override
            public void onLoaded(int result, List<StatusMessage> notify) {
                // Replaces the previous hot words entirely, then redraws them.
                hotWords.clear();
                hotWords.addAll(notify);
                renderHotWords();
            }
        }).load();
    }

    public void renderHotWords() {
        // Old children are removed first so that repeated loads, one per resume or network change,
        // do not stack duplicate items.
        this.hotKeyLayout.removeChild();
        for (int i = 0; i < this.hotWords.size(); i++) {
            final HashMap<String, String> params = new HashMap<String, String>();
            final String word = this.hotWords.get(i).getMessage();
            final int id = this.hotWords.get(i).getCode();

            // index is the 1-based position. It is used in the analytics label and as part of the
            // stored click-time key; the third word "X" gives the label value "搜索漫画_热门搜索词_3_X".
            final int index = i + 1;
            params.put("搜索漫画_热门搜索词", "搜索漫画_热门搜索词_" + index + "_" + word);

            View item = LayoutInflater.from(this).inflate(R.layout.item_searchhotkey, null);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickLocked == false) {
                        MobclickAgent.onEvent(SearchContentActivity.this,
                                "event_search_cartoon_hot_word_pv", params);
                        EventTracker.trackEvent(SearchContentActivity.this, "event_search_cartoon_hot_word_pv", 101,
                                params);
                        // The page-view event fires on every tap. The unique-visit event fires
                        // only when isNewVisit reports no click on this index, type and word
                        // today, and saving the time afterwards suppresses it for later taps that
                        // day.
                        Long s = System.currentTimeMillis();
                        if (isNewVisit(index,
                                101, word, s)) {
                            appContext.getApiClient().saveHotWordClickTime(index, s,
                                    101, word);
                            MobclickAgent.onEvent(SearchContentActivity.this,
                                    "event_search_cartoon_hot_word_uv", params);
                            EventTracker.trackEvent(SearchContentActivity.this, "event_search_cartoon_hot_word_uv", 101,
                                    params);
                        }
                        // These casts require the item layout's root to be a LinearLayout whose
                        // first child is a TextView; otherwise they throw ClassCastException. The
                        // keyword is copied into the edit box because startSearch reads it from
                        // there.
                        View keyView = ((LinearLayout) v).getChildAt(0);
                        if (keyView != null) {
                            String keyWord = ((TextView) keyView).getText().toString();
                            searchEdit.setText(keyWord);
                            startSearch(SearchBar.MODE_CHAPTER, id);
                        }
                    }
                }
            });
            TextView tv = (TextView) item.findViewById(R.id.item_hotKeyName);
            tv.setText(hotWords.get(i).getMessage());
            tv.setTextColor(Color.parseColor(hotWordColors[0]));
            this.hotKeyLayout.addView(item);
        }
    }

    /**
     * Reads the keyword from the edit box, so callers set the text first. hotId is filled only for
     * MODE_CHAPTER. After hiding the keyboard it waits 200 ms, then calls doSearch with clear set
     * to true, which empties the box. The Handler is created on the UI thread, so the delayed call
     * also runs there.
     */
    private void startSearch(int searchMode, int id) {
        final String keyword = searchEdit.getText().toString();

        final SearchResult.SearchParams params = new SearchResult.SearchParams();
        if (searchMode == SearchBar.MODE_CHAPTER) {
            params.hotId = id;
        }
        params.type = searchMode;
        params.keyword = keyword;
        params.clicked = true;

        hideKeyboard();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSearch(params, true);
            }
        }, 200);
    }


    /**
     * Returns true when no click time is stored (0) or the stored time falls on a different day
     * than timestamp. For example, a stored time from earlier today gives false, and one from
     * yesterday gives true.
     */
    private boolean isNewVisit(int index, int type,
                               String keyword, Long timestamp) {
        Long oldTime = appContext.getApiClient().getHotWordClickTime(
                index, type, keyword);
        if (oldTime.longValue() == 0
                || !StringUtils.isSameDay(oldTime.longValue(), timestamp.longValue())) {
            return true;
        }
        return false;
    }

    public void clearHistory() {
        AppUtils.getAppContext(this).getApiClient().clearSearchHistory();
    }

    /**
     * Forwards the key to the API client's updateSearchHistory; the same call is made from
     * doSearch for every non-blank search.
     */
    public void removeHistory(String key) {
        AppUtils.getAppContext(this).getApiClient().updateSearchHistory(key);
    }


    protected void initSearchViews() {
        //History list
        historyAdapter = new SearchHistoryIconAdapter(this, historyWords);
        historyList.setAdapter(historyAdapter);
        // A history tap starts the delayed search and then calls removeHistory at once. doSearch
        // calls it again about 200 ms later, so the keyword is passed twice.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_history_word");
                EventTracker.trackEvent(SearchContentActivity.this, "event_search_cartoon_history_word", 0, null);
                StatusMessage item = (StatusMessage) parent.getAdapter().getItem(position);
                if (item != null) {
                    String keyWord = item.getMessage();
                    searchEdit.setText(keyWord);
                    startSearch(SearchBar.MODE_DEFAULT, 0);
                    removeHistory(keyWord);
                }
            }


        });
        // title_layout
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.finishActivity(SearchContentActivity.this);
            }
        });

        //Search edit setting
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        // The text is reset so the box always opens empty.
        AppUtils.setupSearchEdit(searchEdit);
        searchEdit.setText("");
        // Returns false from the clear callback.
        searchEdit.setOnClickClearListener(new SearchEditListeners.OnClearListener() {
            @Override
            public boolean onClear() {
                return false;
            }
        });
        // A typed search skips startSearch, so it has no keyboard hiding and no delay. Returning
        // true reports the search as handled.
        searchEdit.setOnClickSearchListener(new SearchEditListeners.OnSearchListener() {
            @Override
            public boolean onSearch(String keyword) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_custom_word");
                EventTracker.trackEvent(SearchContentActivity.this, "event_search_cartoon_custom_word", 0, null);
                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.type = SearchBar.MODE_DEFAULT;
                params.keyword = keyword;
                params.clicked = true;
                doSearch(params, true);
                return true;
            }
        });
        // With a threshold of 1, suggestions are requested from the first typed character.
        searchEdit.setThreshold(1);
        SearchAutoCompleteHelper acHelper = new SearchAutoCompleteHelper(
                this, searchEdit, null, searchList,
                0);
        // While online, expanding the suggestions hides the hot-word and history content and
        // switches the background to white, and collapsing restores both. Offline, the no-network
        // panel is shown instead.
        acHelper.setOnExpandListener(new SearchAutoCompleteHelper.ExpandListener() {
            @Override
            public void onExpand(boolean exp) {
                if (appContext.isNetworkConnected()) {
                    if (exp) {
                        searchContentLayout.setVisibility(View.GONE);
                        backgroundView.setBackgroundResource(R.color.white);
                    } else {
                        searchContentLayout.setVisibility(View.VISIBLE);
                        backgroundView.setBackgroundResource(R.color.search_bg_color);
                    }
                } else {
                    setNoNetVisible(true);
                }
            }
        });
        acHelper.setUserId(sessionMode);

        // Launches the search for the chosen suggestion and then returns false from the callback.
        acHelper.setOnSuggestSelectListener(new SearchSuggestHelper.SuggestSelectListener() {
            @Override
            public boolean onSuggestSelected(final String keyword) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_proposal_word");
                EventTracker.trackEvent(SearchContentActivity.this, "event_search_cartoon_proposal_word", 0, null);
                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.type = SearchBar.MODE_DEFAULT;
                params.keyword = keyword;
                params.clicked = true;
                doSearch(params, true);
                return false;
            }

        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A blank keyword only shows a toast asking for input. Otherwise the keyword is passed to
     * removeHistory, the edit box is emptied when clear is true, and SearchResult is launched.
     */
    protected void doSearch(SearchResult.SearchParams params, boolean clear) {
        if ("".equals(params.keyword) || StringUtils.isBlank(params.keyword)) {
            AppUtils.showToast(mThis, "请输入关键字");
        } else {
            if (!StringUtils.isBlank(params.keyword)) {
                removeHistory(params.keyword);
                if (clear) {
                    searchEdit.setText("");
                }
                SearchResult.launch(mThis, params, false);
            }
        }
    }

    public static int getSearchMode() {
        return sSearchMode;
    }

    public static void setSearchMode(int mode) {
        sSearchMode = mode;
    }


    public static int getSearchSource() {
        return sSearchSource;
    }

    public static void setSearchSource(int source) {
        sSearchSource = source;
    }

    public static void setSearchSourceId(int source) {
        sSearchSourceId = source;
    }

    public static int getSearchSourceId() {
        return sSearchSourceId;
    }


    public static String getSearchKeyword() {
        return sSearchKeyword;
    }

    /**
     * Stores a new String copy of a non-null keyword; null clears the stored value.
     */
    public static void setSearchKeyword(String keyword) {
        if (keyword != null) {
            sSearchKeyword = new String(keyword);
        } else {
            sSearchKeyword = null;
        }
    }

    @Override
    public void onNetworkChanged() {
        // Every network change reloads, and loadContent chooses between the content and the
        // no-network panel.
        loadContent(true);
    }
}
