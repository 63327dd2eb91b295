/*
 * Shows circle search as a search box with autocomplete suggestions above a list of past keywords.
 * A typed query, a chosen suggestion and a tapped history row all go through search(), which saves
 * the keyword and opens SquareSearchResultActivity via startSearchResult. History is read and
 * written through the app's API client, and loadHistory refills the list the history adapter
 * shows, sorted by descending code. Network state decides whether the content or the no-network
 * layout is shown. It is checked again on resume, on a tap of the no-network layout and in
 * onNetworkChanged.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchEditListeners.OnClearListener;
import cn.qualelor.cartoon.sortlist.SearchEditListeners.OnSearchListener;
import cn.qualelor.cartoon.sortlist.SearchAutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.SearchAutoCompleteHelper.ExpandListener;
import cn.qualelor.cartoon.sortlist.SearchSuggestHelper.SuggestSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 描述:广场搜索中心.<br>
 */
public class SquareSearchActivity extends BaseActivity implements NetBroadcastReceiver.NetworkListener{
    protected ClearAutoCompleteTextView searchEdit;
    private ListView historyList;
    private ListView resultList;
    private SearchHistoryIconAdapter historyAdapter;
    /**
     * Given to historyAdapter once at creation. loadHistory clears and refills this same list in
     * place and then notifies the adapter.
     */
    private List<StatusMessage> historyItems = new ArrayList<StatusMessage>();
    private AppContext appContext;
    /**
     * Stays 0 when AppUtils returns no app context. It is only handed to the autocomplete helper.
     */
    private int userId;
    private View contentLayout;
    private View noNetLayout;
    private TextView backView;
    private TextView deleteHistoryView;
    private RelativeLayout historyTitleLayout;
    private View freeBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_search_new);
        appContext = AppUtils.getAppContext(this);
        if(appContext!=null){
            userId = appContext.getUserId();
        }
        initViews();

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Checks the network and reloads history on every resume, so a keyword saved by the last
        // search shows when the user comes back from the result screen.
        this.checkLoginAndLoad(true);
    }

    private void initViews() {
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        searchEdit.setHint("请输入圈子名");
        searchEdit.setText("");
        historyList = (ListView) findViewById(R.id.search_history_list);
        resultList=(ListView)findViewById(R.id.search_list);
        contentLayout = findViewById(R.id.search_content_layout);
        freeBackground = findViewById(R.id.free_background);
        noNetLayout = findViewById(R.id.no_net_layout);
        backView = (TextView) findViewById(R.id.tv_back);
        deleteHistoryView = (TextView) findViewById(R.id.tv_delete_history);
        historyTitleLayout = (RelativeLayout) findViewById(R.id.rl_history_title);
        // Tapping the no-network layout retries the same check-and-load that onResume runs.
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                SquareSearchActivity.this.checkLoginAndLoad(true);
            }
        });
        backView.setOnClickListener(AppUtils.getBackClickListener(this));
        // Clears the stored history and hides the header before reloading. If the API client still
        // returns a non-null list, loadHistory shows the header again.
        this.findViewById(R.id.tv_delete_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SquareSearchActivity.this.clearHistory();
                historyTitleLayout.setVisibility(View.GONE);
                loadHistory();
            }
        });
        historyAdapter = new SearchHistoryIconAdapter(this, historyItems);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                HashMap<String,String> umengMaps=new HashMap<String,String>();
                umengMaps.put("圈子搜索历史记录","圈子搜索历史记录");
                EventTracker.track(mThis, umengMaps,"event_plaza_search_hist_rec_pv","event_plaza_search_hist_rec_uv", 279);
                // The keyword comes from the adapter's item at the tapped position. search is
                // called with isClickHistory true, so the result screen receives 1, and with
                // isAutu true, so the text just set is cleared again.
                StatusMessage msg = (StatusMessage) parent.getAdapter().getItem(position);
                if (msg != null) {
                    String keyword = msg.getMessage();
                    searchEdit.setText(keyword);
                    search(keyword,true,true);
                    saveHistory(keyword);;
                }
            }
        });

        OnClearListener clearListener = new OnClearListener() {

            @Override
            public boolean onClear() {
                return false;
            }
        };
        searchEdit.setOnClickClearListener(clearListener);
        // The keyboard's search action hides the keyboard and then searches with isClickHistory
        // false.
        OnSearchListener searchListener = new OnSearchListener() {
            @Override
            public boolean onSearch(final String keyword) {
                HashMap<String,String> umengMaps=new HashMap<String,String>();
                umengMaps.put("圈子搜索自然搜索","圈子搜索自然搜索");
                EventTracker.track(mThis, umengMaps,"event_plaza_search_custom_word_pv","event_plaza_search_custom_word_uv", 283);
                hideKeyboard();
                search(keyword,false,true);
                return true;
            }
        };
        searchEdit.setOnClickSearchListener(searchListener);

        // A threshold of 1 makes the AutoCompleteTextView start suggesting after a single typed
        // character.
        searchEdit.setThreshold(1);
        // The helper shows its suggestions in resultList, which is why updateViewState also checks
        // resultList's visibility.
        SearchAutoCompleteHelper autoCompleteHelper = new SearchAutoCompleteHelper(this,searchEdit,null,resultList,2);
        autoCompleteHelper.setExpandListener(new ExpandListener() {

            @Override
            public void onExpand(final boolean expand) {
                // When online, opening the suggestion list hides the history content and turns the
                // background white, and closing it restores both. When offline, either change
                // switches to the no-network layout instead.
                if (appContext.isNetworkConnected()) {
                    if (expand) {
                        contentLayout.setVisibility(View.GONE);
                        freeBackground.setBackgroundResource(R.color.white);
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        freeBackground.setBackgroundResource(R.color.search_bg_color);
                    }
                } else {
                    SquareSearchActivity.this.updateViewState(true);
                }
            }
        });
        autoCompleteHelper.setUserId(userId);
        SuggestSelectListener suggestSelectListener = new SuggestSelectListener() {
            @Override
            public boolean onSuggestSelected(final String keyword) {
                HashMap<String,String> umengMaps=new HashMap<String,String>();
                umengMaps.put("圈子搜索建议","圈子搜索建议");
                EventTracker.track(mThis, umengMaps,"event_plaza_search_proposal_pv","event_plaza_search_proposal_uv", 280);
                hideKeyboard();
                search(keyword,false,true);
                return false;
            }
        };
        autoCompleteHelper.setSuggestSelectListener(suggestSelectListener);

    }

    /**
     * Returns true after showing content and reloading history when connected. Returns false after
     * switching to the no-network layout when offline. No caller in this class reads the result.
     */
    protected boolean checkLoginAndLoad(final boolean showLoading) {
        if (AppUtils.getAppContext(this).isNetworkConnected()) {
            updateViewState(false);
            this.loadHistory();
        } else {
            updateViewState(true);
            return false;
        }
        return true;
    }

    public void loadHistory() {
        historyItems.clear();
        // A null result hides the history header. An empty non-null list still shows it over an
        // empty list.
        List<StatusMessage> histories = AppUtils.getAppContext(this).getApiClient().getCircleSearchHistory();
        if (histories != null) {
            historyItems.addAll(histories);
            historyTitleLayout.setVisibility(View.VISIBLE);
        }else{
            historyTitleLayout.setVisibility(View.GONE);
        }
        // HistoryComparator puts larger codes first, so codes 3, 7, 5 end up as 7, 5, 3.
        Collections.sort(historyItems, new HistoryComparator());
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    public void clearHistory() {
        AppUtils.getAppContext(this).getApiClient().clearCircleSearchHistory();
    }

    public void saveHistory(final String keyword) {
        AppUtils.getAppContext(this).getApiClient().saveCircleSearchHistory(keyword);
    }

    protected void search(final String keyWord, final boolean isClickHistory, final boolean isAutu) {
        // Empty input shows a toast and stops. Any keyword that gets past this check also passes
        // the next one, so it is always saved and searched.
        if ("".equals(keyWord) || StringUtils.isEmpty(keyWord)) {
            AppUtils.showToast(mThis, "请输入关键字");
            return;
        }
        if (!StringUtils.isEmpty(keyWord)) {
            this.saveHistory(keyWord);
            // Every caller here passes isAutu true, so the box is always emptied before the result
            // screen opens. The animation flag passed on is always false.
            if(isAutu){
                searchEdit.setText("");
            }
            startSearchResult(mThis, keyWord,isClickHistory,false);
        }
    }
    /**
     * Offline, this hides the content and the suggestion list, shows the no-network layout, and
     * resets the background if the suggestions were open. Online, it hides the no-network layout
     * and brings the content back only while the suggestion list is hidden, so open suggestions
     * stay on top.
     */
    protected void updateViewState(final boolean isNetError) {
        if (isNetError) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                contentLayout.setVisibility(View.GONE);
            }
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
            if(resultList.getVisibility() == View.VISIBLE){
                resultList.setVisibility(View.GONE);
                freeBackground.setBackgroundResource(R.color.search_bg_color);
            }
        } else {
            if (contentLayout.getVisibility() == View.GONE && resultList.getVisibility() == View.GONE) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNetworkChanged() {
        this.checkLoginAndLoad(true);
    }


    /**
     * Casts both arguments to StatusMessage, so the list must hold only StatusMessage items. It
     * returns the difference of the codes: codes 5 and 9 give 9 - 5 = 4, which puts the 9 first.
     */
    public class HistoryComparator implements Comparator<Object> {
        @Override
        public int compare(final Object o1, final Object o2) {
            final StatusMessage quote1 = (StatusMessage) o1;
            final StatusMessage quote2 = (StatusMessage) o2;
            return quote2.getCode() - quote1.getCode();
        }
    }

    /**
     * Static, so any Context can start a search. It counts each search in analytics, then passes
     * the keyword and isClickHistory as 1 or 0. SquareSearchResultActivity reads that flag back
     * with a default of 0.
     */
    public static void startSearchResult(final Context context, final String searchstr,final boolean isClickHistory,boolean isAni) {
        HashMap<String,String> umengMaps=new HashMap<String,String>();
        umengMaps.put("圈子搜索总次数","圈子搜索总次数");
        EventTracker.track(context, umengMaps,"event_plaza_search_total_pv","event_plaza_search_total_uv", 281);
        Intent intent = new Intent(context, SquareSearchResultActivity.class);
        intent.putExtra("searchstr", searchstr);
        intent.putExtra("isClickHistory",isClickHistory?1:0);
        AppUtils.startActivity(context, SquareSearchResultActivity.class, intent, isAni);
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
