/*
 * Hosts the novel section: a ViewPager of four pages (EveryDayFragment, NovelRecommendFragment,
 * NovelCategoryFragment, NovelRankFragment) under a row of tab labels with a sliding indicator
 * image. Tab clicks and page swipes both go through moveIndicatorTo and recolor the labels, which
 * keeps selectedTab in step with the shown page. Each page fragment is built once by
 * FragmentFactory and kept in a field, and the adapter also records whichever recommended fragment
 * the FragmentManager hands back. The pager opens on page 1, and a pre-draw listener first places
 * the indicator once the tabs have a width.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.cartoon.CategoryFragment;
import cn.qualelor.cartoon.util2.StatusBarUtils;

import com.viewpagerindicator.TouchViewPager;
import com.wbtech.ums.UmsAgent;

/**
 * 小说界面
 */
public class NovelFragment extends LazyFragment implements View.OnTouchListener {

    /** 分类标签 */
    private String[] tabTitles = new String[] { "日更", "推荐", "分类", "排行" };
    /** 页面容器 */
    private TouchViewPager viewPager = null;
    /** viewpager页面适配器 */
    private NovelPagerAdapter pagerAdapter = null;
    /** 标题栏视图 */
    private View titlesView;
    /** 标题栏标签 */
    private TabHolder[] tabHolders = new TabHolder[4];
    /** 选中的标题栏 */
    private TextView selectedTab = null;
    /** 标题栏指示器 */
    private ImageView indicatorImage = null;
    /** 根视图绘制监听 */
    ViewTreeObserver treeObserver;
    /** 标题栏指示器就绪标志 */
    boolean indicatorReady = false;

    protected ImageButton searchButton;
    /**
     * One instance per page position, created on demand by FragmentFactory; recommendFragment may
     * also be replaced by an instance the FragmentManager restored.
     */
    EveryDayFragment everyDayFragment;
    NovelRecommendFragment recommendFragment;
    NovelCategoryFragment categoryFragment;
    NovelRankFragment rankFragment;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view, so touches on its empty areas do
        // not pass to views underneath.
        return true;
    }

    /**
     * Tells callers whether the recommended page has been created or restored yet.
     */
    public boolean hasRecommendFragment() {
        return recommendFragment != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("FragmentNovel");
        System.out.println("--------fragmentnovel create-----");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment_novel, container, false);
        v.setOnTouchListener(this);
        initViews(v);
        System.out.println("--------fragmentnovel onCreateView-----");

        return v;
    }

    /**
     * Maps a page position to its fragment, creating it only on the first request; a position
     * outside 0 to 3 yields null.
     */
    public class FragmentFactory {

        public Fragment createFragment(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (everyDayFragment == null) {
                        everyDayFragment = new EveryDayFragment();
                    }
                    fragment = everyDayFragment;
                    break;
                case 1:
                    if (recommendFragment == null) {
                        recommendFragment = new NovelRecommendFragment();
                    }
                    fragment = recommendFragment;
                    break;
                case 2:
                    if (categoryFragment == null) {
                        categoryFragment = new NovelCategoryFragment();
                    }
                    fragment = categoryFragment;
                    break;
                case 3:
                    if (rankFragment == null) {
                        rankFragment = new NovelRankFragment();
                    }
                    fragment = rankFragment;

            }
            return fragment;
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(final View v) {
        LinearLayout batContentLayout = (LinearLayout) v
                .findViewById(R.id.linlayoutbar);
        new StatusBarUtils().applyStatusBarPadding(getContext(), batContentLayout);
        viewPager = (TouchViewPager) v.findViewById(R.id.novelpagerSc);
        tabHolders[0] = new TabHolder();
        tabHolders[0].viewId = R.id.txtEveryDay;
        tabHolders[0].textView = (TextView) v.findViewById((tabHolders[0].viewId));
        tabHolders[1] = new TabHolder();
        tabHolders[1].viewId = R.id.txtRecommend;
        tabHolders[1].textView = (TextView) v.findViewById((tabHolders[1].viewId));
        tabHolders[2] = new TabHolder();
        tabHolders[2].viewId = R.id.txtCategory;
        tabHolders[2].textView = (TextView) v.findViewById(tabHolders[2].viewId);
        tabHolders[3] = new TabHolder();
        tabHolders[3].viewId = R.id.txtRank;
        tabHolders[3].textView = (TextView) v.findViewById((tabHolders[3].viewId));
        indicatorImage = (ImageView) v.findViewById(R.id.imgTransTab);
        searchButton = (ImageButton) v.findViewById(R.id.main_search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NovelSearchContentActivity.class);
                AppUtils.startActivity(getActivity(), NovelSearchContentActivity.class, intent);
            }
        });
        // Runs before every frame until the indicator is placed, then removes itself; it returns
        // true so drawing always goes ahead.
        indicatorReady = false;
        treeObserver = v.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!indicatorReady) {
                    // The first placement moves from tabHolders[1] to itself, because
                    // onActivityCreated has set selectedTab to that label before the first frame;
                    // while the labels have no width yet, the call returns false and the next
                    // frame retries.
                    indicatorReady = moveIndicatorTo(tabHolders[1].textView);
                }
                if (indicatorReady) {
                    v.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        titlesView = v.findViewById(R.id.novel_titles);
        titlesView.setFocusable(true);
        titlesView.setFocusableInTouchMode(true);
        titlesView.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pagerAdapter = new NovelPagerAdapter(getChildFragmentManager());
        // A limit of 4 with 4 pages keeps every page alive once created, so swiping never tears
        // down a page.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
        TabClickListener listener = new TabClickListener();
        for (int i = 0, len = tabHolders.length; i < len; i++) {
            tabHolders[i].textView.setOnClickListener(listener);
        }
        // selectedTab must be set before setCurrentItem and the first pre-draw, since both reach
        // moveIndicatorTo, which reads it.
        selectedTab = tabHolders[1].textView;
        viewPager.setCurrentItem(1);

        System.out.println("--------fragmentnovel onActivityCreate-----");
    }

    @Override
    public void loadData() {


    }
    class TabHolder {

        public int viewId;
        public TextView textView;
    }

    /**
     * 移动标题栏指示器到指定位置
     *
     * @param target 标签TextView
     * @return 到达标志
     */
    private boolean moveIndicatorTo(TextView target) {
        // reached and arrived are fixed results: true once the animation starts, false when layout
        // has not yet given the current label a width.
        final boolean reached = true;
        final boolean arrived = false;
        ViewGroup.LayoutParams lp = indicatorImage.getLayoutParams();
        if (selectedTab.getWidth() == 0) {
            return arrived;
        }
        int indicatorWidth = selectedTab.getWidth() / 2;
        lp.width = indicatorWidth;
        indicatorImage.setLayoutParams(lp);
        // The indicator is half a label wide and centred under it; with the current label at left
        // 200, width 120 and the target at left 320, width 120, the indicator is 60 wide and
        // slides from 230 to 350.
        int fromX = selectedTab.getLeft() + selectedTab.getWidth() / 2 - indicatorWidth / 2;
        int toX = target.getLeft() + target.getWidth() / 2 - indicatorWidth / 2;
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(100);
        // setFillAfter keeps the image drawn at toX after the 100 ms animation, while its layout
        // position stays put, so each move computes both ends from the labels.
        animation.setFillAfter(reached);
        indicatorImage.startAnimation(animation);
        // Updating selectedTab last makes the next call start from this label.
        selectedTab = target;
        return reached;
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 分类页面适配器
     *
     */
    private class NovelPagerAdapter extends FragmentPagerAdapter {

        /**
         * Each adapter gets its own factory, but the factory reads and fills the outer fragment
         * fields, so instances are shared.
         */
        FragmentFactory fragmentFactory = new FragmentFactory();
        Fragment currentFragment;

        public NovelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for positions the FragmentManager holds no
            // fragment for, which is why instantiateItem below also captures restored instances.
            return fragmentFactory.createFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Records the recommended fragment whether it was just built or reattached by the
            // FragmentManager.
            if (item instanceof NovelRecommendFragment) {
                recommendFragment = (NovelRecommendFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo maps any position onto the four titles; for 0 to 3 it is the position
            // itself.
            return tabTitles[position % tabTitles.length];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // Tracks the page the pager reports as primary, read by onPageScrolled.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

    }

    /**
     * 分类标题点击监听
     */
    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Matches the clicked view's id against each holder: the match moves the indicator,
            // switches the page and gets the selected color, the rest get the other color. If the
            // page changes, onPageSelected moves the indicator again, from this label to itself.
            for (int i = 0, len = tabHolders.length; i < len; i++) {
                if (tabHolders[i].viewId == v.getId()) {
                    moveIndicatorTo(tabHolders[i].textView);
                    viewPager.setCurrentItem(i);
                    tabHolders[i].textView.setTextColor(NovelFragment.this.getResources().getColor(R.color.update_txt_color));
                } else {
                    tabHolders[i].textView.setTextColor(NovelFragment.this.getResources().getColor(R.color.image_chapter_eclipe_color));
                }
            }
        }

    }

    /**
     * 分类页面变更监听
     */
    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // During any scroll, a CategoryFragment on the primary page has its selection cleared.
            Fragment currentFragment = pagerAdapter.getCurrentFragment();
            if (currentFragment instanceof CategoryFragment) {
                CategoryFragment categoryFragment = (CategoryFragment) currentFragment;
                categoryFragment.clearSelection();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the indicator and label colors in step with swipes; all labels are reset
            // first, then the new page's label is colored.
            moveIndicatorTo(tabHolders[position].textView);
            for(int i = 0; i < tabHolders.length;i++){
                tabHolders[i].textView.setTextColor(NovelFragment.this.getResources().getColor(R.color.image_chapter_eclipe_color));
            }
            tabHolders[position].textView.setTextColor(NovelFragment.this.getResources().getColor(R.color.update_txt_color));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    @Override
    public View createContentView() {
        return null;
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing this fragment reports a pause, or a resume under pageName, to
        // UmsAgent.
        if (hidden) {
            UmsAgent.onPause(getActivity());
        } else {
            UmsAgent.onFragmentResume(getActivity() , pageName);
        }

    }
}
