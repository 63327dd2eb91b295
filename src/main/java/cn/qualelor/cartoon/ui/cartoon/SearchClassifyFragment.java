/*
 * Shows three ranking tabs (popular, update, finished) as a radio group above a swipeable pager,
 * for the rankId given at construction. Tapping a radio button moves the pager to that page, and
 * scrolling the pager checks the matching button through selectTab. Pages come from
 * RankPageFactory, which builds each one on first request and keeps it in a field, so every later
 * request for a position gets the same instance.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.CategoryBookFragment;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.rank.FinishRankFragment;
import cn.qualelor.cartoon.ui.rank.PopularRankFragment;
import cn.qualelor.cartoon.ui.rank.UpdateRankFragment;

import com.viewpagerindicator.TouchViewPager;

public class SearchClassifyFragment extends BaseFragment {
    private View rootView;
    private RadioGroup radioGroup;
    private RadioButton popularityButton, updateButton, finishedButton;
    /**
     * The length of this array sets the page count, and its index order must match the radio
     * buttons and the factory positions 0 to 2.
     */
    private String[] titles = {"人气", "更新", "完结"};
    private TouchViewPager viewPager = null;
    private RankPagerAdapter pagerAdapter;
    private PopularRankFragment popularityFragment;
    private UpdateRankFragment updateFragment;
    private FinishRankFragment finishedFragment;

    /**
     * rankId lives only in this field, not in an arguments bundle, so an instance made by the
     * no-argument constructor passes 0 to every page.
     */
    private int rankId;

    public SearchClassifyFragment() {
    }

    public SearchClassifyFragment(int rankId) {
        this.rankId = rankId;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_classify_fragment, null);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        radioGroup = (RadioGroup) rootView.findViewById(R.id.id_radiogroup);
        popularityButton = (RadioButton) rootView.findViewById(R.id.rb_popularity);
        updateButton = (RadioButton) rootView.findViewById(R.id.rb_updata);
        finishedButton = (RadioButton) rootView.findViewById(R.id.rb_finished);
        // Checks the first button so that the tabs match the pager's initial page 0.
        radioGroup.check(popularityButton.getId());

        viewPager = (TouchViewPager) rootView.findViewById(R.id.view_pager);
        pagerAdapter = new RankPagerAdapter(getChildFragmentManager());
        // With only three pages, a limit of 3 keeps every page alive once created, so switching
        // tabs does not destroy and rebuild page views.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        popularityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
    }

    /**
     * 根据页面position设置tab选中状态
     */
    private void selectTab(int position) {
        // A position outside 0 to 2 leaves the checked button unchanged.
        switch (position) {
            case 0:
                radioGroup.check(popularityButton.getId());
                break;
            case 1:
                radioGroup.check(updateButton.getId());
                break;
            case 2:
                radioGroup.check(finishedButton.getId());
                break;
        }
    }

    /**
     * 排行榜页面加载工厂
     */
    public class RankPageFactory {

        /**
         * Each page is created once with rankId and then cached in its field. Any position other
         * than 0 to 2 returns null; the pager never asks for one, because getCount reports three
         * pages.
         */
        public Fragment createFragment(int position) {
            CategoryBookFragment fragment = null;
            switch (position) {
                case 0:
                    if (popularityFragment == null) {
                        popularityFragment = PopularRankFragment.newInstance(0, rankId, "");
                    }
                    fragment = popularityFragment;
                    break;

                case 1:
                    if (updateFragment == null) {
                        updateFragment = UpdateRankFragment.newInstance(0, rankId, "");
                    }
                    fragment = updateFragment;
                    break;

                case 2:
                    if (finishedFragment == null) {
                        finishedFragment = FinishRankFragment.newInstance(0, rankId, "");
                    }
                    fragment = finishedFragment;
                    break;
                default:
                    break;
            }

            return fragment;
        }
    }

    /**
     * 排行榜页ViewPagerAdapter
     */
    private class RankPagerAdapter extends FragmentPagerAdapter {
        Fragment currentFragment;
        RankPageFactory pageFactory = new RankPageFactory();

        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pageFactory.createFragment(position);

        }

        @Override
        public int getCount() {
            return titles.length;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int id, Object object) {
            super.setPrimaryItem(container, id, object);
            // Records the page the pager currently shows so that getCurrentFragment can return it;
            // the field stays null until the pager first sets a primary item.
            currentFragment = (Fragment) object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * 页面切换监听器
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // Checks the tab of the leftmost visible page on every scroll step, so the tab follows
            // the swipe as it happens rather than waiting for the page to settle; onPageSelected
            // is left empty.
            selectTab(i);
        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}
