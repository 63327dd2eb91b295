/*
 * Runs a two-tab search screen, works at index 0 and themes at index 1, each shown as a page of a
 * TouchViewPager. Each page is a RefreshListView whose header holds hot keywords, two horizontal
 * recommendation rows and the saved search history. A search can start from the keyboard's search
 * key, a hot keyword or a history row. Each path saves the keyword, rebuilds that tab's history
 * and calls searchWorks or searchThemes, which fill the shared result lists and remove the header
 * once results exist. Emptying the search box puts the header back and clears the results.
 * currentTab stays -1 until the window first gains focus, and tab switching waits until then.
 */
package cn.qualelor.cartoon.ui.square;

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

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.adapter.SquareNewHotAdapter;
import cn.qualelor.cartoon.adapter.SquareNewestAdapter;
import cn.qualelor.cartoon.adapter.SquareWorkAdapter;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareTheme;
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.HotWordLoader;
import cn.qualelor.cartoon.request.SearchLabelsRequest;
import cn.qualelor.cartoon.request.SearchWorksRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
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

public class SquareSearchMainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Sizes the tabs and pages arrays and is the pager's page count; index 0 is always the works
     * tab and index 1 the themes tab.
     */
    private static final int TAB_COUNT = 2;
    private TextView[] tabs = new TextView[TAB_COUNT];
    /**
     * -1 means no tab has been selected yet; onPageSelected and moveIndicator do nothing while it
     * holds this value, and onWindowFocusChanged uses it to run the first selection only once.
     */
    private int currentTab = -1;
    private PageHolder[] pages = new PageHolder[TAB_COUNT];
    private EditText workSearchEdit;
    private EditText themeSearchEdit;

    private TextView workHint;
    private TextView themeHint;

    private TextView cancelButton;
    private ListView workHistoryList;
    /**
     * True while workRecommendView is attached as a header of pages[0].listView; it stops the view
     * from being added twice and is cleared when search results remove the header.
     */
    private boolean recommendHeaderAdded;
    private boolean themeHeaderAdded;
    /**
     * Created in initPage for page 0; refreshWorkHistory checks it for null before notifying.
     */
    private SearchHistoryIconAdapter workHistoryAdapter = null;
    /**
     * Shared by reference with workHistoryAdapter, so it is only cleared and refilled in place,
     * never replaced; its last item is the clear-history entry whenever it is non-empty.
     */
    private List<StatusMessage> workHistory = new ArrayList<StatusMessage>();
    private SearchHistoryIconAdapter themeHistoryAdapter = null;
    private List<StatusMessage> themeHistory = new ArrayList<StatusMessage>();

    private FlowLayout workHotkeyLayout;
    private FlowLayout themeHotkeyLayout;

    private TextView workTab;
    private TextView themeTab;
    private TouchViewPager pager;
    private SquarePagerAdapter pagerAdapter;

    /**
     * Backing list of workAdapter, changed in place: the first page of a search replaces it, later
     * pages append to it, and emptying the search box clears it.
     */
    ArrayList<SquareWork> workResults = new ArrayList<SquareWork>();
    ArrayList<LabelItem> themeResults = new ArrayList<LabelItem>();
    private SquareNewestAdapter workAdapter;
    private SquareWorkAdapter themeAdapter;
    private RelativeLayout workContainer;
    private RelativeLayout themeContainer;
    private String logTag = SquareSearchMainActivity.class.getSimpleName();
    /**
     * The "end" value from the last works response, passed as pageEnd on the next load-more.
     */
    private int workPageEnd;
    private int themePageEnd;
    /**
     * The trimmed keyword of the active works search; the text watcher sets it back to "" when the
     * box is emptied, and onLoadingMore reads it to decide whether to fetch another page.
     */
    private String workKeyword = "";
    private String themeKeyword = "";
    /**
     * Filled with the items of one recommendation response and shown through workThemeAdapter;
     * clicking an item opens SquareThemeActivity.
     */
    private ArrayList<ThemeData> workThemes;
    private ArrayList<ThemeData> themeThemes;
    private SquareNewHotAdapter workThemeAdapter;
    private SquareNewHotAdapter themeThemeAdapter;
    /**
     * Items here are read for userid and nickname when clicked, which opens SquareGodWorkActivity.
     */
    private ArrayList<ThemeData> workGods;
    private ArrayList<ThemeData> themeGods;
    private SquareNewHotAdapter workGodAdapter;
    private SquareNewHotAdapter themeGodAdapter;
    private View workRecommendView;
    private View themeRecommendView;
    /**
     * Image base URL from the recommendation response; it is put in front of an item's thumb to
     * build the "image" extra sent to SquareThemeActivity.
     */
    private String workCdn;
    private String themeCdn;
    private List<StatusMessage> workHotkeys = new ArrayList<StatusMessage>();
    private List<StatusMessage> themeHotkeys = new ArrayList<StatusMessage>();

    /**
     * fillHotkeys always uses the first entry, so every hot keyword gets the same text color.
     */
    private String[] hotkeyColors = {"#969595"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initViews, because every findViewById there reads this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_search_main);
        setPageName(SquareSearchMainActivity.class.getSimpleName());
        initViews();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other editor action returns false so the default handling still runs.
        boolean handled = false;
        // 软键盘搜索监听
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            System.out.println("-------------------------curselect:" + currentTab);
            // The text is checked before trimming, but the keyword used for the search is trimmed.
            // An empty box, or a currentTab of -1, still consumes the search key without doing
            // anything.
            if (currentTab == 0 && !StringUtils.isEmpty(workSearchEdit.getText().toString())) {
                InputMethodManager imm = (InputMethodManager) workSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the focused view's window token;
                // getCurrentFocus() is expected to be the edit box that sent the action.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Saving comes before refreshWorkHistory so that the new keyword appears in the
                // rebuilt history. The untrimmed text is what gets stored.
                saveSearchKeyword(workSearchEdit.getText().toString(), currentTab);
                workKeyword = workSearchEdit.getText().toString().trim();
                refreshWorkHistory();
                searchWorks(0, true, workKeyword);
            } else if (currentTab == 1 && !StringUtils.isEmpty(themeSearchEdit.getText().toString())) {
                InputMethodManager imm = (InputMethodManager) themeSearchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                saveSearchKeyword(themeSearchEdit.getText().toString(), currentTab);
                themeKeyword = themeSearchEdit.getText().toString().trim();
                refreshThemeHistory();
                searchThemes(themeKeyword, 0, true);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Looks up the views and builds both pages before the pager adapter is attached, because
     * instantiateItem reads pages[position].container. Listeners are bound last, once the
     * recommendation views they use exist.
     */
    private void initViews() {
        pager = (TouchViewPager) findViewById(R.id.square_search_main_pager);
        workContainer = (RelativeLayout) findViewById(R.id.square_search_main_work_relative);
        themeContainer = (RelativeLayout) findViewById(R.id.square_search_main_theme_relative);
        workSearchEdit = (EditText) findViewById(R.id.square_main_search_edit);
        themeSearchEdit = (EditText) findViewById(R.id.square_main_search_theme_edit);

        workHint = (TextView) findViewById(R.id.square_search_main_text);
        themeHint = (TextView) findViewById(R.id.square_search_main_theme_hint);

        cancelButton = (TextView) findViewById(R.id.square_main_search_cancle);
        workTab = (TextView) findViewById(R.id.square_search_main_work_text);
        // tabs is ordered like pages and the pager, so a tab index, a page index and currentTab
        // always mean the same tab.
        tabs[0] = workTab;
        themeTab = (TextView) findViewById(R.id.square_search_main_theme_text);
        tabs[1] = themeTab;
        indicator = (ImageView) findViewById(R.id.img_trans_square_main_search);

        for (int i = 0; i < TAB_COUNT; ++i) {
            pages[i] = new PageHolder();
            initPage(pages[i], i);
        }

        pagerAdapter = new SquarePagerAdapter();
        pager.setAdapter(pagerAdapter);

        bindListeners();
    }

    private void bindListeners() {
        workTab.setOnClickListener(this);
        themeTab.setOnClickListener(this);

        pager.setOnPageChangeListener(this);
        workSearchEdit.setOnFocusChangeListener(this);
        // Watches the works box. When the trimmed text becomes empty, the screen goes back to its
        // recommendation state: the hint shows, the header is re-added if search results had
        // removed it, and the keyword and results are cleared. Any non-empty text only hides the
        // hint. setText calls from history rows, hot keywords and handleCancel also pass through
        // here.
        workSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString().trim();
                if (name.length() == 0) {
                    workHint.setVisibility(View.VISIBLE);
                    // The flag keeps the header from being attached twice when the box is emptied
                    // more than once.
                    if (!recommendHeaderAdded) {
                        pages[0].listView.addHeaderView(workRecommendView);
                    }
                    recommendHeaderAdded = true;
                    workKeyword = "";
                    workResults.clear();
                    // The null check covers text changes that arrive before initPage has created
                    // the adapter.
                    if (workAdapter != null) {
                        workAdapter.notifyDataSetChanged();
                    }
                } else if (name.length() != 0) {
                    workHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        workSearchEdit.setOnEditorActionListener(this);

        // Mirrors the works watcher for the themes box, using themeRecommendView,
        // themeHeaderAdded, themeKeyword and themeResults.
        themeSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString().trim();
                if (name.length() == 0) {
                    themeHint.setVisibility(View.VISIBLE);
                    if (!themeHeaderAdded) {
                        pages[1].listView.addHeaderView(themeRecommendView);
                    }
                    themeHeaderAdded = true;
                    themeKeyword = "";
                    themeResults.clear();
                    if (themeAdapter != null) {
                        themeAdapter.notifyDataSetChanged();
                    }
                } else if (name.length() != 0) {
                    themeHint.setVisibility(View.GONE);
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
     * Builds one pager page. The page's container holds a RefreshListView inside its placeholder.
     * Its header is a recommendation view with hot keywords, two horizontal rows and a history
     * list, and its adapter shows the search results. position 0 wires everything to the work
     * fields and any other value to the theme fields. Load-more is also set up here.
     */
    private void initPage(final PageHolder holder, int position) {
        holder.container = AppUtils.getLayoutInflater(this).inflate(R.layout.place_layout, null);
        holder.placeholder = (View) holder.container.findViewById(R.id.place_layout_id);
        holder.listView = (RefreshListView) AppUtils.getLayoutInflater(this).inflate(R.layout.square_search_refresh_listview, null).findViewById(R.id.square_search_refresh_listview);

        ((LinearLayout) holder.placeholder).addView(holder.listView);
        if (position == 0) {
            workRecommendView = AppUtils.getLayoutInflater(this).inflate(R.layout.square_search_main_recommend, null);
            workHotkeyLayout = ((FlowLayout) workRecommendView.findViewById(R.id.hotkey_flowlayout));
            // Type 1 selects the works hot keywords; the theme page passes 2.
            loadHotkeys(1, workHotkeyLayout);
            RecyclerView recommendThemeRecycleView = (RecyclerView) workRecommendView.findViewById(R.id.square_recommend_theme_recycle);
            // Both recommendation rows scroll horizontally, so they fit inside a list header.
            recommendThemeRecycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            workThemes = new ArrayList<ThemeData>();
            workThemeAdapter = new SquareNewHotAdapter(SquareSearchMainActivity.this, workThemes, R.layout.item_recycle_theme);
            recommendThemeRecycleView.setAdapter(workThemeAdapter);
            workThemeAdapter.setThemeListener(new SquareNewHotAdapter.ThemeClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The keyword goes to the history of whichever tab is current, then the works
                    // history is rebuilt before the new activity starts.
                    saveSearchKeyword(workThemes.get(position).title, currentTab);
                    refreshWorkHistory();
                    Intent themeIntent = new Intent(SquareSearchMainActivity.this, SquareThemeActivity.class);
                    themeIntent.putExtra("id", workThemes.get(position).id);
                    themeIntent.putExtra("name", workThemes.get(position).title);
                    // workCdn is set by the recommendation response; until that response arrives
                    // it is null.
                    themeIntent.putExtra("image", workCdn + workThemes.get(position).thumb);
                    startActivity(themeIntent);
                }
            });

            RecyclerView recommendGodRecycleView = (RecyclerView) workRecommendView.findViewById(R.id.square_recommend_ds_recycle);
            recommendGodRecycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            workGods = new ArrayList<ThemeData>();
            workGodAdapter = new SquareNewHotAdapter(SquareSearchMainActivity.this, workGods, R.layout.item_recycle_theme);
            recommendGodRecycleView.setAdapter(workGodAdapter);
            workGodAdapter.setThemeListener(new SquareNewHotAdapter.ThemeClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    saveSearchKeyword(workGods.get(position).nickname, currentTab);
                    Intent godIntent = new Intent(SquareSearchMainActivity.this, SquareGodWorkActivity.class);
                    refreshWorkHistory();
                    godIntent.putExtra("id", workGods.get(position).userid);
                    godIntent.putExtra("name", workGods.get(position).nickname);
                    startActivity(godIntent);
                }
            });
            // Both requests run asynchronously. Their callbacks fill the lists chosen by the type
            // argument, which is compared against 1.
            loadRecommendThemes(position);
            loadRecommendGods(position);
            workHistoryList = (ListView) workRecommendView.findViewById(R.id.square_search_main_history_list);
            workHistoryAdapter = new SearchHistoryIconAdapter(SquareSearchMainActivity.this, workHistory);
            workHistoryList.setAdapter(workHistoryAdapter);
            // Filled right away, so the history shows before any search.
            refreshWorkHistory();
            workHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The adapter's last position is taken as the clear-history entry that
                    // refreshWorkHistory appends. For example, with two saved keywords the count
                    // is 3, and a click at position 2 clears the history. The refresh after
                    // clearing leaves the list empty, so no trailer is added. Any other position
                    // indexes workHistory directly.
                    if ((position + 1) == parent.getAdapter().getCount()) {
                        clearWorkHistory();
                        refreshWorkHistory();
                    } else {
                        // The search starts before setText, so the text watcher only hides the
                        // hint. Saving and refreshing afterwards rebuild the history, whose order
                        // comes from HotkeyComparator.
                        searchWorks(0, true, workHistory.get(position).getMessage());
                        workSearchEdit.setText(workHistory.get(position).getMessage());
                        workKeyword = workHistory.get(position).getMessage();
                        saveSearchKeyword(workHistory.get(position).getMessage(), currentTab);
                        refreshWorkHistory();
                    }
                }
            });
            // Only one copy of the header may be attached; the flag records that it is attached.
            if (!recommendHeaderAdded)
                holder.listView.addHeaderView(workRecommendView);
            recommendHeaderAdded = true;
            // Results are shown from workResults, which searchWorks changes in place.
            workAdapter = new SquareNewestAdapter(this, workResults, ApiUrls.SQUARE_SOURCE);
            holder.listView.setAdapter(workAdapter);
            holder.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onLoadingMore() {
                    // Fetches the next page from workPageEnd only while a works search is active.
                    // With no keyword, the footer is hidden so the loading indicator does not stay
                    // on screen.
                    if (workKeyword != "") {
                        searchWorks(workPageEnd, false, workKeyword);
                    } else {
                        holder.listView.hideFooterView();
                    }

                }
            });

        } else {
            themeRecommendView = AppUtils.getLayoutInflater(this).inflate(R.layout.square_search_main_recommend, null);
            themeHotkeyLayout = ((FlowLayout) themeRecommendView.findViewById(R.id.hotkey_flowlayout));
            loadHotkeys(2, themeHotkeyLayout);

            RecyclerView recommendThemeRecycleView = (RecyclerView) themeRecommendView.findViewById(R.id.square_recommend_theme_recycle);
            recommendThemeRecycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            themeThemes = new ArrayList<ThemeData>();
            themeThemeAdapter = new SquareNewHotAdapter(SquareSearchMainActivity.this, themeThemes, R.layout.item_recycle_theme);
            recommendThemeRecycleView.setAdapter(themeThemeAdapter);
            themeThemeAdapter.setThemeListener(new SquareNewHotAdapter.ThemeClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    saveSearchKeyword(themeThemes.get(position).title, currentTab);
                    refreshThemeHistory();
                    Intent themeIntent = new Intent(SquareSearchMainActivity.this, SquareThemeActivity.class);
                    themeIntent.putExtra("id", themeThemes.get(position).id);
                    themeIntent.putExtra("name", themeThemes.get(position).title);
                    themeIntent.putExtra("image", themeCdn + themeThemes.get(position).thumb);
                    startActivity(themeIntent);
                }
            });

            RecyclerView recommendGodRecycleView = (RecyclerView) themeRecommendView.findViewById(R.id.square_recommend_ds_recycle);
            recommendGodRecycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            themeGods = new ArrayList<ThemeData>();
            themeGodAdapter = new SquareNewHotAdapter(SquareSearchMainActivity.this, themeGods, R.layout.item_recycle_theme);
            recommendGodRecycleView.setAdapter(themeGodAdapter);
            themeGodAdapter.setThemeListener(new SquareNewHotAdapter.ThemeClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    saveSearchKeyword(themeGods.get(position).nickname, currentTab);
                    refreshThemeHistory();
                    Intent godIntent = new Intent(SquareSearchMainActivity.this, SquareGodWorkActivity.class);
                    godIntent.putExtra("id", themeGods.get(position).userid);
                    godIntent.putExtra("name", themeGods.get(position).nickname);
                    startActivity(godIntent);
                }
            });
            loadRecommendThemes(position);
            loadRecommendGods(position);
            final ListView themeHistoryList = (ListView) themeRecommendView.findViewById(R.id.square_search_main_history_list);
            themeHistoryAdapter = new SearchHistoryIconAdapter(SquareSearchMainActivity.this, themeHistory);
            themeHistoryList.setAdapter(themeHistoryAdapter);
            refreshThemeHistory();
            themeHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if ((position + 1) == parent.getAdapter().getCount()) {
                        clearThemeHistory();
                        refreshThemeHistory();
                    } else {
                        searchThemes(themeHistory.get(position).getMessage(), 0, true);
                        themeSearchEdit.setText(themeHistory.get(position).getMessage());
                        themeKeyword = themeHistory.get(position).getMessage();
                        saveSearchKeyword(themeHistory.get(position).getMessage(), currentTab);
                        refreshThemeHistory();
                    }
                }
            });
            // On this first build the theme header has never been attached, so no guard is needed;
            // the flag is set so the text watcher and searchThemes can track it later.
            holder.listView.addHeaderView(themeRecommendView);
            themeHeaderAdded = true;
            // themeAdapter's image base URL is set from each themes response before it is
            // notified.
            themeAdapter = new SquareWorkAdapter(this, themeResults, 2);
            holder.listView.setAdapter(themeAdapter);
            holder.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onLoadingMore() {
                    // Like the works page, it pages from themePageEnd while a keyword is set and
                    // otherwise just hides the footer.
                    if (themeKeyword != "") {
                        searchThemes(themeKeyword, themePageEnd, false);
                    } else {
                        holder.listView.hideFooterView();
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && currentTab == -1) {
            selectTab(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A page change that arrives before the first selection is ignored. After that, swipes and
        // setCurrentItem both end here and are handled by switchTab with smooth false.
        if (currentTab != -1) {
            switchTab(position, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private ImageView indicator;

    /**
     * Slides the indicator under the given tab and records it as current. toX centres the
     * indicator on the tab: a tab at left 100 with width 200 and an indicator 40 wide gives 100 +
     * 100 - 20 = 180. setFillAfter keeps the indicator where the animation ends. The pager is only
     * moved when it shows another page.
     */
    protected void selectTab(int index) {
        TextView tab = tabs[index];
        int selectedTextLeft = tab.getLeft();
        int selectedTextWidth = tab.getWidth();
        int indicatorWidth = indicator.getWidth();
        int toX = selectedTextLeft + (selectedTextWidth / 2) - indicatorWidth / 2;
        int fromX = indicator.getLeft();

        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        indicator.startAnimation(animation);
        // currentTab is set before the pager moves, so the onPageSelected that follows sees a
        // selected tab and is not skipped.
        currentTab = index;
        if (pager.getCurrentItem() != index) {
            switchTab(index, true);
        }
    }

    /**
     * smooth true only moves the pager; when the page changes, onPageSelected calls back here with
     * smooth false. That second call moves the indicator and switches which container is visible.
     */
    private void switchTab(int index, boolean smooth) {
        if (smooth) {
            pager.setCurrentItem(index);
        } else {
            moveIndicator(index);
            PageHolder pageHolder = pages[index];
            setTabVisibility(index);
        }
    }

    /**
     * Index 0 shows only the works container; any other index shows only the themes container.
     */
    private void setTabVisibility(int index) {
        if (index == 0) {
            workContainer.setVisibility(View.VISIBLE);
            themeContainer.setVisibility(View.GONE);
        } else {
            workContainer.setVisibility(View.GONE);
            themeContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates between the centres of the current tab and the new tab with the same formula as
     * selectTab, swaps the two tab text colors and then updates currentTab. When the new tab is
     * already current, the indicator does not move.
     */
    private void moveIndicator(int index) {
        TextView tab = tabs[index];
        if (currentTab != -1) {
            TextView selectedTab = tabs[currentTab];
            int fromX = selectedTab.getLeft() + selectedTab.getWidth() / 2 - indicator.getWidth() / 2;

            int toX = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;

            TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
            animation.setDuration(100);
            animation.setFillAfter(true);
            indicator.startAnimation(animation);
            selectedTab.setTextColor(getResources().getColor(R.color.part_title_color));
            tab.setTextColor(getResources().getColor(R.color.square_my_focus_on));
            currentTab = index;
        }
    }

    /**
     * Type 1 stores the result in workHotkeys and any other type in themeHotkeys, then rebuilds
     * the given layout from that list. Without an AppContext nothing is requested.
     */
    public void loadHotkeys(final int type, final FlowLayout layout) {
        AppContext ac = AppUtils.getAppContext(this);
        if (ac != null) {
            int userId = ac.getUserId();
            new HotWordLoader(SquareSearchMainActivity.this, userId, type, new HotWordLoader.HotWordLoadListener() {
                @Override
                public void onLoaded(int loadedType, List<StatusMessage> hotkeys) {
                    if (type == 1) {
                        workHotkeys.clear();
                        workHotkeys.addAll(hotkeys);
                        fillHotkeys(layout, workHotkeys);
                    } else {
                        themeHotkeys.clear();
                        themeHotkeys.addAll(hotkeys);
                        fillHotkeys(layout, themeHotkeys);
                    }
                }
            }).load();
        }
    }

    /**
     * pageEnd 0 with setMaunal true starts a new search; load-more passes workPageEnd with false.
     * Every callback hides the footer, so the loading indicator goes away on success, error or
     * finish.
     */
    private void searchWorks(int pageEnd, final boolean setMaunal, String keyword) {
        AppContext ac = AppUtils.getAppContext(SquareSearchMainActivity.this);
        if (ac != null) {
            int userId = ac.getUserId();
            SearchWorksRequest request = new SearchWorksRequest(SquareSearchMainActivity.this, userId, pageEnd, keyword);
            request.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                    boolean hasNew = false;
                    // The result map must hold "list", "start" and "end". A missing number fails
                    // when it is unboxed to int.
                    Map<String, Object> map = (Map<String, Object>) result;

                    ArrayList<SquareWork> works = (ArrayList<SquareWork>) map.get("list");

                    int start = (Integer) map.get("start");

                    int end = (Integer) map.get("end");

                    // If the response reports start 0, the results are replaced; any other start
                    // appends. For example, a first search whose response has start 0 and end 20
                    // replaces the list and stores 20, and the load-more then asks for page end
                    // 20.
                    if (!works.isEmpty()) {
                        if (start == 0) {
                            workResults.clear();
                        }
                        workResults.addAll(works);
                        hasNew = true;
                    } else {
                        // An empty page warns only for searches the user started. An empty first
                        // page still clears the old results, so stale matches do not stay on
                        // screen.
                        if (setMaunal) {
                            AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);
                        }
                        if (start == 0) {
                            workResults.clear();
                            hasNew = true;
                        }
                    }
                    if (hasNew)
                        workAdapter.notifyDataSetChanged();
                    // The recommendations header is only removed when there is something to show
                    // in its place; a search with no results keeps it.
                    if (workResults.size() > 0) {
                        pages[0].listView.removeHeaderView(workRecommendView);
                        recommendHeaderAdded = false;
                    }

                    pages[0].listView.hideFooterView();
                    // End 0 means no further page. workPageEnd goes back to 0, so the next
                    // load-more reloads the first page instead of appending the last one again.
                    if (end == 0 && !setMaunal) {
                        AppUtils.showToast(SquareSearchMainActivity.this, R.string.msg_nomore_fail);
                    }
                    workPageEnd = end;

                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> reqParam, Map<String, File> reqFile) {
                    pages[0].listView.hideFooterView();
                }

                @Override
                public void onError(ApiException e, Map<String, Object> reqParam, Map<String, File> reqFile) {
                    pages[0].listView.hideFooterView();
                }

                @Override
                public void onFinished() {
                    pages[0].listView.hideFooterView();
                }
            });
            request.start();
        }
    }

    /**
     * Does the same as searchWorks for labels, with two differences: the response also carries
     * "cdn", which becomes the adapter's image base URL, and an empty page shows no message.
     */
    private void searchThemes(String keyword, int pageEnd, final boolean setMaunal) {
        AppContext ac = AppUtils.getAppContext(SquareSearchMainActivity.this);
        if (ac != null) {
            int userId = ac.getUserId();
            SearchLabelsRequest request = new SearchLabelsRequest(SquareSearchMainActivity.this, userId, keyword, pageEnd, logTag);
            request.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                    boolean hasNew = false;
                    Map<String, Object> map = (Map<String, Object>) result;
                    int start = (Integer) map.get("start");
                    int end = (Integer) map.get("end");
                    String cdn = (String) map.get("cdn");
                    ArrayList<LabelItem> labels = (ArrayList<LabelItem>) map.get("list");

                    if (!labels.isEmpty()) {
                        if (start == 0) {
                            themeResults.clear();
                        }
                        themeResults.addAll(labels);
                        hasNew = true;
                    } else {
                        if (setMaunal) {
                        }
                        if (start == 0) {
                            themeResults.clear();
                            hasNew = true;
                        }
                    }
                    // The base URL is set before notifying, so rows drawn by the refresh already
                    // use the new value.
                    if (hasNew) {
                        themeAdapter.setImageBaseUrl(cdn);
                        themeAdapter.notifyDataSetChanged();
                    }

                    // Once the themes results are non-empty, the header is detached and the flag
                    // is cleared so the text watcher can attach it again.
                    if (themeResults.size() > 0) {
                        pages[1].listView.removeHeaderView(themeRecommendView);
                        themeHeaderAdded = false;
                    }

                    pages[1].listView.hideFooterView();
                    // A zero end sets themePageEnd back to 0, as in the works search. Unlike the
                    // works search, no toast is shown here.
                    themePageEnd = end;
                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> reqParam, Map<String, File> reqFile) {
                    pages[1].listView.hideFooterView();
                }

                @Override
                public void onError(ApiException e, Map<String, Object> reqParam, Map<String, File> reqFile) {
                    pages[1].listView.hideFooterView();
                }

                @Override
                public void onFinished() {
                    pages[1].listView.hideFooterView();
                }
            });
            request.start();
        }
    }

    /**
     * 填充热门搜索关键字
     */
    public void fillHotkeys(final FlowLayout layout, List<StatusMessage> hotkeys) {
        // The layout is emptied before it is rebuilt from the given list.
        layout.removeChild();
        for (int i = 0; i < hotkeys.size(); i++) {
            View hotkeyView = LayoutInflater.from(this).inflate(R.layout.item_searchhotkey, null);
            // Each chip reads its keyword from the first child of its root view, which must be a
            // LinearLayout holding the TextView. The click always searches in the tab that is
            // current at click time, not the tab that owns the layout, and setText after the
            // search only hides the hint through the text watcher.
            hotkeyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View child = ((LinearLayout) view).getChildAt(0);
                    if (child != null) {
                        String keyword = ((TextView) child).getText().toString();
                        saveSearchKeyword(keyword, currentTab);
                        if (currentTab == 0) {
                            refreshWorkHistory();
                            searchWorks(0, true, keyword);
                            workSearchEdit.setText(keyword);
                            workKeyword = keyword;
                        } else {
                            refreshThemeHistory();
                            searchThemes(keyword, 0, true);
                            themeSearchEdit.setText(keyword);
                            themeKeyword = keyword;
                        }
                    }
                }
            });
            TextView itemView = (TextView) hotkeyView.findViewById(R.id.item_hotKeyName);
            itemView.setText(hotkeys.get(i).getMessage());
            // Parsed on each item from the single color string.
            itemView.setTextColor(Color.parseColor(hotkeyColors[0]));
            layout.addView(hotkeyView);
        }
    }

    //热门主题
    private void loadRecommendThemes(final int type) {
        // Type 1 fills workThemes, workCdn and workThemeAdapter; any other value fills the theme
        // counterparts. A null or empty list leaves the previous items and base URL in place.
        // Request parameters are userid, home 2 and start 0.
        int userid = AppUtils.getAppContext(SquareSearchMainActivity.this).getUserId();
        HttpRequest2 themeRequest = new HttpRequest2(this, SquareTheme.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    SquareTheme data = (SquareTheme) result;
                    if (type == 1) {
                        if (data.data != null && data.data.size() > 0) {
                            workThemes.clear();
                            workThemes.addAll(data.data);
                            workCdn = data.cdn;
                            workThemeAdapter.setImageBaseUrl(data.cdn);
                            workThemeAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (data.data != null && data.data.size() > 0) {
                            themeThemes.clear();
                            themeThemes.addAll(data.data);
                            themeCdn = data.cdn;
                            themeThemeAdapter.setImageBaseUrl(data.cdn);
                            themeThemeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        themeRequest.setUrl(ApiUrls.SQUARE_THEME_URL);
        themeRequest.putParam("userid", userid);
        themeRequest.putParam("home", 2);
        themeRequest.putParam("start", 0);
        themeRequest.execute();
    }

    //热门达人
    private void loadRecommendGods(final int type) {
        // Reads the response as a List<ThemeData> through a Gson TypeToken, because the generic
        // type cannot be passed as a plain class. Type 1 fills workGods and any other value fills
        // themeGods, and an empty response is ignored. No image base URL is read for this row.
        int userid = AppUtils.getAppContext(SquareSearchMainActivity.this).getUserId();
        HttpRequest2 themeRequest = new HttpRequest2(this, new TypeToken<List<ThemeData>>() {
        }.getType(), new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    List<ThemeData> data = (List<ThemeData>) result;
                    if (type == 1) {
                        if (data != null && data.size() > 0) {
                            workGods.clear();
                            workGods.addAll(data);
                            workGodAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (data != null && data.size() > 0) {
                            themeGods.clear();
                            themeGods.addAll(data);
                            themeGodAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        themeRequest.setUrl(ApiUrls.SQUARE_GOD_URL);
        themeRequest.putParam("userid", userid);
        themeRequest.putParam("home", 2);
        themeRequest.execute();
    }

    /**
     * Holds one pager page: container is what the pager adds, placeholder is the LinearLayout
     * inside it, and listView is the results list placed in that placeholder.
     */
    private class PageHolder {
        public View container;
        public View placeholder;
        public RefreshListView listView;
        public int position;
    }

    /**
     * Serves the pages built in initPage instead of inflating new ones. instantiateItem re-adds
     * the same container view and destroyItem only detaches it, so list state and headers survive
     * while the page is offscreen. Because the view itself is the key object, isViewFromObject
     * only has to compare the two.
     */
    private class SquarePagerAdapter extends PagerAdapter {


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View child = pages[position].container;
            container.addView(child, 0);
            return child;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.square_main_search_edit://editText獲得焦點
                workSearchEdit.setFocusable(true);
                break;
            case R.id.square_search_main_work_text:
            case R.id.square_search_main_theme_text:
                // Tab clicks go through the pager with smooth true, so the indicator and
                // containers update from onPageSelected.
                switchTab(((TextView) v).getId() == R.id.square_search_main_work_text ? 0 : 1, true);
                break;
            case R.id.square_main_search_cancle:
                handleCancel();
                break;
            default:
                break;
        }
    }

    /**
     * Works on the current tab's box. An empty box closes the screen; otherwise the box is
     * cleared, and the text watcher then restores the recommendations header and clears the
     * results.
     */
    private void handleCancel() {
        if (currentTab == 0) {
            if (workSearchEdit.getText().toString().equals("") || workSearchEdit.getText().toString() == null)
                finish();//直接关闭
            else {
                workSearchEdit.setText("");
            }
        } else {
            if (themeSearchEdit.getText().toString().equals("") || themeSearchEdit.getText().toString() == null)
                finish();//直接关闭
            else {
                themeSearchEdit.setText("");
            }
        }
    }

    /**
     * flag 0 writes to the works history and any other value to the themes history, both through
     * the ApiClient of the app context. Callers rebuild the matching history list afterwards.
     */
    public void saveSearchKeyword(String message, int flag) {
        AppContext ac = AppUtils.getAppContext(this);
        if (flag == 0) {//作品
            ac.getApiClient().addWorkSearchHistory(message);
        } else {
            ac.getApiClient().addThemeSearchHistory(message);
        }
    }

    /**
     * Rebuilds workHistory in place from stored history and sorts it by code, highest first. When
     * there is at least one entry, it appends a trailer with code 11 and the text meaning "clear
     * history". The trailer is added after sorting, so it is always last, which is what the
     * history click handler relies on.
     */
    public void refreshWorkHistory() {
        workHistory.clear();
        List<StatusMessage> localHotkeys = AppUtils.getAppContext(this).getApiClient().getWorkSearchHistory();
        if (localHotkeys != null) {
            workHistory.addAll(localHotkeys);
        }
        Collections.sort(workHistory, new HotkeyComparator());
        if (workHistory.size() > 0) {
            StatusMessage statusMessage = new StatusMessage();
            statusMessage.setCode(11);
            statusMessage.setMessage("清空历史");
            workHistory.add(statusMessage);
        }
        if (workHistoryAdapter != null) {
            workHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rebuild as refreshWorkHistory for themeHistory and the stored theme history.
     */
    public void refreshThemeHistory() {
        themeHistory.clear();
        List<StatusMessage> localHotkeys = AppUtils.getAppContext(this).getApiClient().getThemeSearchHistory();
        if (localHotkeys != null) {
            themeHistory.addAll(localHotkeys);
        }
        Collections.sort(themeHistory, new HotkeyComparator());
        if (themeHistory.size() > 0) {
            StatusMessage statusMessage = new StatusMessage();
            statusMessage.setCode(11);
            statusMessage.setMessage("清空历史");
            themeHistory.add(statusMessage);
        }
        if (themeHistoryAdapter != null) {
            themeHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only clears stored history; callers then call refreshWorkHistory so the list and its trailer
     * are rebuilt.
     */
    public void clearWorkHistory() {
        AppUtils.getAppContext(this).getApiClient().clearWorkSearchHistory();
    }

    public void clearThemeHistory() {
        AppUtils.getAppContext(this).getApiClient().clearThemeSearchHistory();
    }

    /**
     * Sorts StatusMessage items by code in descending order: for left code 3 and right code 5 it
     * returns 5 - 3 = 2, so the item with code 5 comes first. Any other element type fails at the
     * cast.
     */
    public class HotkeyComparator implements Comparator<Object> {
        @Override
        public int compare(Object left, Object right) {
            StatusMessage leftItem = (StatusMessage) left;
            StatusMessage rightItem = (StatusMessage) right;
            return rightItem.getCode() - leftItem.getCode();
        }
    }
}
