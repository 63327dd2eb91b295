/*
 * Shows one ranking's books in a pull-to-refresh list that pages in more results. onCreate wires
 * the back button and a SearchBar, reads the rank type from the intent, builds the list view and
 * RankBookAdapter over rankList, installs the item click and refresh listeners, then loads page 0.
 * loadRank runs a RankLoader whose callbacks first close the pull-down or pull-up indicator picked
 * by emptyList; a successful result also stores nextPage and clears or extends rankList before
 * redrawing. rankList, nextPage and rankListView are the state shared between onCreate, the
 * listeners and those callbacks.
 */
package cn.qualelor.cartoon.ui.rank;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankBookAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.RankLoader;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SearchBar;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多排行页面
 */
public class RankListMoreActivity extends BaseActivity
{
    public static final String RANK_TYPE_KEY = "rank_type";//排行类型key
    public static final int RANK_HIT = 0x00;//点击排行榜
    public static final int RANK_COMMEND = 0x01;//推荐排行
    public static final int RANK_COLLECT = 0x02;//收藏排行榜
    /**
     * RANK_TYPE_MAX equals RANK_TYPE_COUNT, 3, which is one past the highest type, RANK_COLLECT
     * (2).
     */
    public static final int RANK_TYPE_COUNT = 0x03;        
    public static final int RANK_TYPE_MAX = RANK_TYPE_COUNT;//总的排行类型数
    
    private RankBookAdapter rankAdapter;//适配器
    
    /**
     * loadRank only clears and adds to this list and never replaces it, and item clicks read it by
     * list position.
     */
    private List<CartoonBookDetailInfo> rankList = new ArrayList<CartoonBookDetailInfo>();//所有排行列表
    
    protected int rankType;//当前显示的排行榜类型    
    protected View mainSearchButton;
    protected View popSearch;
    protected ClearAutoCompleteTextView searchEdit;//搜索框输入框
    protected View popSearchButton;//搜索
    protected View backLayout;
    protected SearchBar searchHelper;    
    protected PullToRefreshListView rankListView;//可刷新listview
    protected View placeLayout;//放置可刷新listview的容器控件
    /**
     * Starts at 0 and is overwritten from each non-null load result, so a failed load leaves it
     * unchanged.
     */
    protected int nextPage;//下一页的page    
    
    /**
     * 初始化搜索，返回事件，控件
     */    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setPageName("RankListMoreActivity");
        setContentView(R.layout.rank_list_more);
        this.backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(AppUtils.getBackListener(this));
        
        mainSearchButton = findViewById(R.id.main_search_btn);
        popSearch = findViewById(R.id.pop_search);
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        popSearchButton = findViewById(R.id.pop_search_btn);
        View popBackButton = findViewById(R.id.back_btn);  
        
        // Of the SearchBar callbacks only onKeywordSubmitted acts, passing the keyword and whether
        // the button was clicked to SearchBar.startSearch. The others are empty, so no search
        // result reaches rankList.
        searchHelper = new SearchBar(this, mainSearchButton, popSearch, searchEdit,
                popSearchButton, popBackButton, 1, SearchBar.MODE_DEFAULT, 0, new SearchBar.SearchBarCallback()
                {
                    @Override
                    public void onKeywordSubmitted(String keyword, boolean btnClicked)
                    {
                        SearchBar.startSearch(searchHelper, keyword, true, false, btnClicked);
                    }
                    
                    @Override
                    public void onSearchSubmitted(View searchEdit, String keyword)
                    {
                        
                    }
                    
                    @Override
                    public void onPopupToggled(View popSearch)
                    {
                        
                    }
                    
                    @Override
                    public void onNoResults()
                    {
                        
                    }
                    
                    @Override
                    public void onResultsLoaded(List<CartoonBookDetailInfo> bookList)
                    {
                        
                    }
                    
                    @Override
                    public void onLoadFailed()
                    {
                        
                    }
                });  
        
        //获取传过来的排行类型，默认点击排行榜
        rankType = getIntent().getIntExtra(RANK_TYPE_KEY, RANK_HIT);
        
        TextView titleText = (TextView) findViewById(R.id.title_txt);
        // getRankTitle returns null for a type outside 0 to 2, so an unknown rank type gives no
        // title string.
        titleText.setText(getRankTitle(rankType));
        this.placeLayout = findViewById(R.id.place_layout_id);
        // The refreshable list is built in code and added to placeLayout, which must be a
        // LinearLayout for the cast below to succeed.
        this.rankListView = new PullToRefreshListView(this);
        this.rankListView.setLastUpdateTime();
        ((LinearLayout) this.placeLayout).addView(this.rankListView);
        this.rankListView.setScrollLoadEnabled(true);
        // The adapter is handed rankList, the list that loadRank later clears and appends to
        // before calling notifyDataSetChanged.
        this.rankAdapter = new RankBookAdapter(this, rankList, rankType);
        
        // The adapter and styling go on the inner ListView returned by getRefreshableView, not on
        // the PullToRefreshListView wrapper.
        ListView lv = this.rankListView.getRefreshableView();
        lv.setAdapter(this.rankAdapter);
        lv.setCacheColorHint(getResources().getColor(R.color.full_transparent));
        lv.setDivider(getResources().getDrawable(R.drawable.icon_line_a));
        lv.setDividerHeight((int) getResources().getDimension(R.dimen.space_2)); 
        lv.setSelector(R.drawable.sel_background); 
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position is used directly as an index into rankList.
            CartoonBookDetailInfo info = rankList.get(position);
            // view_type 0 opens openBookDetail; any other value opens openTiaomanDetail.
            if(info.getView_type()==0){
              CartoonHelper.openBookDetail(RankListMoreActivity.this, info.getId(),info);
            }else{
              CartoonHelper.openTiaomanDetail(RankListMoreActivity.this, info.getId(),info);
            }            
          }
        });

        // onPullDownToRefresh reloads from page 0 and replaces the list. onPullUpToRefresh requests the stored nextPage and
        // appends to it.
        this.rankListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadRank(rankType, 0, true);
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadRank(rankType, nextPage, false);
            }
        });
        
        // The first load starts at page 0 with clearing on, the same as onPullDownToRefresh in the refresh
        // listener.
        loadRank(rankType, 0, true);
    }
    /*
     * 通过排行的类型来获取排行榜的标题
    */
    protected String getRankTitle(int rankType)
    {
        Resources res = getResources();
        // 0 marks no match, since generated resource ids are never 0. For example, type 2 yields
        // the collect_rank string and type 5 yields null.
        int titleResId = 0;
        
        switch (rankType)
        {
            case RANK_HIT:
                titleResId = R.string.hit_rank;
                break;
            
            case RANK_COMMEND:
                titleResId = R.string.commend_rank;
                break;
            
            case RANK_COLLECT:
                titleResId = R.string.collect_rank;
                break;
            
            default:
                break;
        }
        
        return titleResId == 0 ? null : res.getString(titleResId);
    }
    
    /**
     * 根据排行类别加载排行列表
     * @param rankType 排行类别
     * @param start    起始页
     * @param emptyList 是否清空原列表
     * */
    protected void loadRank(int rankType, int start, boolean emptyList)
    {
        // rankType, start and emptyList are handed to the loader and come back in the callbacks,
        // so each response picks its indicator from the emptyList it reports.
        RankLoader loader = new RankLoader(this, rankType, start, emptyList, new RankLoader.RankLoadCallback()
        {
            @Override
            public void onLoaded(List<CartoonBookDetailInfo> bookList, int rankType, int start, int nextPage, boolean emptyList)
            {
                // The indicator is closed before the null check, so it ends even when bookList is
                // null.
                if (emptyList)
                {
                    RankListMoreActivity.this.rankListView.onPullDownRefreshComplete();
                }
                else
                {
                    RankListMoreActivity.this.rankListView.onPullUpRefreshComplete();
                }
                
                // A null bookList changes nothing else: the list, the adapter and nextPage stay as
                // they were.
                if (bookList != null)
                {
                    boolean updated = false;
                    
                    // nextPage comes from the response. For example, if page 0 returns nextPage 1,
                    // the next onPullUpToRefresh requests page 1.
                    RankListMoreActivity.this.nextPage = nextPage;
                    
                    // Example: a pull-down where page 0 returns 10 books clears the list, adds the
                    // 10 and redraws. A pull-up that returns an empty list leaves updated false,
                    // so nothing is redrawn, though nextPage is still stored.
                    if (emptyList)
                    {
                    	RankListMoreActivity.this.rankList.clear();
                        updated = true;
                    }
                    
                    if (!bookList.isEmpty())
                    {
                    	RankListMoreActivity.this.rankList.addAll(bookList);
                        updated = true;
                    }
                    
                    if (updated)
                    {
                    	RankListMoreActivity.this.rankAdapter.notifyDataSetChanged();
                    }
                }
            }
            
            @Override
            public void onError(Message msg, int rankType, boolean emptyList)
            {
                // Errors only stop the indicator. The current list and nextPage are kept, so the
                // next onPullUpToRefresh retries the same page.
                if (emptyList)
                {
                    RankListMoreActivity.this.rankListView.onPullDownRefreshComplete();
                }
                else
                {
                    RankListMoreActivity.this.rankListView.onPullUpRefreshComplete();
                }
            }
            
            // onFailed acts like onError: it only closes the matching indicator and keeps the list
            // and nextPage.
            @Override
            public void onFailed(Message msg, int rankType, boolean emptyList)
            {
                if (emptyList)
                {
                    RankListMoreActivity.this.rankListView.onPullDownRefreshComplete();
                }
                else
                {
                    RankListMoreActivity.this.rankListView.onPullUpRefreshComplete();
                }
            }
        });
        
        // Nothing is requested until start is called on the loader.
        loader.start();
    }
}
