/*
 * Shows search results for one category as three swipeable pages, each labelled from the titles
 * array. onCreate reads the search text, label and category from the launching intent before
 * setupViews runs, because the inner adapter reads those fields whenever it builds a page. The
 * TabLayout and ViewPager are linked so that tapping a tab and swiping stay in step. Views bound
 * by ButterKnife in onCreate are released in onDestroy.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

/**
 * 分类查询结果的界面
 */
public class CategorySearchActivity extends BaseActivity {

    /**
     * 最外层的返回按钮
     */
    @Bind(R.id.back_layout)
    RelativeLayout back_layout;
    /**
     * 公共标题
     */
    @Bind(R.id.title_txt)
    TextView title_txt;
    /**
     * 查询导航
     */
    @Bind(R.id.tab_FindFragment_title)
    TabLayout tab_FindFragment_title;
    /**
     * 分类viewpager
     */
    @Bind(R.id.vp_category)
    ViewPager vp_category;

    /**
     * Order matters: getItem maps indexes 0, 1 and 2 to the hot, update and finished fragments, so
     * the first, second and third labels must stay in that order.
     */
    String[] titles = {"人气","更新","完结"};
    private CategoryPagerAdapter pagerAdapter ;
    private String searchText;
    private int label;
    private int category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("CategorySearchActivity");
        setContentView(R.layout.activity_category_search_result);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        searchText = intent.getStringExtra("text");
        // Missing extras default to 0 for label and category, and all three pages receive these
        // same values.
        label = intent.getIntExtra("label",0);
        category = intent.getIntExtra("category",0);
        setupViews();
    }

    private void setupViews() {
        title_txt.setText(searchText);
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(titles[0]));
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(titles[1]));
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(titles[2]));
        pagerAdapter= new CategoryPagerAdapter(getSupportFragmentManager(),titles);
        vp_category.setAdapter(pagerAdapter);
        // Once linked, the tab strip takes its labels from the adapter's getPageTitle, so the
        // titles array is the one source of the tab text.
        tab_FindFragment_title.setupWithViewPager(vp_category);
        back_layout.setOnClickListener(AppUtils.backClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    class CategoryPagerAdapter extends FragmentPagerAdapter {

        private String[] titles ;

        public CategoryPagerAdapter(FragmentManager fm,String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getCount returns titles.length, so positions stay below it; the modulo keeps the
            // index in range anyway, for example 4 % 3 gives 1.
            return titles[position % titles.length];
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds the hot fragment, 1 the update fragment, and any other position
            // the finished one; each gets the label, category and search text read in onCreate.
            Fragment fragment = position == 0? HotSearchFragment.newInstance(label, category, searchText) : position == 1 ?
                    UpdateSearchFragment.newInstance(label, category, searchText) : FinishedSearchFragment.newInstance(label, category, searchText) ;
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

}
