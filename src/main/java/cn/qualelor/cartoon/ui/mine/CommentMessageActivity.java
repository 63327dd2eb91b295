/*
 * Hosts two comment tabs, titled from tabTitles, in a swipeable pager linked to a TabLayout.
 * TabPagerAdapter asks FragmentFactory for the fragment at each position and returns the matching
 * title from tabTitles. setupWithViewPager keeps tab and page selection in step, and an extra tab
 * listener also moves the pager when a tab is selected or reselected.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.viewpagerindicator.TouchViewPager;

public class CommentMessageActivity extends FragmentActivity {
    /**
     * FragmentFactory handles only positions 0 and 1, so this count has to match its cases and
     * tabTitles.
     */
    private static final int PAGE_COUNT = 2;
    private TouchViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    /**
     * Indexed by page position through getPageTitle.
     */
    String [] tabTitles ={"评论回复","我的评论"};


	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_message);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (TouchViewPager) findViewById(R.id.pagerSc);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        ((TextView)findViewById(R.id.title_txt)).setText("评论消息");
        ((RelativeLayout)findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // setupWithViewPager below rebuilds the tabs from the adapter, so the shown titles come
        // from getPageTitle.
        tabLayout.addTab(tabLayout.newTab()
                .setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab()
                .setText(tabTitles[1]));

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Selecting or reselecting a tab moves the pager to that tab's position.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

            }
        });
        viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentFactory.createFragment(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside tabTitles for any position.
            return tabTitles[position % tabTitles.length];
        }

    }

    /**
     * fragment工厂
     *
     */
    private static class FragmentFactory {
        /**
         * Position 0 gives CommentFragment and 1 gives MyCommentsFragment, each built with a tag
         * string and an empty second argument; any other position returns null.
         */
        public static Fragment createFragment(int position) {
            BaseFragment baseFragment = null;
            switch (position) {
                /**
                 * 评论回复
                 */
                case 0:
                    baseFragment = CommentFragment.newInstance("CommentFragment", "");
                    break;
                /**
                 * 我的评论
                 */
                case 1:
                    baseFragment = MyCommentsFragment.newInstance("AboutmeFragment", "");
                    break;
                default:
                    break;

            }
            return baseFragment;
        }
    }
    private class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {

        }

        @Override
        public void onPageSelected(int pos) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
