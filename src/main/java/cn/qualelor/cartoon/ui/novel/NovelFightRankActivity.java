/*
 * Shows a ranking with three tabs, each a ViewPager page holding its own pull-to-refresh list. Tab
 * clicks and swipes both go through switchPage, and the image under the tabs is animated to the
 * chosen tab. currentTab stays -1 until the window first gains focus, when selectTab(0) places the
 * indicator and loads the first page. Each load is a NovelRankRequest whose type is the tab index,
 * except the third tab, which uses 6. The response's "list" fills that page's items, and its "end"
 * is kept as the start offset for the next pull-up.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelRankAdapter2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.NovelRankRequest;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class NovelFightRankActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Sets the tab array size and the pager's page count; the pages array is sized with a literal
     * 3 and must stay in step with it.
     */
    private static final int TAB_COUNT = 3;



    private TextView titleText;

    private TouchViewPager pager;
    private TextView[] tabs = new TextView[TAB_COUNT];
    /**
     * Ranking id from the intent, passed to every request and every page adapter.
     */
    private int rankId;
    private TextView weekTab;
    private TextView monthTab;
    private TextView allTab;

    private ImageView indicator;
    private RankPagerAdapter pagerAdapter;
    // 当前tab
    private int currentTab = -1;
    /**
     * One RankPage per tab, indexed the same way as tabs.
     */
    private RankPage[] pages = new RankPage[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_rank_detail);
        this.setPageName("NovelRankDetailActivity");
        initViews();
    }

    private void initViews() {
        // Bundle.getInt yields 0 when the "id" key is absent.
        rankId = getIntent().getExtras().getInt("id");
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackClickListener(this));
        titleText = (TextView) findViewById(R.id.title_txt);

        titleText.setText("战力榜");
        pager = (TouchViewPager) findViewById(R.id.pager_novel_rank);
        this.weekTab = (TextView) findViewById(R.id.novel_rank_detail_week);
        this.tabs[0] = this.weekTab;
        this.weekTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With anim true, switchPage only moves the pager; the pager's onPageSelected
                // callback then moves the indicator and loads the page if needed.
                NovelFightRankActivity.this.switchPage(0, true);
            }
        });
        this.monthTab = (TextView) findViewById(R.id.novel_rank_detail_month);
        this.tabs[1] = this.monthTab;
        this.monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NovelFightRankActivity.this.switchPage(1, true);
            }
        });
        this.allTab = (TextView) findViewById(R.id.novel_rank_detail_all);
        this.tabs[2] = this.allTab;
        this.allTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NovelFightRankActivity.this.switchPage(2, true);
            }
        });
        this.indicator = (ImageView) findViewById(R.id.img_trans_tab_novel_rank);

        // Pages must exist before the adapter is set, because instantiateItem reads
        // pages[position].rootView.
        for (int i = 0; i < TAB_COUNT; i++) {
            this.pages[i] = new RankPage();
            this.initPage(this.pages[i], i);
        }
        this.pagerAdapter = new RankPagerAdapter();
        this.pager.setAdapter(this.pagerAdapter);

        this.registerPageListener();
    }

    private void registerPageListener() {
        this.pager.setOnPageChangeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Indicator placement needs the tabs' laid-out positions, which are available once the
        // window has focus. currentTab is never reset to -1, so this runs selectTab only once.
        if (hasFocus) {
            if (this.currentTab == -1) {
                selectTab(0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Page changes before the first selectTab are ignored, because there is no indicator
        // position to animate from yet.
        if (this.currentTab != -1) {
            this.switchPage(index, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    protected void selectTab(int index) {
        TextView tab = this.tabs[index];
        // Centers the indicator under the tab. For example, a tab at left 200 with width 100 and
        // an indicator 40 wide gives toX = 200 + 50 - 20 = 230.
        int toX = tab.getLeft() + tab.getWidth() / 2 - this.indicator.getWidth() / 2;
        int fromX = this.indicator.getLeft();
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        this.indicator.startAnimation(animation);
        this.currentTab = index;
        // On first focus the pager is already at page 0 and onPageSelected would not fire, so the
        // data is requested here directly. For any other index, switchPage sets the pager and
        // onPageSelected does the rest.
        if (pager.getCurrentItem() != index) {
            switchPage(index, true);
        } else {
            // the "all" tab is requested as type 6
            if (index == 2) {
                loadRankData(0,6,true);
            }else {

                loadRankData(0,index,true);
            }
        }
    }

    /**
     * Called with anim true from tab clicks and with false from onPageSelected. The false path
     * moves the indicator and loads only an empty page, so returning to a tab keeps its list
     * without reloading.
     */
    private void switchPage(int index, boolean anim) {
        if (anim) {
            this.pager.setCurrentItem(index);
        } else {
            this.moveIndicator(index);
            RankPage page = this.pages[index];
            if (page.items.isEmpty()) {
                if (index == 2) {
                    loadRankData(0,6,true);
                }else {

                    loadRankData(0,index,true);
                }
            }
        }
    }

    private void initPage(final RankPage page, final int pageIdx) {
        page.rootView = AppUtils.getInflater(this).inflate(R.layout.place_layout, null);
        page.placeholder = page.rootView.findViewById(R.id.place_layout_id);
        page.listView = new PullToRefreshListView(this);
        page.listView.setLastUpdateTime();
        ((LinearLayout) page.placeholder).addView(page.listView);

        page.listView.setScrollLoadEnabled(true);

        ListView lv = (ListView) page.listView.getRefreshableView();
        page.listAdapter = new NovelRankAdapter2(this, page.items, rankId);
        lv.setAdapter(page.listAdapter);
        // Pull-down reloads from offset 0 and replaces the items; pull-up requests from the page's
        // endPage and appends.
        page.listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                int type;
                if(pageIdx==2){
                    type=6;
                }else {
                    type=pageIdx;
                }
                loadRankData(0, type, true);
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                int type;
                if(pageIdx==2){
                    type=6;
                }else {
                    type=pageIdx;
                }
                loadRankData(page.endPage, type, false);
            }
        });
    }

    private void moveIndicator(int toIndex) {
        TextView toTab = this.tabs[toIndex];
        // While currentTab is -1 nothing moves and currentTab is not updated. Once it is set, for
        // example going from tab 0 to tab 1 animates between the two tab centers, computed as in
        // selectTab.
        if (this.currentTab != -1) {
            TextView fromTab = this.tabs[this.currentTab];
            int fromX = fromTab.getLeft() + fromTab.getWidth() / 2 - this.indicator.getWidth() / 2;
            int toX = toTab.getLeft() + toTab.getWidth() / 2 - this.indicator.getWidth() / 2;
            TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
            animation.setDuration(100);
            animation.setFillAfter(true);
            this.indicator.startAnimation(animation);
            this.currentTab = toIndex;
        }
    }

    /**
     * start is the offset sent to the server, type picks the ranking (0, 1 or 6), and refresh
     * clears the page before adding results. Nothing is requested when there is no app context.
     */
    private void loadRankData(final int start, final int type, final boolean refresh) {
        AppContext appContext = AppUtils.getAppContext(this);
        if (appContext!=null){
            int id = appContext.getUserId();
            System.out.println("用户登录id-----"+id);
            NovelRankRequest request = new NovelRankRequest(this, id, rankId, type, start);
            request.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                    // Maps the request type back to its page: 6 goes to pages[2], 0 and 1 to the
                    // same index.
                    RankPage page = type == 6 ? pages[2] : pages[type];
                    Map map = (Map) result;
                    ArrayList dataList = (ArrayList) map.get("list");
                    int endPos = (Integer) map.get("end");
                    boolean dataChanged = false;

                    // A refresh clears the page even when the new list is empty, so the adapter is
                    // still notified and the page shows empty.
                    if (refresh) {
                        page.items.clear();
                        dataChanged = true;
                    }
                    if (dataList != null && dataList.size() > 0) {
                        page.items.addAll(dataList);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        page.listAdapter.notifyDataSetChanged();
                    }
                    // An end of 0 leaves endPage at its previous value.
                    if (endPos != 0) {
                        page.endPage = endPos;
                    }

                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {

                }

                @Override
                public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                }

                @Override
                public void onFinished() {
                    RankPage page = type == 6 ? pages[2] : pages[type];
                    // Ends whichever pull gesture started this request, whether data, a server
                    // error or a failure came back.
                    if (refresh) {
                        page.listView.onPullDownRefreshComplete();
                    } else {
                        page.listView.onPullUpRefreshComplete();
                    }
                }
            });
            request.start();

        }

    }

    /**
     * Each page keeps one rootView for its whole life. destroyItem only detaches it from the pager
     * and instantiateItem re-attaches it at index 0, so a page's loaded items survive being swiped
     * away.
     */
    private class RankPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            RankPage page = NovelFightRankActivity.this.pages[position];
            collection.addView(page.rootView, 0);
            return page.rootView;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so the view and the key object are the
            // same.
            return view.equals(object);
        }

    }

    /**
     * Per-tab state. items is the list given to listAdapter in initPage; it is changed in place
     * and then notifyDataSetChanged is called.
     */
    private class RankPage {
        public View rootView;
        public PullToRefreshListView listView;
        public NovelRankAdapter2 listAdapter;
        public View placeholder;
        /**
         * Offset for the next pull-up, taken from the response's "end". It stays 0 until a
         * response returns a non-zero end.
         */
        public int endPage;

        private ArrayList<NovelDetailInfo> items = new ArrayList<NovelDetailInfo>();
    }

}
