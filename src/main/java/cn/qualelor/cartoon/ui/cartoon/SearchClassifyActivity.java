/*
 * Shows a tabbed pager of classification pages. The class list is fetched through
 * CollectDataManager, one SearchClassifyFragment is built per entry from its id, and only after
 * that load are the adapter attached and the tabs created. Each tab gets a custom view whose title
 * is cut to two characters, and the first tab is marked selected by hand. The adapter keeps every
 * fragment it is given.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.BaseResourceMapper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索-分类漫画
 */
public class SearchClassifyActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener{
    
    private TabLayout tabLayout; 
    private ViewPager viewPager;
    private RelativeLayout backLayout;
    private TextView titleText; // 标题
    
    /**
     * Filled by the load callback and null until that callback runs.
     */
    private List<BaseResourceMapper> classifies;
    
    private ClassifyPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_search_classify);
	initViews();
	initAdapter();
    }
    private void initViews() {
	tabLayout = (TabLayout) findViewById(R.id.tablayout);
	viewPager = (ViewPager) findViewById(R.id.viewpager);
	// 顶部文字
	titleText = (TextView) findViewById(R.id.title_txt);
	titleText.setText(getResources().getString(R.string.novel_classify));
	// 返回箭头
	backLayout = (RelativeLayout) findViewById(R.id.back_layout);
	// 返回箭头
	backLayout.setOnClickListener(this);
    }
    private void initAdapter() {
	pagerAdapter = new ClassifyPagerAdapter(getSupportFragmentManager());
	loadClassifies();
    }
    /**
     * 加载主题数据
     */
    public void loadClassifies() {
	// The callback builds the whole pager. With an empty list, no adapter is set and no tabs
	// appear, though the tab listener is still registered.
	CollectDataManager.getInstance().loadData(this, 0, 0,
		new CollectDataManager.DataCallback() {

		    @Override
		    public void onDataLoaded(List<BaseResourceMapper> classifyList,
			    String resetLinkUrl) {
			classifies = classifyList;
			int size = classifies.size();
			if (size > 0) {
			    for(int i = 0 ; i < size ; i++){
				// Fragments are added in list order, so fragment i matches tab i and
				// classifies.get(i).
				pagerAdapter.addFragment(new SearchClassifyFragment(classifies.get(i).getId()));
			    }
			    viewPager.setAdapter(pagerAdapter); 
			    // setupWithViewPager creates one tab per page, so getTabAt(i) below finds a tab
			    // for every index of the list.
			    tabLayout.setupWithViewPager(viewPager);
			    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			    for (int i = 0; i < classifies.size(); i++) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				tab.setCustomView(R.layout.tab_custom_rank);
				if (i == 0) {
				    // The first tab is styled as selected here because the listener is registered
				    // only after the tabs exist, so the initial selection never reaches
				    // onTabSelected.
				    tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
				    tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
				}
				TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_rank_tv);
				if (classifies.get(i) != null && classifies.get(i).getTitle() != null) {
				    final String title = classifies.get(i).getTitle();
				    // 如果标题过长
				    if (title.length() > 2) {
					tv.setText(title.substring(0, 2));
				    } else {
					tv.setText(title);
				    }
				}
			    }
			}
			tabLayout.setOnTabSelectedListener(SearchClassifyActivity.this);
		    }
		});
    }
    class ClassifyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages are only ever added to this list, never removed.
         */
        private List<BaseFragment> fragments = new ArrayList<BaseFragment>();

        public ClassifyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(BaseFragment mFragment) {
            if (mFragment != null) {
        	fragments.add(mFragment);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * super is not called, so fragments scrolled out of range are neither detached nor
         * destroyed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁页面
        }
    }
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Marks the new tab's custom views selected and moves the pager to it. Any exception, such
        // as one from a tab without a custom view, is printed and ignored.
        try {
            tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
            tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
            viewPager.setCurrentItem(tab.getPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.back_layout:
	    this.finish();
	    break;
	default:
	    break;
	}
    }
}
