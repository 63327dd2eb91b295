/*
 * Runs the comic search screen: hot keywords fetched by HotKeyLoader are shown as chips in a
 * FlowLayout, stored search history is listed newest first, and an autocomplete edit box drives a
 * suggestion list that replaces the content panel while it is visible. Network state decides which
 * panel shows, since refreshState runs on each resume and on each network-change callback and
 * either reloads hot words and history or swaps in the no-network layout. Hot-word taps, history
 * taps, typed searches and proposal taps all build SearchResult.SearchParams and end in
 * executeSearch. Static fields keep the last search values across instances through static
 * accessors.
 */
package cn.qualelor.cartoon.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.HistoryAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.bean.SearchHistoryItem;
import cn.qualelor.cartoon.config.SearchType;
import cn.qualelor.cartoon.sortlist.AutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.AutoCompleteListeners;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.ProposalController;
import cn.qualelor.cartoon.task.HotKeyLoader;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.FlowLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives onNetworkChanged because onCreate adds this instance to NetBroadcastReceiver's static
 * listener list; onDestroy removes it again so the list does not keep a destroyed activity.
 */
public class SearchContentActivity extends BaseActivity implements NetBroadcastReceiver.NetworkChangeListener {

    private View noNetLayout = null;
    protected View contentView;
    private View searchContentLayout = null;
    private ListView searchList;
    protected SearchType searchType;
    protected ClearAutoCompleteTextView searchEdit;
    private List<SearchHistoryItem> hotWords = new ArrayList<>();
    private List<SearchHistoryItem> historyWords = new ArrayList<>();
    private ListView historyList;
    private HistoryAdapter historyAdapter = null;
    private FlowLayout hotKeyLayout;
    private TextView backButton;
    private AppContext appContext;
    private ImageView headerImage;
    private View freeBackground;
    private RelativeLayout historyTitleLayout;
    /**
     * Read from AppContext in onCreate and handed to AutoCompleteHelper; stays 0 when no
     * AppContext is available.
     */
    private int searchMode;
    /**
     * These static fields belong to the class, not an instance, so they outlive each activity and
     * are shared by all of them; lastSearchType starts at 0.
     */
    private static int lastSource;
    private static int lastPosition;
    private static int lastSearchType = 0;
    private static String lastKeyword;

    /**
     * Every hot-word label is colored with this single entry.
     */
    private String[] textColors = {"#969595"};
    /**
     * Hot-word chip taps do nothing while this is true.
     */
    private boolean clickLocked = false;

    /**
     * Orders history items by id, highest first: comparing an item with id 3 to one with id 7
     * returns 7 - 3 = 4, so the id-3 item sorts after the id-7 item. Both arguments must be
     * SearchHistoryItem or the casts throw ClassCastException.
     */
    public class HistoryComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj0, Object obj1) {
            SearchHistoryItem o0 = (SearchHistoryItem) obj0;
            SearchHistoryItem o1 = (SearchHistoryItem) obj1;

            return o1.getId() - o0.getId();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPage("SearchCategory");
        setContentView(R.layout.ac_searchcategory);
        appContext = AppUtils.getAppContext(this);

        if (appContext != null) {
            searchMode = appContext.getSearchMode();
        }

        backButton = (TextView) findViewById(R.id.tv_back);
        searchContentLayout = findViewById(R.id.search_content_layout);
        hotKeyLayout = (FlowLayout) findViewById(R.id.hotkey_flowlayout);
        historyList = (ListView) findViewById(R.id.search_history_list);
        freeBackground = findViewById(R.id.free_background);
        historyTitleLayout = (RelativeLayout) findViewById(R.id.rl_history_title);
        // loadHistory shows the title whenever the manager returns a non-null list, even an empty
        // one, so the title is hidden explicitly after the reload.
        findViewById(R.id.iv_delete_history).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearHistory();
                        loadHistory();
                        historyTitleLayout.setVisibility(View.GONE);
                    }
                }
        );

        noNetLayout = findViewById(R.id.no_net_layout);
        // Tapping the no-network panel retries the connectivity check and, if online, reloads both
        // lists.
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshState(true);
            }
        });

        searchList = (ListView) findViewById(R.id.search_list);

        // Must run after historyList, searchList and backButton are looked up, since it wires
        // listeners onto them; it also assigns searchEdit and creates historyAdapter.
        initSearchViews();

        NetBroadcastReceiver.getListeners().add(this);
    }

    @Override
    public void onDestroy() {
        NetBroadcastReceiver.getListeners().remove(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume means history edits made by searches started from this screen
        // show up on return.
        refreshState(true);
    }

    /**
     * Returns true when the network is available, after hot words and history have been requested;
     * returns false after switching to the no-network panel.
     */
    protected boolean refreshState(boolean refreshNavs) {
        boolean connected;
        if (AppUtils.getAppContext(this).isNetworkAvailable()) {
            connected = true;
            showNetworkLayout(false);
            loadHotWords();
            loadHistory();
        } else {
            showNetworkLayout(true);
            connected = false;
        }
        return connected;
    }

    /**
     * With show true, the content panel and suggestion list are hidden and the background reset.
     * With show false, the content panel is revealed only if the suggestion list is also gone, so
     * an open suggestion list is not covered.
     */
    protected void showNetworkLayout(boolean show) {
        if (show) {
            if (searchContentLayout.getVisibility() == View.VISIBLE) {
                searchContentLayout.setVisibility(View.GONE);
            }
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
            if (searchList.getVisibility() == View.VISIBLE) {
                searchList.setVisibility(View.GONE);
                freeBackground.setBackgroundResource(R.color.search_bg_color);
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
     * Refills the shared historyWords list in place. historyAdapter was built over this same list
     * object, so notifyDataSetChanged is enough to redraw. Before initSearchViews runs the adapter
     * is null and only the list changes.
     */
    public void loadHistory() {
       historyWords.clear();
        List<SearchHistoryItem> items = AppUtils.getAppContext(this).getSearchHistoryManager()
                .getHistory();
        if (items != null) {
            historyWords.addAll(items);
            historyTitleLayout.setVisibility(View.VISIBLE);
        } else {
            historyTitleLayout.setVisibility(View.GONE);
        }
        // Sorts with HistoryComparator so the highest id is shown first.
        Collections.sort(historyWords, new HistoryComparator());
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The loader reports through the callback; hotWords is replaced wholesale and every chip is
     * rebuilt.
     */
    public void loadHotWords() {
        HotKeyLoader howKeyLoder = new HotKeyLoader(this, 0, 0,
                new HotKeyLoader.OnSearchLoadedListener() {

                    @Override
                    public void onLoaded(int result, List<SearchHistoryItem> list) {
                        hotWords.clear();
                        hotWords.addAll(list);
                        renderHotWords();
                    }
                });
        howKeyLoder.load();
    }

    /**
     * Clears and re-inflates one chip per hot word. position is 1-based, so the first word "x"
     * produces the analytics value suffix "_1_x".
     */
    public void renderHotWords() {
        hotKeyLayout.clearViews();
        for (int i = 0; i < hotWords.size(); i++) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            final View view = layoutInflater.inflate(R.layout.item_searchhotkey, null);
            final String keyword = hotWords.get(i).getText();
            final int hotId = hotWords.get(i).getId();
            final int position = i+1;
            final Map<String, String> params = new HashMap<>();
            params.put("搜索漫画_热门搜索词", "搜索漫画_热门搜索词_"+ position + "_" + keyword);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The pv event fires on every tap; the history record and the uv event fire
                    // only when shouldRecordSearch allows it for this position, type 101 and
                    // keyword.
                    if (!clickLocked) {
                        MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_hot_word_pv", params);
                        Long now = System.currentTimeMillis();
                        if (shouldRecordSearch(position, 101, keyword, now)) {
                            appContext.getSearchHistoryManager().record(position, now, 101, keyword);
                            MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_hot_word_uv", params);
                        }
                        // The clicked root is cast to LinearLayout, and the keyword is taken from
                        // its first child TextView rather than from the captured keyword.
                        LinearLayout viewGroup = (LinearLayout) v;
                        TextView textView = (TextView) viewGroup.getChildAt(0);
                        if (textView != null) {
                            String key = textView.getText().toString();
                            searchEdit.setText(key);
                            // searchWithType reads the keyword from searchEdit, so the text has to
                            // be set first.
                            searchWithType(SearchType.HOT_WORD, hotId);
                        }
                    }
                }


            });

            TextView hotKeyName = (TextView) view.findViewById(R.id.item_hotKeyName);
            hotKeyName.setText(hotWords.get(i).getText());
            hotKeyName.setTextColor(Color.parseColor(textColors[0]));

            hotKeyLayout.addView(view);
        }
    }

    /**
     * Takes the keyword from the edit box text; hotId is copied into the params only for HOT_WORD
     * searches.
     */
    private void  searchWithType(int searchType, int hotId) {
        String keyword = searchEdit.getText().toString();
        SearchResult.SearchParams params = new SearchResult.SearchParams();
        if (searchType == SearchType.HOT_WORD) {
            params.hotId = hotId;
        }
        params.type = searchType;
        params.keyword = keyword;
        params.click = true;
        executeSearch(params, true);

    }

    /**
     * Allows a record when none exists (time 0) or the last one fell on a different day. For
     * example, a record at 23:00 yesterday and a tap at 09:00 today gives true, while a second tap
     * at 10:00 today gives false.
     */
    private boolean shouldRecordSearch(int position, int type, String keyword, Long now) {
        Long time = appContext.getSearchHistoryManager().getLastRecordTime(position, type, keyword);
        return time == 0 || !StringUtils.isSameDay(time, now);
    }

    public void clearHistory() {
        AppUtils.getAppContext(this).getSearchHistoryManager().clearAll();
    }

    public void removeHistory(String keyword) {
        AppUtils.getAppContext(this).getSearchHistoryManager().remove(keyword);
    }

    /**
     * Binds historyAdapter to historyWords, wires the history list and back button, then sets up
     * the edit box and the autocomplete helper that drives searchList.
     */
    protected void initSearchViews() {
        historyAdapter = new HistoryAdapter(this, historyWords);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_history_word");
                SearchHistoryItem item = (SearchHistoryItem) parent.getAdapter().getItem(position);
                if (item != null) {
                    String keyword = item.getText();
                    searchEdit.setText(keyword);
                    searchWithType(SearchType.INPUT, 0);

                    // Runs after searchWithType, so this tap's keyword is gone from the stored
                    // history when the list is next loaded.
                    removeHistory(keyword);
                }
            }
        });

        backButton.setOnClickListener(AppUtils.getBackListener(this));
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        searchEdit.setText("");
        // The clear callback does nothing beyond returning false.
        searchEdit.setOnClickClearListener(new AutoCompleteListeners.OnClearClickListener() {
            @Override
            public boolean onClear() {

                return false;
            }
        });

        searchEdit.setOnClickSearchListener(new AutoCompleteListeners.OnSearchClickListener() {
            @Override
            public boolean onSearch(String text) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_custom_word");
                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.type = SearchType.INPUT;
                params.keyword = text;
                params.click = true;

                executeSearch(params, true);
                return true;
            }
        });
        // A threshold of 1 makes suggestions start after the first typed character.
        searchEdit.setThreshold(1);
        // The helper shows and hides searchList and reports each change through the state listener
        // below.
        AutoCompleteHelper helper = new AutoCompleteHelper(this, searchEdit, null, searchList, 0);
        helper.setOnStateChangeListener(new AutoCompleteHelper.OnStateChangeListener() {

            @Override
            public void onStateChanged(boolean visible) {
                // While online, a visible suggestion list replaces the content panel on a white
                // background. When offline, any state change switches to the no-network panel
                // instead.
                if (appContext.isNetworkAvailable()) {
                    if (visible) {
                        searchContentLayout.setVisibility(View.GONE);
                        freeBackground.setBackgroundResource(R.color.white);
                    } else {
                        searchContentLayout.setVisibility(View.VISIBLE);
                        freeBackground.setBackgroundResource(R.color.search_bg_color);
                    }

                } else {
                    showNetworkLayout(true);
                }
            }
        });
        helper.setSearchMode(searchMode);
        helper.setOnProposalClickListener(new ProposalController.OnProposalClickListener() {

            @Override
            public boolean onProposalClick(String text) {
                MobclickAgent.onEvent(SearchContentActivity.this, "event_search_cartoon_proposal_word");

                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.type = SearchType.INPUT;
                params.keyword = text;
                params.click = true;

                executeSearch(params, true);
                return false;
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A blank keyword, including one made only of spaces, shows a toast and stops. Otherwise the
     * keyword is removed from stored history, the edit box is cleared when isHistory is true
     * (every caller here passes true), and SearchResult is started.
     */
    protected void executeSearch(SearchResult.SearchParams params, boolean isHistory) {
        if ("".equals(params.keyword) || StringUtils.isBlank(params.keyword)) {
            AppUtils.showToast(activity, "你输入的是空格");
            return;
        }
        if (!StringUtils.isBlank(params.keyword)) {
            removeHistory(params.keyword);

            if (isHistory) {
                searchEdit.setText("");
            }


            SearchResult.startSearch(activity, params, false);
        }
    }

    public static int getLastSearchType() {
        return lastSearchType;
    }

    public static void setLastSearchType(int lastSearchType) {
        SearchContentActivity.lastSearchType = lastSearchType;
    }

    public static int getLastSource() {
        return lastSource;
    }

    public static void setLastSource(int lastSource) {
        SearchContentActivity.lastSource = lastSource;
    }

    public static void setLastPosition(int position) {
        SearchContentActivity.lastPosition = position;
    }

    public static int getLastPosition() {
        return lastPosition;
    }

    public static String getLastKeyword() {
        return lastKeyword;
    }

    /**
     * A non-null keyword is stored as a new String with the same characters; null is stored as
     * null.
     */
    public static void setLastKeyword(String lastKeyword) {
        if (lastKeyword != null) {
            SearchContentActivity.lastKeyword = new String(lastKeyword);
        } else {
            SearchContentActivity.lastKeyword = null;
        }
    }

    /**
     * Called through NetBroadcastReceiver's listener list; it re-runs the same refresh as
     * onResume.
     */
    @Override
    public void onNetworkChanged() {
        refreshState(true);
    }
}
