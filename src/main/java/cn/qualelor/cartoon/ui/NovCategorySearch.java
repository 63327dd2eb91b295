/*
 * Shows category search results as three tabs over a ViewPager, each tab a novel list fragment
 * built from the label and category id sent in the launching intent. onCreate binds the views
 * through ButterKnife before setupViews uses them, and onDestroy unbinds them.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.novel.NovelEndFragment;
import cn.qualelor.cartoon.ui.novel.NovelHintFragment;
import cn.qualelor.cartoon.ui.novel.NovelNewFragment;

public class NovCategorySearch extends BaseActivity {
    private int categoryId;
    private int label;
    private String searchText;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * The array length sets the pager's page count, and the same titles label the tabs.
     */
    String[] tabTitles = {"人气", "更新", "完结"};
    @Bind(R.id.tab_FindFragment_title)
    TabLayout tab_FindFragment_title;
    @Bind(R.id.back_layout)
    RelativeLayout back_layout;
    @Bind(R.id.title_txt)
    TextView title_txt;
    @Bind(R.id.vp_category)
    ViewPager vp_category;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPageName("CategorySearchActivity");
        this.setContentView(R.layout.activity_category_search_result);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        searchText = intent.getStringExtra("text");
        // Missing label or category extras default to 0 and are passed as 0 to every fragment.
        label = intent.getIntExtra("label", 0);
        categoryId = intent.getIntExtra("category", 0);


        setupViews();
    }


    private void setupViews() {
        title_txt.setText(searchText);
        // The layout is shared with screens that use their own tabs in rl_tabLayout.
        findViewById(R.id.rl_tabLayout).setVisibility(View.GONE);
        tab_FindFragment_title.setVisibility(View.VISIBLE);
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(tabTitles[0]));
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(tabTitles[1]));
        tab_FindFragment_title.addTab(tab_FindFragment_title.newTab().setText(tabTitles[2]));

        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), tabTitles);
        vp_category.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, which come from the
        // same array, so the titles and tab count stay the same.
        tab_FindFragment_title.setupWithViewPager(vp_category);
        back_layout.setOnClickListener(AppUtils.getBackClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }


    class CategoryPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        public CategoryPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within the array; for example, position 4 with 3 titles
            // gives title 1.
            return titles[position % titles.length];
        }

        @Override
        public Fragment getItem(int position) {
            // Position 2 and anything above it get NovelEndFragment; getCount limits positions to
            // 0 through 2.
            if (position == 0) {
                return NovelHintFragment.newInstance(label, categoryId);

            } else if (position == 1) {
                return NovelNewFragment.newInstance(label, categoryId);

            } else {
                return NovelEndFragment.newInstance(label, categoryId);
            }


        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

}
