/*
 * Runs a two-page search screen, one page for works and one for themes, built once in initViews
 * and shown through a ViewPager whose adapter hands back prebuilt page views. Each page is a
 * pull-to-refresh list with a header holding hot keywords, two horizontal recommendation strips
 * and the local search history. Typing, hot keys, history rows and strip items all save a keyword
 * through the app context, then either start a search or open a detail screen. Search replies
 * either replace or extend the shared result lists and set the next start offset. The
 * recommendation header is removed while results exist and re-added when the search field is
 * emptied. The currentTab field stays -1 until the window first gains focus, and tab highlighting
 * and page-change handling wait for it.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.HistoryAdapter;
import cn.qualelor.cartoon.adapter.SquareNewHotAdapter;
import cn.qualelor.cartoon.adapter.ThemeListAdapter;
import cn.qualelor.cartoon.adapter.WorkListAdapter;
import cn.qualelor.cartoon.bean.SquareTheme;
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.loader.CircleSearchRequest;
import cn.qualelor.cartoon.loader.HotKeyLoader;
import cn.qualelor.cartoon.loader.WorkSearchRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.SearchHistoryItem;
import cn.qualelor.cartoon.model.SquareCircle;
import cn.qualelor.cartoon.model.WorkItem;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.widget.FlowLayout;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 广场主页搜索入口活动
 */
@SuppressWarnings("deprecation")
public class SquareSearchMainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Size of the tabs and pageHolders arrays and the count reported by the pager adapter; index 0
     * is the work page and index 1 the theme page throughout.
     */
    private static final int PAGE_COUNT = 2;

    private EditText workSearchEdit; // 作品搜索栏
    private EditText themeSearchEdit; // 主题搜索栏

    private TextView workHintText; // 作品搜索栏提示的文字
    private TextView themeHintText; // 主题搜索栏提示的文字
    /**
     * A text view used as a button: handleCancel either clears the active search field or closes
     * the screen.
     */
    private TextView cancelButton; // 做cancel键用的

    private WorkListAdapter workAdapter; // 作品项目搜索结果显示
    private ThemeListAdapter themeAdapter; // 主题搜索结果的显示
    private RelativeLayout workLayout; // 作品布局
    private RelativeLayout themeLayout; // 主题布局
    /**
     * Tracks whether the recommendation header sits on the list, so the text watchers never add it
     * twice; search replies reset it to false when they remove the header.
     */
    private boolean workHeaderAdded; // 作品列表头部控件是否添加
    private boolean themeHeaderAdded; // 主题列表头部控件是否添加
    /**
     * Holds end from the last reply (0 after the last page) and is used as start for the next page.
     */
    private int workPage; // 作品起始页
    /**
     * Same role as workPage for theme searches: end from the last theme reply, 0 after the last
     * page, and the start of the next refresh.
     */
    private int themePage; // 主题起始页

    /**
     * Filled by loadRecommendThemes and read by the strip's click listener, which uses position as
     * an index into this same list.
     */
    private ArrayList<ThemeData> recommendWorks; // 作品推荐数据集合
    private ArrayList<ThemeData> recommendThemes; // 主题推荐数据集合
    private SquareNewHotAdapter workRecommendAdapter; // 作品推荐数据适配器
    private SquareNewHotAdapter themeRecommendAdapter; // 主题推荐数据适配器

    /**
     * Filled by loadGodWorks; click handlers read userid and nickname from the entry at the
     * clicked position.
     */
    private ArrayList<ThemeData> workGodList; // 作品达人列表列表
    private ArrayList<ThemeData> themeGodList; // 主题达人列表列表
    private SquareNewHotAdapter workGodAdapter; // 作品达人列表适配器
    private SquareNewHotAdapter themeGodAdapter; // 主题达人列表适配器

    private View workRecommendView; // 作品推荐头部布局
    private View themeRecommendView; // 主题推荐头部布局

    private ListView workHistoryList; // 显示作品搜索历史数据
    /**
     * CDN prefix from the recommendation reply; the click handler joins it to an item's thumb to
     * build the image extra passed on.
     */
    private String workCdn; // 作品推荐cdn
    private String themeCdn; // 主题推荐cdn

    private TouchViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private TextView[] tabs = new TextView[PAGE_COUNT];
    /**
     * -1 means no tab has been chosen yet; onPageSelected and highlightTab do nothing until
     * selectTab sets it on first window focus.
     */
    private int currentTab = -1;

    /**
     * One holder per page, built in initViews before the pager adapter is set, because
     * instantiateItem only returns these prebuilt views.
     */
    private PageHolder[] pageHolders = new PageHolder[PAGE_COUNT];

    private TextView workTab; // 作品搜索按钮
    private TextView themeTab; // 主题搜索按钮
    private FlowLayout workHotFlow; // 作品搜索流式布局
    private FlowLayout themeHotFlow; // 主题搜索流式布局

    /**
     * Backing list of the work history adapter; loadWorkHistory refills it in place, so the
     * adapter keeps the same list object.
     */
    private List<SearchHistoryItem> workHistory = new ArrayList<SearchHistoryItem>();
    private HistoryAdapter workHistoryAdapter = null; // 作品的搜索历史数据适配适配器
    private HistoryAdapter themeHistoryAdapter = null; // 主题搜索历史数据适配器

    private List<SearchHistoryItem> themeHistory = new ArrayList<SearchHistoryItem>();

    /**
     * Results shown by the page lists; search callbacks clear or append to them and then notify
     * the adapters.
     */
    ArrayList<WorkItem> workResults = new ArrayList<WorkItem>(); // 作品列表
    ArrayList<SquareCircle> themeResults = new ArrayList<SquareCircle>(); // 主题列表
    private String tag = "SquareSearchMainActivity";
    /**
     * Empty while no search is active; the refresh listeners compare against "" to decide whether
     * to load another page.
     */
    private String workKeyword = "";
    private String themeKeyword = "";
    private List<SearchHistoryItem> workHotKeys = new ArrayList<SearchHistoryItem>();
    private List<SearchHistoryItem> themeHotKeys = new ArrayList<SearchHistoryItem>();
    /**
     * Only one colour is listed, and fillHotKeys applies entry 0 to every hot key.
     */
    private String[] hotKeyColors = { "#969595" };
    private ImageView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_search_main);
        setPageName("SquareSearchMainActivity");
        // Builds both pages and wires listeners; tab selection is deferred to onWindowFocusChanged
        // because it needs measured view positions.
        initViews(); // 预加载视图
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Skipped before the first selectTab, since highlightTab needs a previous tab index to
        // animate from.
        if (currentTab != -1) {
            showPage(position, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Tab clicks go through showPage with the pager effect, so the pager's page-change
        // callback does the highlighting and layout switch.
        switch (v.getId()) {
        case R.id.square_search_main_work_text:
            showPage(0, true); // 点击切换到作品布局界面
            break;
        case R.id.square_search_main_theme_text:
            showPage(1, true); // 点击切换到主题布局界面
            break;
        case R.id.square_main_search_cancle:
            handleCancel(); // 点击cancel()
            break;
        case R.id.square_main_search_edit:
            workSearchEdit.setFocusable(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Stays false for any action other than search, so other IME actions fall through to
        // default handling.
        boolean flag = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            System.out.println("-------------------------curselect:" + currentTab);
            // currentTab decides which field is searched; the editor that fired the action is not
            // consulted.
            if (currentTab == 0) {
                if (!StringUtils.isEmpty(workSearchEdit.getText().toString())) {
                    InputMethodManager manager = (InputMethodManager) workSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard through the window token of whichever view currently has
                    // focus.
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Saves the untrimmed text into history, while the trimmed text becomes the
                    // active keyword used for the search.
                    saveKeyword(workSearchEdit.getText().toString(), currentTab);
                    workKeyword = workSearchEdit.getText().toString().trim();
                    loadWorkHistory();
                    // Start 0 with showEmptyHint true asks for the first page, replaces any
                    // earlier results and shows a toast if nothing matches.
                    searchWorks(0, true, workKeyword);
                }
            } else if (currentTab == 1) {
                if (!StringUtils.isEmpty(themeSearchEdit.getText().toString())) {
                    InputMethodManager manager = (InputMethodManager) themeSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    saveKeyword(themeSearchEdit.getText().toString(), currentTab);
                    themeKeyword = themeSearchEdit.getText().toString().trim();
                    loadThemeHistory();
                    searchThemes(themeKeyword, 0, true);
                }
            }
            // The search action is reported as handled even when the field is empty and no search
            // starts.
            flag = true;
        }
        return flag;
    }

    /**
     * 预加载作品（workLayout）以及主题(themeLayout)的布局
     */
    private void initViews() {
        // All views are looked up before initPage runs, because initPage and its listeners read
        // fields such as workSearchEdit and the tab views.
        pager = (TouchViewPager) findViewById(R.id.square_search_main_pager);
        workLayout = (RelativeLayout) findViewById(R.id.square_search_main_work_relative);
        themeLayout = (RelativeLayout) findViewById(R.id.square_search_main_theme_relative);
        workSearchEdit = (EditText) findViewById(R.id.square_main_search_edit);
        themeSearchEdit = (EditText) findViewById(R.id.square_main_search_theme_edit);
        workHintText = (TextView) findViewById(R.id.square_search_main_text);
        themeHintText = (TextView) findViewById(R.id.square_search_main_theme_hint);
        cancelButton = (TextView) findViewById(R.id.square_main_search_cancle);
        workTab = (TextView) findViewById(R.id.square_search_main_work_text);
        tabs[0] = workTab;
        themeTab = (TextView) findViewById(R.id.square_search_main_theme_text);
        tabs[1] = themeTab;
        indicator = (ImageView) findViewById(R.id.img_trans_square_main_search);

        // 加载作品、主题两个搜索页
        for (int i = 0; i < PAGE_COUNT; ++i) {
            // initPage fills the holder and also creates the shared header views and adapters for
            // that page index.
            pageHolders[i] = new PageHolder();
            initPage(pageHolders[i], i);
        }

        // Set after both holders exist, since instantiateItem reads pageHolders by position.
        pagerAdapter = new TabPagerAdapter();
        pager.setAdapter(pagerAdapter);

        bindListeners();
    }

    private void bindListeners() {
        workTab.setOnClickListener(this);
        themeTab.setOnClickListener(this);
        // Page changes feed onPageSelected, which is how tab clicks and swipes both end in
        // highlightTab and toggleLayouts.
        pager.setOnPageChangeListener(this);
        workSearchEdit.setOnFocusChangeListener(this);
        // Clearing the field returns the work page to its idle state; any non-empty text only
        // hides the hint, and searching waits for the IME search action.
        workSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (text.length() == 0) {
                    workHintText.setVisibility(View.VISIBLE);
                    // Only adds the header when a search reply has removed it, keeping exactly one
                    // header on the list.
                    if (!workHeaderAdded)
                        pageHolders[0].listView.addHeaderView(workRecommendView); // 默认加载作品的预览界面
                    workHeaderAdded = true;
                    // Resetting the keyword to "" makes the refresh listener stop paging until a
                    // new search runs.
                    workKeyword = "";
                    workResults.clear();
                    if (workAdapter != null)
                        workAdapter.notifyDataSetChanged();
                } else if (text.length() != 0) {
                    workHintText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        workSearchEdit.setOnEditorActionListener(this);
        themeSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                // 当themeSearchEdit没有内容时，显示主题推荐头部布局
                if (text.length() == 0) {
                    themeHintText.setVisibility(View.VISIBLE);
                    // Mirrors the work watcher for the theme page: re-adds the theme header if a
                    // reply removed it, then drops the keyword and results.
                    if (!themeHeaderAdded)
                        pageHolders[1].listView.addHeaderView(themeRecommendView); // 默认加载主题的预览页
                    themeHeaderAdded = true;
                    themeKeyword = "";
                    themeResults.clear();
                    if (themeAdapter != null)
                        themeAdapter.notifyDataSetChanged();
                }// 当themeSearchEdit 有内容时，隐藏提示文字
                else if (text.length() != 0) {
                    themeHintText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        themeSearchEdit.setOnEditorActionListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 加载作品以及主题的预览页
     * 
     * @param holder
     * @param index
     */
    @SuppressWarnings("unused")
    private void initPage(final PageHolder holder, final int index) {

        // Each page is a container inflated from place_layout with a RefreshListView added into
        // it, so pageView is what the pager shows.
        holder.pageView = AppUtils.getInflater((Context) this).inflate(R.layout.place_layout, null);
        holder.containerView = holder.pageView.findViewById(R.id.place_layout_id);
        // The list is taken out of its inflated layout by id and then added to the page container.
        holder.listView = (RefreshListView) AppUtils.getInflater((Context) this).inflate(R.layout.square_search_refresh_listview, null)
                .findViewById(R.id.square_search_refresh_listview); // 预加载refreshlistview
        ((LinearLayout) holder.containerView).addView(holder.listView);
        // Index 0 builds the work page; any other index builds the theme page with the same
        // structure and theme-side fields.
        if (index == 0) { // 作品页
            workRecommendView = (View) AppUtils.getInflater((Context) this).inflate(R.layout.square_search_main_recommend, null);
            workHotFlow = (FlowLayout) workRecommendView.findViewById(R.id.hotkey_flowlayout); // 热搜流式布局
            // Hot key type 1 is used for the work page and 2 for the theme page; loadHotKeys
            // routes the reply to the matching list by this value.
            loadHotKeys(1, workHotFlow); // 加载热搜

            RecyclerView cartoonHotRecyclerView = (RecyclerView) workRecommendView.findViewById(R.id.square_recommend_theme_recycle);
            cartoonHotRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            recommendWorks = new ArrayList<ThemeData>();
            workRecommendAdapter = new SquareNewHotAdapter(this, recommendWorks, R.layout.item_recycle_theme);
            cartoonHotRecyclerView.setAdapter(workRecommendAdapter);
            workRecommendAdapter.setOnItemClickListener(new SquareNewHotAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Saving and reloading history before starting the activity means the history
                    // list already shows the tapped title on return.
                    saveKeyword(recommendWorks.get(position).title, currentTab);
                    loadWorkHistory();
                    Intent thmeForm = new Intent(SquareSearchMainActivity.this, SquareThemeActivity.class);
                    thmeForm.putExtra("id", recommendWorks.get(position).id);
                    thmeForm.putExtra("name", recommendWorks.get(position).title);
                    // workCdn is still null if the recommendation reply has not arrived; the image
                    // extra is built from whatever value it holds.
                    thmeForm.putExtra("image", workCdn + recommendWorks.get(position).thumb);
                    startActivity(thmeForm);
                }
            });

            RecyclerView AppHotOneRecyclerView = (RecyclerView) workRecommendView.findViewById(R.id.square_recommend_ds_recycle);
            AppHotOneRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            workGodList = new ArrayList<ThemeData>();
            workGodAdapter = new SquareNewHotAdapter(this, workGodList, R.layout.item_recycle_theme);
            AppHotOneRecyclerView.setAdapter(workGodAdapter);
            workGodAdapter.setOnItemClickListener(new SquareNewHotAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A tap on a person in the strip saves the nickname as a keyword and opens
                    // that user's page by userid.
                    saveKeyword(workGodList.get(position).nickname, currentTab);
                    Intent master = new Intent(SquareSearchMainActivity.this, SquareGodWorkActivity.class);
                    loadWorkHistory();
                    master.putExtra("id", workGodList.get(position).userid);
                    master.putExtra("name", workGodList.get(position).nickname);
                    startActivity(master);
                }
            });
            // Passes the page index as the type; in both loaders type 1 fills the work-side lists
            // and any other value fills the theme-side lists.
            loadRecommendThemes(index);
            loadGodWorks(index);

            // The history list lives inside the header view, so it scrolls with the result list
            // and disappears when the header is removed.
            workHistoryList = (ListView) workRecommendView.findViewById(R.id.square_search_main_history_list); // 设置历史记录数据
            workHistoryAdapter = new HistoryAdapter(this, workHistory);
            workHistoryList.setAdapter(workHistoryAdapter);
            loadWorkHistory();
            // The last row is the clear-history item appended by loadWorkHistory, so position + 1
            // equal to the count means clear; other rows index workHistory directly.
            workHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 点击列表最后一行，是清空按钮
                    if ((position + 1) == parent.getAdapter().getCount()) {
                        clearWorkHistory();
                        loadWorkHistory();
                    }
                    // 点击列表，返回选中内容
                    else {
                        // Search runs before setText, so the text watcher sees non-empty text and
                        // only hides the hint instead of resetting the results.
                        searchWorks(0, true, workHistory.get(position).getKeyword()); // 点击列表项开始搜索
                        workSearchEdit.setText(workHistory.get(position).getKeyword());
                        workKeyword = workHistory.get(position).getKeyword();
                        saveKeyword(workHistory.get(position).getKeyword(), currentTab);
                        // Reloading re-sorts history, so the tapped keyword may move in the list.
                        loadWorkHistory();
                    }
                }
            });
            // 未添加时加入作品推荐头部布局
            if (!workHeaderAdded)
                holder.listView.addHeaderView(workRecommendView);
            // Set even when the header was already present, so the flag always reads true once the
            // work page is built.
            workHeaderAdded = true;
            // The header must be added before setAdapter; the list adapter is backed by
            // workResults, which searches fill in place.
            workAdapter = new WorkListAdapter(this, workResults, ApiUrls2.WORK_LIST_TYPE);
            holder.listView.setAdapter(workAdapter);

            // Pull-to-refresh loads the next page from workPage without an empty-result toast, and
            // just ends the spinner when no keyword is active.
            holder.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
                /**
                 * 有关键字时加载下一页，否则直接结束刷新
                 */
                @Override
                public void onRefresh() {
                    if (workKeyword != "") {
                        searchWorks(workPage, false, workKeyword);
                    } else {
                        holder.listView.onRefreshComplete();
                    }
                }
            });

        } else {
            // Same construction as the work page, but stored in the theme fields and using hot key
            // type 2.
            themeRecommendView = (View) AppUtils.getInflater((Context) this).inflate(R.layout.square_search_main_recommend, null);
            themeHotFlow = (FlowLayout) themeRecommendView.findViewById(R.id.hotkey_flowlayout); // 热搜流式布局
            loadHotKeys(2, themeHotFlow); // 加载热搜

            RecyclerView cartoonHotRecyclerView = (RecyclerView) themeRecommendView.findViewById(R.id.square_recommend_theme_recycle);
            cartoonHotRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            recommendThemes = new ArrayList<ThemeData>();
            themeRecommendAdapter = new SquareNewHotAdapter(this, recommendThemes, R.layout.item_recycle_theme);
            cartoonHotRecyclerView.setAdapter(themeRecommendAdapter);
            themeRecommendAdapter.setOnItemClickListener(new SquareNewHotAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    saveKeyword(recommendThemes.get(position).title, currentTab);
                    loadThemeHistory();
                    Intent thmeForm = new Intent(SquareSearchMainActivity.this, SquareThemeActivity.class);
                    thmeForm.putExtra("id", recommendThemes.get(position).id);
                    thmeForm.putExtra("name", recommendThemes.get(position).title);
                    thmeForm.putExtra("image", themeCdn + recommendThemes.get(position).thumb);
                    startActivity(thmeForm);
                }
            });

            RecyclerView AppHotOneRecyclerView = (RecyclerView) themeRecommendView.findViewById(R.id.square_recommend_ds_recycle);
            AppHotOneRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            themeGodList = new ArrayList<ThemeData>();
            themeGodAdapter = new SquareNewHotAdapter(this, themeGodList, R.layout.item_recycle_theme);
            AppHotOneRecyclerView.setAdapter(themeGodAdapter);
            themeGodAdapter.setOnItemClickListener(new SquareNewHotAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    saveKeyword(themeGodList.get(position).nickname, currentTab);
                    loadThemeHistory();
                    Intent master = new Intent(SquareSearchMainActivity.this, SquareGodWorkActivity.class);
                    master.putExtra("id", themeGodList.get(position).userid);
                    master.putExtra("name", themeGodList.get(position).nickname);
                    startActivity(master);
                }
            });
            // Called with index 1 here, so both loaders take their type 1 branch and fill the
            // work-side lists.
            loadRecommendThemes(index);
            loadGodWorks(index);
            ListView historyList = (ListView) themeRecommendView.findViewById(R.id.square_search_main_history_list); // 设置历史记录数据
            themeHistoryAdapter = new HistoryAdapter(this, themeHistory);
            historyList.setAdapter(themeHistoryAdapter);
            loadThemeHistory();
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 点击列表最后一行，是清空按钮
                    if ((position + 1) == parent.getAdapter().getCount()) {
                        clearThemeHistory();
                        loadThemeHistory();
                    }
                    // 点击列表，返回选中内容
                    else {
                        searchThemes(themeHistory.get(position).getKeyword(), 0, true); // 发起主题搜索
                        themeSearchEdit.setText(themeHistory.get(position).getKeyword());
                        themeKeyword = themeHistory.get(position).getKeyword();
                        saveKeyword(themeHistory.get(position).getKeyword(), currentTab);
                        loadThemeHistory();
                    }
                }
            });

            // Added unconditionally, since the theme page is built once and its header starts
            // absent.
            holder.listView.addHeaderView(themeRecommendView);
            themeHeaderAdded = true;
            themeAdapter = new ThemeListAdapter(this, themeResults, 2);
            holder.listView.setAdapter(themeAdapter);

            // Pages theme results from themePage; with no active keyword the refresh simply ends.
            holder.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
                /**
                 * 有关键字时加载下一页，否则直接结束刷新
                 */
                @Override
                public void onRefresh() {
                    if (themeKeyword != "") {
                        searchThemes(themeKeyword, themePage, false);
                    } else {
                        holder.listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once: after the first selection currentTab is no longer -1. Window focus is the
        // first point where tab and indicator positions have been measured.
        if (hasFocus && currentTab == -1) {
            selectTab(0); // 默认切换到作品页
        }
    }

    /**
     * 背景小箭头动画移动到所选标签按钮下面位置
     * 
     * @param tab
     */
    protected void selectTab(final int tab) {
        // Chooses the indicator target from the tab's measured position.
        TextView tabWidget = tabs[tab];
        final int l = tabWidget.getLeft();
        // Centres the indicator under the tab, e.g. a tab at left 200 and 120 wide with a 20-wide
        // indicator gives 200 + 60 - 10 = 250.
        final int left = l + tabWidget.getWidth() / 2 - indicator.getWidth() / 2;
        // Starts the slide from the indicator's laid-out left edge; setFillAfter keeps it at the
        // end point, since the view itself does not move.
        final int w = indicator.getLeft();
        TranslateAnimation anim = new TranslateAnimation(w, // 起始x坐标
                left, // 结束x坐标
                0.0f, // 起始y坐标
                0.0f);// 结束y坐标
        anim.setDuration(100); // 动画时间
        anim.setFillAfter(true); // 保持动画结束时的状态
        indicator.startAnimation(anim); // 开始动画效果
        // Set before the pager check so later onPageSelected calls pass the -1 guard and
        // highlightTab has a previous tab.
        currentTab = tab;
        // Moves the pager only when it is on another page; that change then comes back through
        // onPageSelected to highlight the tab.
        if (pager.getCurrentItem() != tab) {
            showPage(tab, true);
        }
    }

    /**
     * 切换到各个标签布局
     * 
     * @param index
     * @param useEffect
     */
    private void showPage(int index, boolean useEffect) {
        // With useEffect the pager moves and its page-change callback re-enters here with false;
        // without it the tab and layout are switched directly.
        if (useEffect) {
            pager.setCurrentItem(index);
        } else {
            highlightTab(index);
            PageHolder holder = pageHolders[index];
            toggleLayouts(index);
        }
    }

    /**
     * Shows the search bar layout of the chosen page and hides the other; only index 0 selects the
     * work layout.
     */
    private void toggleLayouts(int index) {
        if (index == 0) {
            workLayout.setVisibility(View.VISIBLE); // 作品布局展现
            themeLayout.setVisibility(View.GONE);
        } else {
            workLayout.setVisibility(View.GONE); // 主题布局展现
            themeLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    private void highlightTab(int index) {
        TextView tab = tabs[index];

        // Does nothing before the first selection, because there is no previous tab to animate
        // from or recolour.
        if (currentTab != -1) {
            TextView lastTab = tabs[currentTab];

            // Both ends use the same centring formula as selectTab, so the indicator slides from
            // the centre of the old tab to the centre of the new one.
            int last = lastTab.getLeft() + lastTab.getWidth() / 2 - indicator.getWidth() / 2;
            int next = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;
            TranslateAnimation anim = new TranslateAnimation(last, // 起始x坐标
                    next, // 结束x坐标
                    0.0f, // 起始y坐标
                    0.0f);// 结束y坐标
            anim.setDuration(100); // 动画时间
            anim.setFillAfter(true); // 保持动画结束时的状态
            indicator.startAnimation(anim); // 开始动画效果
            // The previous tab returns to the normal title colour and the new one takes the focus
            // colour, then the new tab becomes currentTab.
            lastTab.setTextColor(getResources().getColor(R.color.part_title_color));

            tab.setTextColor(getResources().getColor(R.color.square_my_focus_on));
            currentTab = index;
        }
    }

    /**
     * 加载搜索布局（热搜）
     */
    public void loadHotKeys(final int type, final FlowLayout flowLayout) {

        // Skips loading when no app context is available, which leaves the flow layout empty.
        AppContext appContext = AppUtils.getAppContext((Context) this);
        if (appContext != null) {
            int userid = appContext.getUserId();
            // The loader is given the user id and type; its callback replaces the matching hot key
            // list and rebuilds the flow.
            HotKeyLoader hotkeyLoader = new HotKeyLoader(SquareSearchMainActivity.this, userid, type, new HotKeyLoader.OnSearchLoadedListener() {
                @Override
                public void onSearchLoaded(int result, List<SearchHistoryItem> list) {
                    // Type 1 fills workHotKeys; any other type fills themeHotKeys.
                    if (type == 1) {
                        workHotKeys.clear();
                        workHotKeys.addAll(list);
                        fillHotKeys(flowLayout, workHotKeys);
                    } else {
                        themeHotKeys.clear();
                        themeHotKeys.addAll(list);
                        fillHotKeys(flowLayout, themeHotKeys);
                    }
                }
            });
            // The reply arrives later through the listener, so the header shows without hot keys
            // until then.
            hotkeyLoader.execute();
        }
    }

    /**
     * 填充热搜流式布局
     * 
     * @param flow
     * @param items
     */
    public void fillHotKeys(final FlowLayout flow, List<SearchHistoryItem> items) {
        // Clears earlier chips first, so a repeated load never duplicates keywords.
        flow.removeAllItems();
        for (int i = 0; i < items.size(); i++) {
            // Each chip is a separate inflated view whose click handler reads its own text back
            // rather than capturing the loop index.
            View iitem = LayoutInflater.from(this).inflate(R.layout.item_searchhotkey, null);
            iitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the chip root is a LinearLayout whose first child is the keyword
                    // TextView; with no child the click does nothing.
                    View child = ((LinearLayout) v).getChildAt(0);
                    if (child != null) {
                        String title = ((TextView) child).getText().toString();
                        saveKeyword(title, currentTab);
                        // The active tab at click time decides whether the keyword goes to work or
                        // theme history and search.
                        if (currentTab == 0) {
                            loadWorkHistory();
                            searchWorks(0, true, title);
                            workSearchEdit.setText(title);
                            workKeyword = title;
                        } else {
                            loadThemeHistory();
                            searchThemes(title, 0, true);
                            themeSearchEdit.setText(title);
                            themeKeyword = title;
                        }
                    }
                }
            });
            TextView txt = (TextView) iitem.findViewById(R.id.item_hotKeyName);
            txt.setText(items.get(i).getKeyword());
            // Every chip gets the same grey, because hotKeyColors has a single entry.
            txt.setTextColor(Color.parseColor(hotKeyColors[0]));
            flow.addView(iitem);
        }
    }

    /**
     * 根据keyword以及start位置，搜索作品列表(WorkSearchRequest)
     * 
     * @param start
     *            起始位置
     * @param showEmptyHint
     *            没有数据时是否提示
     * @param keyword
     *            搜索关键字
     */
    private void searchWorks(int start, final boolean showEmptyHint, String keyword) {
        // Without an app context no request is sent, so any pull-to-refresh spinner is left to the
        // list.
        AppContext appContext = AppUtils.getAppContext((Context) this);
        if (appContext != null) {
            int userid = appContext.getUserId();
            // start is the offset sent to the server: 0 for a new search, workPage for the next
            // page.
            WorkSearchRequest workRequest = new WorkSearchRequest(this, userid, start, keyword);
            workRequest.setCallback(new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resultInfo = (Map<String, Object>) result;
                    @SuppressWarnings("unchecked")
                    ArrayList<WorkItem> list = (ArrayList<WorkItem>) resultInfo.get("list");
                    // start and end come from the reply rather than the request; the start from
                    // the reply decides whether results are replaced or appended.
                    int start = (Integer) resultInfo.get("start");
                    int end = (Integer) resultInfo.get("end");

                    boolean dataChanged = false;
                    // Non-empty page with start 0 replaces the results; with a later start it
                    // appends, e.g. start 20 adds to the first 20 items.
                    if (!list.isEmpty()) {
                        // 如果起始位置是0，那么workResults就清空
                        if (start == 0) {
                            workResults.clear();
                        }
                        workResults.addAll(list);
                        dataChanged = true;
                    } else {
                        // An empty page toasts only for user-started searches; paging shows its
                        // own toast through the end check below.
                        if (showEmptyHint) {
                            AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);// 没有更多数据
                        }
                        // An empty first page still clears old results so stale matches do not
                        // stay visible.
                        if (start == 0) {
                            workResults.clear();
                            dataChanged = true;
                        }
                    }

                    // Skips the notify when an empty later page left the list unchanged.
                    if (dataChanged) {
                        // 更新adapter数据并notify
                        workAdapter.notifyDataSetChanged();
                    }

                    // The header is removed while results exist and the flag is reset so the text
                    // watcher can add it back.
                    if (workResults.size() > 0) {
                        pageHolders[0].listView.removeHeaderView(workRecommendView);
                        workHeaderAdded = false;
                    }
                    // Ends the refresh spinner for pull-to-refresh calls; the error, failure and
                    // finish callbacks do the same.
                    pageHolders[0].listView.onRefreshComplete();
                    // An end of 0 means no further page: workPage goes back to 0 and a refresh
                    // toast appears; otherwise end is the next start, e.g. end 20 makes the next
                    // refresh request start 20.
                    if (end == 0) {
                        // 没有更多数据
                        if (!showEmptyHint) {
                            AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);
                        }
                        workPage = 0;
                    } else {
                        workPage = end;
                    }
                }

                @Override
                public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {
                    // Errors and failures leave the results as they were and only stop the refresh
                    // spinner.
                    pageHolders[0].listView.onRefreshComplete();
                }

                @Override
                public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {
                    pageHolders[0].listView.onRefreshComplete();
                }

                @Override
                public void onFinish() {
                    // Called in addition to the other callbacks; calling onRefreshComplete again
                    // is how every path ends the spinner.
                    pageHolders[0].listView.onRefreshComplete();
                }
            });
            workRequest.execute();
        }
    }

    /**
     * 根据关键字，开始的展示条目，搜索主题
     * 
     * @param keyword
     * @param start
     * @param showEmptyHint
     */
    private void searchThemes(String keyword, int start, final boolean showEmptyHint) {
        // Same flow as searchWorks but for theme circles, with the keyword first, and the tag
        // field passed to the request.
        AppContext appContext = AppUtils.getAppContext((Context) this);
        if (appContext != null) {
            int userid = appContext.getUserId();
            // Start 0 begins a new theme search; themePage continues paging.
            CircleSearchRequest workRequest = new CircleSearchRequest(this, userid, keyword, start, tag);
            workRequest.setCallback(new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(Object result, Map<String, Object> params, Map<String, File> files) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resultInfo = (Map<String, Object>) result;
                    final int start = (Integer) resultInfo.get("start");
                    final int end = (Integer) resultInfo.get("end");
                    // The theme reply also carries a CDN prefix, which is handed to the adapter
                    // before it redraws.
                    String cdn = (String) resultInfo.get("cdn");
                    @SuppressWarnings("unchecked")
                    ArrayList<SquareCircle> list = (ArrayList<SquareCircle>) resultInfo.get("list");
                    boolean dataChanged = false;
                    if (!list.isEmpty()) {
                        if (start == 0) {
                            themeResults.clear();
                        }
                        themeResults.addAll(list);
                        dataChanged = true;
                    } else {
                        if (showEmptyHint) {
                            AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);
                        }
                        if (start == 0) {
                            themeResults.clear();
                            dataChanged = true;
                        }
                    }

                    if (dataChanged) {
                        // The CDN is set only when the data changed, so an empty later page keeps
                        // the earlier prefix.
                        themeAdapter.setCdn(cdn);
                        themeAdapter.notifyDataSetChanged();
                    }
                    // Removes the theme header while results exist and resets themeHeaderAdded so
                    // clearing the field restores it.
                    if (themeResults.size() > 0) {
                        pageHolders[1].listView.removeHeaderView(themeRecommendView);
                        themeHeaderAdded = false;
                    }
                    pageHolders[1].listView.onRefreshComplete();
                    // End 0 resets themePage to 0 and shows the no-more toast for paging; a
                    // non-zero end becomes the next start.
                    if (end == 0) {
                        if (!showEmptyHint) {
                            AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);// 没有更多数据
                        }
                        themePage = 0;
                    } else {
                        themePage = end;
                    }
                }

                @Override
                public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {
                    // On error the list keeps its data and only the refresh indicator stops.
                    pageHolders[1].listView.onRefreshComplete();
                }

                @Override
                public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {
                    pageHolders[1].listView.onRefreshComplete();
                }

                @Override
                public void onFinish() {
                    pageHolders[1].listView.onRefreshComplete();
                }
            });
            workRequest.execute();
        }
    }

    /**
     * 加载推荐主题
     */
    private void loadRecommendThemes(final int type) {
        // Unlike the search methods, this reads the app context without a null check.
        int userid = AppUtils.getAppContext((Context) this).getUserId();
        JsonRequest mJsonDataRequest = new JsonRequest(this, SquareTheme.class, new JsonRequest.AdLoadCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    SquareTheme newAdData = (SquareTheme) result;

                    // Type 1 fills the work strip and workCdn; any other value fills the theme
                    // strip and themeCdn.
                    if (type == 1) {
                        // An empty or missing data list keeps whatever the strip already shows.
                        if (newAdData.data != null && newAdData.data.size() > 0) {
                            recommendWorks.clear();
                            recommendWorks.addAll(newAdData.data);
                            workCdn = newAdData.cdn;
                            workRecommendAdapter.setCdn(newAdData.cdn);
                            workRecommendAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (newAdData.data != null && newAdData.data.size() > 0) {
                            recommendThemes.clear();
                            recommendThemes.addAll(newAdData.data);
                            themeCdn = newAdData.cdn;
                            themeRecommendAdapter.setCdn(newAdData.cdn);
                            themeRecommendAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        // Requests the first recommendation page: start 0 with home 2 and the current user id.
        mJsonDataRequest.setUrl(ApiUrls2.RECOMMEND_THEME_URL);
        mJsonDataRequest.addParam("userid", Integer.valueOf(userid));
        mJsonDataRequest.addParam("home", Integer.valueOf(2));
        mJsonDataRequest.addParam("start", Integer.valueOf(0));
        mJsonDataRequest.execute();
    }

    /**
     * 加载达人列表
     * 
     * @param type
     */
    private void loadGodWorks(final int type) {
        int userid = AppUtils.getAppContext((Context) this).getUserId();
        // The reply is decoded as a list of ThemeData through a Gson TypeToken instead of a
        // wrapper bean.
        JsonRequest mJsonDataRequest = new JsonRequest(this, new TypeToken<List<ThemeData>>() {
        }.getType(), new JsonRequest.AdLoadCallback() {

            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    @SuppressWarnings("unchecked")
                    List<ThemeData> gameAdlist = (List<ThemeData>) result;
                    // Type 1 replaces the work-side person list, any other value the theme-side
                    // one; an empty reply keeps the current entries.
                    if (type == 1) {
                        if (gameAdlist != null && gameAdlist.size() > 0) {
                            workGodList.clear();
                            workGodList.addAll(gameAdlist);
                            workGodAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (gameAdlist != null && gameAdlist.size() > 0) {
                            themeGodList.clear();
                            themeGodList.addAll(gameAdlist);
                            themeGodAdapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        });
        // Sends the user id and home 2; no start offset is sent, so only one page is loaded.
        mJsonDataRequest.setUrl(ApiUrls2.RECOMMEND_GOD_URL);
        mJsonDataRequest.addParam("userid", Integer.valueOf(userid));
        mJsonDataRequest.addParam("home", Integer.valueOf(2));
        mJsonDataRequest.execute();
    }

    /**
     * 处理cancel键：清空输入的关键字内容，没有内容时关闭页面
     */
    private void handleCancel() {
        // Acts on the field of the active tab: an empty field closes the activity, otherwise the
        // field is cleared.
        if (currentTab == 0) {
            if (workSearchEdit.getText().toString().equals("") || workSearchEdit.getText().toString() == null) {
                this.finish();
            } else {
                // Clearing fires the text watcher, which restores the header and drops the keyword
                // and results.
                workSearchEdit.setText("");
            }
        } else {
            if (themeSearchEdit.getText().toString().equals("") || themeSearchEdit.getText().toString() == null) {
                this.finish();
            } else {
                themeSearchEdit.setText("");
            }
        }
    }

    /**
     * 根据输入的内容，选择作品/主题，决定把到底是把关键字存储到那里
     * 
     * @param keyword
     *            关键字
     * @param type
     *            作品/主题
     */
    public void saveKeyword(String keyword, int type) {

        // Stores into the search history held by the app context, so history is shared with
        // loadWorkHistory and loadThemeHistory.
        AppContext appContext = AppUtils.getAppContext((Context) this);

        // Type 0 writes to work history and any other value to theme history; callers pass
        // currentTab.
        if (type == 0) { // 作品
            appContext.getSearchHistory().addWorkKeyword(keyword);
        } else {
            appContext.getSearchHistory().addThemeKeyword(keyword);
        }

    }

    /**
     * 加载作品的搜索历史
     */
    public void loadWorkHistory() {
        // Rebuilt from storage on each call so the appended clear item never piles up.
        workHistory.clear();
        List<SearchHistoryItem> list = AppUtils.getAppContext((Context) this).getSearchHistory().getWorkKeywords();

        // A null list from storage is treated as empty history.
        if (list != null)
            workHistory.addAll(list);
        // Sorts by descending order value before the clear item is added, so the clear item always
        // ends up last.
        Collections.sort(workHistory, new SearchHistoryComparator());
        // The clear item is added only when there is real history, so an empty history shows no
        // rows.
        if (workHistory.size() > 0) {
            SearchHistoryItem searchHistoryItem = new SearchHistoryItem();
            // The order value does not affect placement, since the item is appended after sorting.
            searchHistoryItem.setOrder(11);
            searchHistoryItem.setKeyword("清空历史");
            workHistory.add(searchHistoryItem); // 最后一项是单独的清空
        }
        // Null while initPage is still building the page, when there is no list to refresh yet.
        if (workHistoryAdapter != null) {
            workHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载主题的搜索关键字
     */
    public void loadThemeHistory() {
        // Same rebuild as loadWorkHistory for theme keywords: refill, sort descending, append the
        // clear item.
        themeHistory.clear();
        List<SearchHistoryItem> list = AppUtils.getAppContext((Context) this).getSearchHistory().getThemeKeywords();
        if (list != null)
            themeHistory.addAll(list);
        Collections.sort(themeHistory, new SearchHistoryComparator());
        // The last row stays the clear item, which the theme history click handler checks by
        // position.
        if (themeHistory.size() > 0) {
            SearchHistoryItem searchHistoryItem = new SearchHistoryItem();
            searchHistoryItem.setOrder(11);
            searchHistoryItem.setKeyword("清空历史");
            themeHistory.add(searchHistoryItem); // 最后一项是单独的清空
        }

        if (themeHistoryAdapter != null) {
            themeHistoryAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 按下清空后，清空所有作品搜索关键字存储
     */
    public void clearWorkHistory() {
        // Only the stored keywords are cleared; the caller reloads history afterwards to update
        // the list.
        AppUtils.getAppContext((Context) this).getSearchHistory().clearWorkKeywords();
    }

    /**
     * 按下清空之后，清除所有主题关键字存储
     */
    public void clearThemeHistory() {
        // Callers reload theme history afterwards, which drops the clear item as the list is now
        // empty.
        AppUtils.getAppContext((Context) this).getSearchHistory().clearThemeKeywords();
    }

    /**
     * Orders history items by descending order value, e.g. orders 3 and 7 sort as 7 then 3.
     */
    public class SearchHistoryComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            SearchHistoryItem a = (SearchHistoryItem) lhs;
            SearchHistoryItem b = (SearchHistoryItem) rhs;
            // b minus a gives a negative value when a has the larger order, placing a first.
            int result = b.getOrder() - a.getOrder();
            return result;
        }
    }

    /**
     * Pages are built once in initViews and only attached and detached here, so their views and
     * list state survive page changes.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt page view itself as the page key, which isViewFromObject relies
            // on.
            PageHolder holder = pageHolders[position];
            container.addView(holder.pageView, 0);
            return holder.pageView;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Works because instantiateItem returns the page view itself as the object.
            return arg0.equals(arg1);
        }
    }

    /**
     * Groups the views of one pager page as filled by initPage.
     */
    private class PageHolder {
        /**
         * The pull-to-refresh list that carries the recommendation header and the result adapter.
         */
        public RefreshListView listView;
        /**
         * Layout found inside pageView, cast to LinearLayout to receive the list.
         */
        public View containerView;
        /**
         * Root view added to and removed from the pager container.
         */
        public View pageView;
        public int index;
    }


}
