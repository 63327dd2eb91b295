/*
 * Shows the user's material list with pull-to-refresh paging and a search panel laid over it.
 * MaterialListTask loads the list page by page; pageIndex and the loadedPage pair decide which
 * page to request next and where its rows go. The search panel switches between a history list,
 * read from the search history DAO, and a hint list that SearchHintTask fetches as the user types.
 * A search that is typed, picked from the hints or picked from history opens
 * ColleaguesMaterialSearchActivity, and on return the material list is shown again. Pressing back
 * while the search panel is open closes the panel instead of the screen.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.HistoryAdapter;
import cn.qualelor.cartoon.adapter.MaterialAdapter2;
import cn.qualelor.cartoon.adapter.SearchHintAdapter;
import cn.qualelor.cartoon.loader.MaterialListTask;
import cn.qualelor.cartoon.loader.SearchHintTask;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.Material;
import cn.qualelor.cartoon.model.SearchHint;
import cn.qualelor.cartoon.model.SearchHistoryItem;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 同学素材
 */
public class ColleaguesMaterialActivity extends BaseActivity implements TextWatcher,View.OnClickListener,
        View.OnFocusChangeListener,AdapterView.OnItemClickListener,TextView.OnEditorActionListener,
        RefreshListView.RefreshListener {

    private View backLayoutView;
    private RefreshListView refreshList;
    private RelativeLayout searchBtnLayout;
    private RelativeLayout materialLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout searchBackLayout;
    private RelativeLayout toSearchBtnLayout;
    private ListView searchHintList;
    private ListView searchHistoryList;
    private ClearAutoCompleteTextView searchEdit;

    /**
     * Attached to each search hint request.
     */
    public final String tag="ColleaguesMaterialActivity";
    /**页号*/
    protected int pageIndex=0;

    /**素材列表的适配器*/
    private MaterialAdapter2 materialAdapter = null;

    /**搜索提示的适配器*/
    private SearchHintAdapter searchHintAdapter = null;

    /**搜索历史的适配器*/
    private HistoryAdapter historyAdapter = null;

    /**素材列表*/
    private List<Material> materials=new ArrayList<Material>();

    /**Most recently appended page and the list position where its rows start*/
    private int loadedPage = -1;
    private int loadedPageStart = 0;

    /**
     * The hint adapter holds this same list, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<SearchHint> searchHints=new ArrayList<SearchHint>();
    /**
     * Shared with the history adapter in the same way; loadSearchHistory refills it and appends
     * the clear entry last.
     */
    private List<SearchHistoryItem> searchHistory = new ArrayList<SearchHistoryItem>();

    /**
     * Trimmed text of the search box, updated on every change and used to drop hint replies that
     * arrive after the text has changed.
     */
    private String searchKeyword = "";

    /**
     * Comes from the launch extra isNeedRequest, default false, and is passed only to the material
     * adapter.
     */
    private boolean needRequest=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ColleaguesMaterialActivity");
        setContentView(R.layout.activity_colleagues_material);
        // Read before initViews because the material adapter is built with it.
        needRequest=getIntent().getBooleanExtra("isNeedRequest",false);
        initViews();
        // The first load asks for page 0 with silence off, so an empty first page shows the
        // no-more toast.
        loadMaterials(0,false);
    }
    
    private void initViews(){
        TextView title=(TextView)findViewById(R.id.title_txt);
        this.materialLayout=(RelativeLayout)findViewById(R.id.colleagues_material);
        this.backLayoutView=findViewById(R.id.back_layout);
        this.searchLayout=(RelativeLayout)findViewById(R.id.colleagues_material_search);
        this.searchBtnLayout=(RelativeLayout)findViewById(R.id.colleagues_material_search_btn);
        this.searchBackLayout=(RelativeLayout)findViewById(R.id.colleagues_material_search_back);
        this.searchEdit=(ClearAutoCompleteTextView)findViewById(R.id.colleagues_material_search_edit);
        this.toSearchBtnLayout = (RelativeLayout) findViewById(R.id.colleagues_material_to_search_btn);

        title.setText(R.string.colleagues_material);
        this.refreshList=(RefreshListView)findViewById(R.id.colleagues_material_refresh);
        // The adapter wraps the materials list itself, so loadMaterials changes that list in place
        // and then notifies.
        materialAdapter=new MaterialAdapter2(this,this.materials,needRequest);
        refreshList.setAdapter(materialAdapter);

        this.searchHintList = (ListView) findViewById(R.id.colleagues_material_search_hint_list);
        searchHintAdapter = new SearchHintAdapter(this, searchHints);
        searchHintList.setAdapter(searchHintAdapter);

        this.searchHistoryList = (ListView) findViewById(R.id.colleagues_material_search_history_list);
        historyAdapter = new HistoryAdapter(this, searchHistory);
        searchHistoryList.setAdapter(historyAdapter);

        bindListeners();

    }

    private void bindListeners() {
        backLayoutView.setOnClickListener(this);
        searchBtnLayout.setOnClickListener(this);
        toSearchBtnLayout.setOnClickListener(this);
        searchBackLayout.setOnClickListener(this);
        refreshList.setOnRefreshListener(this);
        searchEdit.setOnFocusChangeListener(this);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);
        searchHistoryList.setOnItemClickListener(this);
        searchHintList.setOnItemClickListener(this);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh asks for pageIndex in silent mode, so an empty reply gets no toast from
        // the empty-result branch.
        loadMaterials(pageIndex, true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing shows hints by default; an empty box switches back to history below.
        searchHistoryList.setVisibility(View.GONE);
        searchHintList.setVisibility(View.VISIBLE);
        searchKeyword = s.toString().trim();
        // Clearing the box empties the hints at once, so old suggestions do not linger when
        // history returns.
        if (searchKeyword.length() == 0) {
            searchHints.clear();
            searchHintAdapter.notifyDataSetChanged();
            searchHistoryList.setVisibility(View.VISIBLE);
            searchHintList.setVisibility(View.GONE);
            loadSearchHistory();
        } else {
            // If encoding throws, the empty string is sent as the keyword.
            String kw = "";
            try {
                kw = URLEncoder.encode(s.toString().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The encoded text goes to the request, while searchKeyword keeps the plain text that
            // the reply is matched against.
            loadSearchHints(kw);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus shows the history and reloads it from storage; losing focus changes
        // nothing.
        if(hasFocus){
            searchHistoryList.setVisibility(View.VISIBLE);
            searchHintList.setVisibility(View.GONE);
            loadSearchHistory();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId ==EditorInfo.IME_ACTION_SEARCH) {
            // Blank or whitespace-only text returns false, leaving the action unhandled.
            if ("".equals(searchEdit.getText().toString().trim())) {
                return false;
            } else {
                InputMethodManager imm;
                imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ColleaguesMaterialActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The text is saved and searched as typed, without trimming.
                saveSearchHistory(searchEdit.getText().toString());
                openSearchResult(searchEdit.getText().toString());
                return true;
            }
        }
        return false;
    }

    /**
     * 读取素材列表
     * @param page 需要的页数
     * @param silence 为true时空结果不提示
     */
    protected void loadMaterials(int page,final boolean silence){
        // Nothing is requested when no AppContext is available.
        AppContext app=AppUtils.getAppContext((Context) this);
        if (app!=null){
            int userId=app.getUserId();
            MaterialListTask task=new MaterialListTask(this,userId,page,new MaterialListTask.MaterialListListener(){

                @Override
                public void onLoaded(int page, int nextPageIndex,
                                     List<Material> result) {
                    // A non-empty page 0 replaces the list and later pages append, replacing the
                    // rows of the same page if it was the last one appended; an empty result
                    // clears the list only for page 0.
                    boolean refresh = false;
                    if (!result.isEmpty()) {
                        if (page == 0) {
                            materials.clear();
                        } else if (page == loadedPage && loadedPageStart <= materials.size()) {
                            // Example: page 0 returning 10 rows leaves 10 rows with loadedPage 0
                            // and loadedPageStart 0. Page 1 returning 10 sets loadedPage 1 and
                            // start 10, giving 20 rows. If page 1 is asked again because no next
                            // index came back, rows 10 to 19 are removed before the new 10 are
                            // added, so the list stays at 20 rather than 30. The size check keeps
                            // subList in range if the list is now shorter than the recorded start.
                            materials.subList(loadedPageStart, materials.size()).clear();
                        }
                        loadedPage = page;
                        // Records where this page's rows begin, so that a repeat request for the
                        // same page can replace them.
                        loadedPageStart = materials.size();
                        materials.addAll(result);
                        refresh = true;
                    } else {
                        if (!silence) {
                            AppUtils.showToast(ColleaguesMaterialActivity.this,
                                    R.string.msg_nomore_fail);
                        }
                        if (page == 0) {
                            materials.clear();
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        materialAdapter.notifyDataSetChanged();
                    }
                    // The refresh indicator is stopped for every reply, whether or not it is
                    // empty.
                    refreshList.onRefreshComplete();

                    // A next index of 0 means no more data: a toast is shown unless the result
                    // was empty (that case was handled above), and pageIndex keeps its value, so
                    // the next refresh asks for the same page. Otherwise, page 2 returning 3 sets
                    // pageIndex to 3.
                    if (nextPageIndex == 0) {
                        if (!result.isEmpty()) {
                            AppUtils.showToast(ColleaguesMaterialActivity.this,
                                    R.string.msg_nomore_fail);
                        }
                    } else {
                        pageIndex = nextPageIndex;
                    }
                }

            });
            task.execute();
        }
    }

    private void loadSearchHints(String keyword) {
        AppContext app = AppUtils.getAppContext((Context) this);
        if (app != null) {
            int userId = app.getUserId();
            SearchHintTask task = new SearchHintTask(this, userId, keyword);
            // Captures the text at request time, so onSuccess can ignore a reply once the box
            // holds different text.
            final String query = searchKeyword;
            task.setTag(tag);
            task.setCallback(new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(Object result, Map<String, Object> params,
                        Map<String, File> files) {
                    if (!query.equals(searchKeyword)) {
                        return;
                    }
                    ArrayList<SearchHint> hints = (ArrayList<SearchHint>) result;
                    searchHints.clear();
                    if (searchKeyword.length() != 0) {
                        searchHints.addAll(hints);
                    }
                    searchHintAdapter.notifyDataSetChanged();
                }

                @Override
                public void onApiError(ApiError error,
                        Map<String, Object> params, Map<String, File> files) {
                    // All three end paths dismiss the shared loading indicator.
                    AppUtils.dismissLoading();
                }

                @Override
                public void onRequestError(RequestError error,
                        Map<String, Object> params, Map<String, File> files) {
                    AppUtils.dismissLoading();
                }

                @Override
                public void onFinish() {
                    AppUtils.dismissLoading();
                }

            });
            task.execute();
        }
    }

    /**
     * 获取搜索历史
     */
    public void loadSearchHistory() {
        // The list is rebuilt on each call: cleared, filled from storage, sorted, and then ended
        // with the clear entry.
        searchHistory.clear();
        List<SearchHistoryItem> items = AppUtils.getAppContext((Context) this)
                .getSearchHistoryDao().queryAll();
        // A null result from the DAO leaves only the clear entry.
        if (items != null) {
            searchHistory.addAll(items);
        }

        // Sorting runs before the clear entry is appended, so that entry is always last, which
        // onItemClick relies on.
        Collections.sort(searchHistory, new HistoryComparator());
        SearchHistoryItem item = new SearchHistoryItem();
        item.setType(11);
        item.setKeyword("清空历史");
        searchHistory.add(item);

        if(historyAdapter!=null){
            historyAdapter.notifyDataSetChanged();
        }
    }

    public class HistoryComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            SearchHistoryItem p1 = (SearchHistoryItem) object1; // 强制转换
            SearchHistoryItem p2 = (SearchHistoryItem) object2;
            // Orders by type, highest first; for example, items of type 2 and 5 sort with 5 first.
            return p2.getType() - p1.getType();
        }
    }

    /**
     * 清空搜索历史
     */
    public void clearSearchHistory() {
        // Removes only the stored history; callers reload the list afterwards to update the
        // display.
        AppUtils.getAppContext((Context) this).getSearchHistoryDao().clearAll();
    }

    /**
     * 保存搜索历史
     */
    public void saveSearchHistory(String keyword) {
        AppUtils.getAppContext((Context) this).getSearchHistoryDao().save(keyword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.colleagues_material_search_btn://查找
                // The search panel always opens with an empty box and the history list showing.
                searchEdit.setText("");
                materialLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                this.searchHistoryList.setVisibility(View.VISIBLE);
                this.searchHintList.setVisibility(View.GONE);
                loadSearchHistory();
                break;
            case R.id.colleagues_material_search_back:
                // Hides the keyboard before switching back to the material list.
                AppUtils.hideKeyboard(this);
                materialLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.colleagues_material_to_search_btn:
                // As with the keyboard search action, blank text is ignored.
                if ("".equals(searchEdit.getText().toString().trim())) {
                    break;
                }
                saveSearchHistory(searchEdit.getText().toString());
                openSearchResult(searchEdit.getText().toString());
                break;
            case R.id.back_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.colleagues_material_search_hint_list:
                // A picked hint is saved to history before it opens; a picked history entry is not
                // saved again.
                saveSearchHistory(searchHints.get(position).getKeyword());
                openSearchResult(searchHints.get(position).getKeyword());
                break;
            case R.id.colleagues_material_search_history_list:
                // 清空历史
                if (position + 1 == parent.getAdapter().getCount()) {
                    clearSearchHistory();
                    loadSearchHistory();
                } else {
                    openSearchResult(searchHistory.get(position).getKeyword());
                }
                break;
        }
    }

    private void openSearchResult(String keyword) {
        Intent intent = new Intent(this, ColleaguesMaterialSearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchContent", keyword);
        intent.putExtras(bundle);
        // Request code 0 is the one onActivityResult checks before returning to the list.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Any result code, including a cancel, restores the material list; the condition
                // skips views that are already in that state.
                if (searchLayout.getVisibility() == View.VISIBLE || materialLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.GONE);
                    materialLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with the search panel open only closes the panel; otherwise the screen
            // finishes.
            if(searchLayout.getVisibility()==View.VISIBLE){
                materialLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }else {
                finish();
            }

        }
        return false;
    }
    
  
    
}
