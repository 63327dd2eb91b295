/*
 * Builds a home screen with four tabs over a swipeable pager, where tab index i always matches
 * pager page i. A tab click sets the pager's page, and the pager's page-selected callback
 * recolours the tabs, slides the indicator under the chosen tab and logs analytics events. The
 * adapter gets each page from a factory that caches one fragment per position in this fragment's
 * fields. `currentTabView` records where the indicator sits; it is set to the middle-left tab in
 * onActivityCreated before the first pre-draw pass moves the indicator there.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.tiaoman.StripFragment;
import cn.qualelor.cartoon.ui.cartoon.CategoryFragment;
import cn.qualelor.cartoon.ui.cartoon.RecommendFragment;
import cn.qualelor.cartoon.ui.rank.RankLabelFragment;
import cn.qualelor.cartoon.ui.search.SearchContentActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TouchViewPager;

import java.util.HashMap;

public class FragmentHomePage extends BaseFragment {

    /**
     * Created once by FragmentFactory and reused for position 0; the fields below hold positions
     * 3, 1 and 2 the same way.
     */
    StripFragment comicFragment;
    ViewTreeObserver preDrawObserver;
    RankLabelFragment rankFragment;
    RecommendFragment recommendFragment;
    CategoryFragment categoryFragment;
    AppContext appContext;


    /**
     * True once the factory has created the recommend page or the adapter has handed back an
     * instance the fragment manager restored.
     */
    public boolean hasRecommendFragment() {
        return recommendFragment != null;
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("FragmentHomePage");
        // The application object is kept here because the daily-visit check reads and writes
        // record times through its API client.
        appContext = (AppContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmenthomepage, container, false);

        initViews(v);

        return v;
    }

    private void initViews(View v)
    {
        // Each tabHolders index below must equal the pager position of its page, because the click
        // and page listeners use the same index for both.
        viewPager = (TouchViewPager)v.findViewById(R.id.pagerSc);

        tabHolders[0] = new TabHolder();
        tabHolders[0].tabId = R.id.txtEveryDay;
        tabHolders[0].tabView = (TextView)v.findViewById(tabHolders[0].tabId);

        tabHolders[1] = new TabHolder();
        tabHolders[1].tabId = R.id.txtRecommend;
        tabHolders[1].tabView = (TextView)v.findViewById(tabHolders[1].tabId);

        tabHolders[2] = new TabHolder();
        tabHolders[2].tabId = R.id.txtCategory;
        tabHolders[2].tabView = (TextView)v.findViewById(tabHolders[2].tabId);


        tabHolders[3] = new TabHolder();
        tabHolders[3].tabId = R.id.txtRank;
        tabHolders[3].tabView = (TextView)v.findViewById(tabHolders[3].tabId);

        indicatorImage = (ImageView)v.findViewById(R.id.imgTransTab);

        searchButton = (ImageButton)v.findViewById(R.id.main_search_btn);
        // Logs the button press as an analytics event and then opens the search screen through
        // AppUtils.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_search_button");

                Intent intent = new Intent(getActivity(), SearchContentActivity.class);
                AppUtils.startActivity(getActivity(), SearchContentActivity.class, intent);
            }
        });

        preDrawObserver = v.getViewTreeObserver();
        // Tab widths and positions are zero until layout, so the first placement waits for a
        // pre-draw pass. The listener removes itself after it; returning true lets the frame draw.
        preDrawObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // currentTabView is already this same tab, so fromX equals toX and the indicator
                // is only sized and placed, not slid.
                moveIndicator(tabHolders[1].tabView);
                indicatorImage.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        // A limit of 4 with only four pages keeps every page alive while the user swipes between
        // them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());

        TabClickListener tabClickListener = new TabClickListener();
        int len = tabHolders.length;
        for (int i = 0; i < len; i++) {
            tabHolders[i].tabView.setOnClickListener(tabClickListener);
        }

        // Must be set before any moveIndicator call, which reads its width and position; page 1 is
        // the page first shown.
        currentTabView = tabHolders[1].tabView;
        // Page 1 is the recommend page, so the pager opens there.
        viewPager.setCurrentItem(1);
    }


    /**
     * getItem runs only when the fragment manager holds no fragment for a position; otherwise
     * instantiateItem returns the existing one.
     */
    private class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        Fragment currentFragment;

        FragmentFactory fragmentFactory = new FragmentFactory();

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentFactory.createFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the fragment is recreated, restored pages come back through this path without
            // getItem, so the recommend reference is refreshed here.
            Object item = super.instantiateItem(container, position);
            if (item instanceof RecommendFragment) {
                recommendFragment = (RecommendFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Drives the page count, so it must stay the same length as tabHolders and cover
            // positions 0 to 3 of the factory.
            return tabTitles.length;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Records the visible page so the scroll listener can reach it.
            currentFragment = (Fragment) object;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }



    public class FragmentFactory {

        /**
         * Returns the cached fragment for the position, creating it on first use; a position
         * outside 0 to 3 yields null.
         */
        public Fragment createFragment(int position) {

            Fragment newFragment = null;

            switch (position) {

                case 0:
                    if (comicFragment == null)
                        comicFragment = new StripFragment();

                    newFragment = comicFragment;
                    break;

                case 1:

                    if (recommendFragment == null)
                        recommendFragment = new RecommendFragment();

                    newFragment = recommendFragment;

                    break;

                case 2:
                    if (categoryFragment == null)
                        categoryFragment = new CategoryFragment();

                    newFragment = categoryFragment;
                    break;

                case 3:
                    if (rankFragment == null)
                        rankFragment = new RankLabelFragment();

                    newFragment = rankFragment;
                    break;
            }


            return newFragment;
        }
    }

    protected ImageButton searchButton;
    private String[] tabTitles = {"条漫", "推荐", "分类", "排行"};
    private TouchViewPager viewPager = null;
    private HomePagerAdapter pagerAdapter = null;


    private TabHolder[] tabHolders = new TabHolder[4];

    private TextView currentTabView = null;


    private ImageView indicatorImage = null;


    public void loadData() {

    }

    public View getTitleView() {
        return null;
    }

    /**
     * Walks all tabs so that only the clicked one gets the highlight colour; setCurrentItem then
     * fires onPageSelected when the page changes, which repeats the colouring and indicator move
     * for the same tab.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int len = tabHolders.length;


            for (int i = 0; i < len; i++) {


                if (tabHolders[i].tabId == v.getId()) {

                    moveIndicator(tabHolders[i].tabView);
                    tabHolders[i].tabView.setTextColor(getResources().getColor(R.color.update_txt_color));
                    viewPager.setCurrentItem(i);

                } else {
                    tabHolders[i].tabView.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
                }
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Runs on every scroll frame; while the category page is current its selection is cleared.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Fragment f = pagerAdapter.getCurrentFragment();

            if (f instanceof CategoryFragment) {


                CategoryFragment cf = (CategoryFragment) f;

                cf.clearSelection();
            }
        }

        @Override
        public void onPageSelected(int position) {

            HashMap<String, String> evtParams = new HashMap<String, String>();
            // The tab title is appended to the event value, so each tab reports under its own
            // label.
            evtParams.put("首页_漫画_tab", "首页_漫画_tab_" + tabTitles[position]);

            MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_tab_pv", evtParams);

            // Record tags run 1 to 4, one above the page position; e.g. page 2 stores under tag 3.
            int tag = position+1;
            Long currentTimeMills = System.currentTimeMillis();
            // The page-view event fires on every selection, the unique-visit event only for the
            // first selection of that tab on a day; the time is saved first, so later selections
            // that day return false.
            if( isFirstVisitToday(tag, currentTimeMills, 105) ){
                appContext.getApiClient().saveRecordTime(tag, currentTimeMills, 105, "default");
                MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_tab_uv", evtParams);
            }

            moveIndicator(tabHolders[position].tabView);

            for (int i = 0; i < tabHolders.length; i++) {
                tabHolders[i].tabView.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
            }

            tabHolders[position].tabView.setTextColor(getResources().getColor(R.color.update_txt_color));
        }
    }

    private boolean isFirstVisitToday(int tag, Long currentTimeMills, int tabBar){

        Long lastUvAlertTime = appContext.getApiClient().getRecordTime(tag, tabBar, "default");

        // A stored time of 0 means the tab has no recorded visit; a time from any other day also
        // counts as a first visit.
        if( lastUvAlertTime==0 || !StringUtils.isSameDay(lastUvAlertTime.longValue(), currentTimeMills.longValue())){
            return true;
        }

        return false;
    }

    /**
     * Pairs a tab's view id with its view so a click can be matched to its index.
     */
    class TabHolder {
        public int tabId;
        public TextView tabView;
    }

    /**
     * Sizes the indicator to half the current tab's width and slides it from under the current
     * tab's centre to under the new tab's centre.
     */
    private void moveIndicator(TextView newTabView) {
        android.view.ViewGroup.LayoutParams lp = indicatorImage.getLayoutParams();

        int w = this.currentTabView.getWidth()/2;
        lp.width = w;
        indicatorImage.setLayoutParams(lp);

        // Example: current tab at left 0 and width 200 gives w 100 and fromX 0 + 100 - 50 = 50; a
        // new tab at left 200, width 200 gives toX 250.
        int fromX = this.currentTabView.getLeft()+this.currentTabView.getWidth()/2 - w/2;
        int toX = newTabView.getLeft()+newTabView.getWidth()/2 - w/2;

        TranslateAnimation ta = new TranslateAnimation(fromX, toX, 0, 0);
        ta.setDuration(100);
        // Without fill-after the indicator would jump back to its layout position when the 100 ms
        // animation ends.
        ta.setFillAfter(true);

        indicatorImage.startAnimation(ta);
        // The next move starts from here, so this must be updated after each animation.
        this.currentTabView = newTabView;
    }

    /**
     * 选择推荐标签
     */
    public void selectRecommendTab(){
        // Goes through TabClickListener, so colours, indicator and page all change together.
        tabHolders[1].tabView.performClick();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
