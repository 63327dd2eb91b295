/*
 * Shows category search results on three tabs (popularity, updated, finished), each tab a fragment
 * built from the label and category in the launching intent. Tab clicks bound through ButterKnife
 * and page swipes both lead to selectTab, which marks the chosen tab, pages the ViewPager and
 * slides an indicator image under the tab. The indicator is sized and placed on the first
 * pre-draw, since tab widths are 0 until layout. After that, moveIndicator animates it from the
 * tab stored in selectedTab to the new tab and then records the new tab.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类搜索结果展示页
 */

public class NovelCategorySearchActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    // 标签栏布局
    @Bind(R.id.rl_tabLayout)
    RelativeLayout rl_tabLayout;
    // 返回
    @Bind(R.id.back_layout)
    RelativeLayout back_layout;
    // 标题
    @Bind(R.id.title_txt)
    TextView title_txt;
    // 适配器
    private TabPagerAdapter pagerAdapter;
    // 页面
    @Bind(R.id.vp_category)
    ViewPager vp_category;
    // 切换动画
    @Bind(R.id.square_imgTransTab)
    ImageView imgTransTab;
    // 人气
    @Bind(R.id.square_all)
    TextView tv_renqi;
    // 最新
    @Bind(R.id.square_new)
    TextView tv_new;
    // 完结
    @Bind(R.id.square_hot)
    TextView tv_finish;
    /**
     * 标题集合
     */
    String[] tabTitles = {"人气", "更新", "完结"};
    /**
     * Fragment容器
     */
    List<Fragment> fragments = new ArrayList<Fragment>();

    // 搜索字符串
    private String searchText;
    // 过滤条件
    private int label,category;
    // 屏幕宽度
    private int screenWidth;
    // 指示器是否已初始化
    private boolean tabsInitialized = false;
    // 监听
    private ViewTreeObserver treeObserver;
    // 当前选中的tab
    private TextView selectedTab;
    // 动画宽度
    private int indicatorWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("CategorySearchActivity");
        setContentView(R.layout.activity_category_search_result);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // All three values come from the launching intent; missing ints default to 0, and a
        // missing text leaves searchText null, which setText shows as empty.
        searchText = intent.getStringExtra("text");
        label = intent.getIntExtra("label",0);
        category = intent.getIntExtra("category",0);
        // 默认人气
        selectedTab = tv_renqi;

        // selectedTab has to be set before any selection, since moveIndicator uses it as the
        // starting point.
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        title_txt.setText(searchText);
        measureScreen();

        // 设置监听
        vp_category.addOnPageChangeListener(this);
        // 初始化适配器
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
        // The three titles also fix the page count at three.
        vp_category.setAdapter(pagerAdapter);

        //屏幕上点击“返回”
        back_layout.setOnClickListener(AppUtils.createBackClickListener(this));
    }

    /**
     * 屏幕视图测量
     */
    private void measureScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        treeObserver = rl_tabLayout.getViewTreeObserver();

        //渲染完成监听回调
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // onPreDraw runs before every frame, so the flag limits the placement to the first
                // one; returning true lets each draw proceed, and the listener stays registered.
                if (!tabsInitialized) {
                    animateIndicator();
                    tabsInitialized = true;
                }
                return true;
            }
        });
    }

    /**
     * 移动导航栏动画
     */
    public void animateIndicator() {
        //初始化时为indicatorWidth赋值，并改变动画栏的长度   为第一个tab的四分之一
        if (0 == indicatorWidth) {
            // For example, a first tab 360 px wide gives an indicator 90 px wide; this width is
            // taken from the first tab and used under every tab.
            ViewGroup.LayoutParams params = imgTransTab.getLayoutParams();
            indicatorWidth = tv_renqi.getWidth() / 4;
            params.width = indicatorWidth;
            imgTransTab.setLayoutParams(params);
        }
        // 动画位移
        int trans = tv_renqi.getLeft() + tv_renqi.getWidth() / 2 - indicatorWidth / 2;

        // 动画设置
        TranslateAnimation anim = new TranslateAnimation(0, trans, 0, 0);
        // trans centres the bar under the first tab: with left 0, width 360 and bar 90 it is 180 -
        // 45 = 135 px. fillAfter keeps the bar there once the 50 ms run ends.
        anim.setDuration(50);
        anim.setFillAfter(true);
        imgTransTab.startAnimation(anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    /**
     * The indicator does not follow a swipe as it happens; it moves only when onPageSelected
     * reports the new page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 切页回调
     */
    @Override
    public void onPageSelected(int position) {
        // Also reached after a tab click, because selectTab's setCurrentItem changes the page; the
        // second moveIndicator call then animates from the new tab to itself.
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 点击“人气”
     */
    @OnClick(R.id.square_all)
    public void selectRenqi() {
        selectTab(0);
    }

    /**
     * 点击“最新”
     */
    @OnClick(R.id.square_new)
    public void selectNew() {
        selectTab(1);
    }

    /**
     * 点击“完结”
     */
    @OnClick(R.id.square_hot)
    public void selectFinish() {
        selectTab(2);
    }

    /**
     * 选择
     */
    private void selectTab(int position) {
        // Any position other than 0 or 1 is treated as the third tab.
        if (position == 0) {
            moveIndicator(tv_renqi);
            tv_renqi.setSelected(true);
            tv_new.setSelected(false);
            tv_finish.setSelected(false);
            vp_category.setCurrentItem(position);
        } else if (position == 1) {
            moveIndicator(tv_new);
            tv_new.setSelected(true);
            tv_finish.setSelected(false);
            tv_renqi.setSelected(false);
            vp_category.setCurrentItem(position);
        } else {
            moveIndicator(tv_finish);
            tv_finish.setSelected(true);
            tv_new.setSelected(false);
            tv_renqi.setSelected(false);
            vp_category.setCurrentItem(position);
        }
    }

    /**
     * 移动指示器
     */
    private boolean moveIndicator(TextView textView) {
        // Both ends use the same formula: tab left + half the tab width - half the bar width. E.g.
        // left 360, width 360, bar 90 gives 495. The start uses the previously selected tab.
        int deltaX = selectedTab.getLeft() + selectedTab.getWidth() / 2 - indicatorWidth / 2;
        int curX = textView.getLeft() + textView.getWidth() / 2 - indicatorWidth / 2;
        // Both ends are offsets from the bar's layout position, so each run starts where the last
        // animation left the bar.
        TranslateAnimation animation = new TranslateAnimation(deltaX, curX, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        imgTransTab.startAnimation(animation);
        // Recorded only after the animation starts, so the next call animates from this tab;
        // selectTab does not read the returned value.
        selectedTab = textView;
        return true;
    }

    /**
     * Fragemnt适配器
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        public TabPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any index within the three titles; for example, position 4 gives
            // the second title.
            return titles[position % titles.length];
        }

        @Override
        public Fragment getItem(int position) {
            // 人气
            if(position==0){
                // getItem runs only when the FragmentManager holds no fragment for a position;
                // every position above 1 falls through to NovelEndFragment.
                return NovelHintFragment.newInstance(label,category);
            }
            // 最新
            if(position==1){
                return NovelNewFragment.newInstance(label,category);
            }
            // 完结
            return NovelEndFragment.newInstance(label,category);
        }

        @Override
        public int getCount() {
            // Three pages, from tabTitles; getItem and selectTab handle positions 0 to 2.
            return titles.length;
        }
    }
}
