/*
 * Shows two pages of comment messages, replies at position 0 and the user's own comments at
 * position 1, in a pager linked to a TabLayout. PagerAdapter2 asks FragmentFactory for a fresh
 * fragment by position and takes page titles from tabTitles. setupWithViewPager builds the tabs
 * from those adapter titles. The tab listener set afterwards moves the pager to a tab when it is
 * selected or reselected.
 */
package cn.qualelor.cartoon.ui.comment;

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

public class NovelMyCommentActivity extends FragmentActivity {
    private TouchViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter2 pagerAdapter;
    protected String TAG = "NovelMyCommentActivity";

    /**
     * Order must match FragmentFactory's positions: index 0 is replies and index 1 is my comments.
     */
    String[] tabTitles = new String[]{"评论回复","我的评论"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_my_comment);

        pagerAdapter = new PagerAdapter2(this.getSupportFragmentManager());

        viewPager = (TouchViewPager) this.findViewById(R.id.pagerSc);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        TextView titleTxt = (TextView) this.findViewById(R.id.title_txt);
        titleTxt.setText("评论消息");

        RelativeLayout backLayout = (RelativeLayout) this
                .findViewById(R.id.back_layout);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        viewPager.setAdapter(pagerAdapter);
        // Rebuilds the tabs from the adapter's getPageTitle, which reads the same tabTitles array,
        // so the labels match the ones added above.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Both selecting and reselecting a tab move the pager to that tab's position; unselecting
        // needs no action.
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

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int pos) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    /**
     * Returns a new fragment for position 0 or 1 and null for any other value.
     * FragmentPagerAdapter calls this only when it has no stored fragment for the position.
     */
    private static class FragmentFactory {

        public static Fragment create(int i) {

            BaseFragment fragment = null;

            switch (i) {

                case 0:
                    fragment = MyCommentReplyFragment.newInstance("");
                    break;

                case 1:

                    fragment = NovelMyCommentFragment.newInstance("");
                    break;

            }

            return fragment;
        }

    }
    private class PagerAdapter2 extends FragmentPagerAdapter {
        public PagerAdapter2(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentFactory.create(position);
        }

        @Override
        public int getCount() {
            // Fixed at two so positions never leave the range FragmentFactory handles.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // The modulo keeps the index within tabTitles for any non-negative position.
            return tabTitles[position % tabTitles.length];
        }
    }
}
