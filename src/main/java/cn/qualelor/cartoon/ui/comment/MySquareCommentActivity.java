package cn.qualelor.cartoon.ui.comment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.message.CommentMessageFragment;
import cn.qualelor.cartoon.ui.mine.MyWorkCommentFragment;

import com.viewpagerindicator.TouchViewPager;

/**
 * Two-tab screen. Page 0 is MyWorkCommentFragment and page 1 is CommentMessageFragment. The two
 * unread callbacks each drive one red point.
 */
public class MySquareCommentActivity extends FragmentActivity implements MyCommentReplyFragment.OnUnreadListener,
        MyWorkCommentFragment.UnreadListener {

    private static final int TAB_COUNT = 2;

    private PagerAdapter2 pagerAdapter;
    private TextView[] tabTitleViews = new TextView[TAB_COUNT];
    private View[] tabViews = new View[TAB_COUNT];
    private TouchViewPager viewPager;
    private ImageView tabIndicator;
    private ImageView commentRedPoint;
    private ImageView aboutRedPoint;

    private int currentIndex = 0;
    /**
     * -1 until the first window focus places the indicator. highlightTab ignores clicks and swipes
     * until then.
     */
    private int selectedTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_square_comment);

        commentRedPoint = (ImageView) findViewById(R.id.comment_redpoint);
        aboutRedPoint = (ImageView) findViewById(R.id.about_redpoint);
        // Both red points start hidden and appear only when a fragment reports unread items.
        commentRedPoint.setVisibility(View.GONE);
        aboutRedPoint.setVisibility(View.GONE);

        viewPager = (TouchViewPager) this.findViewById(R.id.pagerSc);

        pagerAdapter = new PagerAdapter2(this.getSupportFragmentManager());
        TextView titleTxt = (TextView) this.findViewById(R.id.title_txt);
        titleTxt.setText("广场评论");

        RelativeLayout backLayout = (RelativeLayout) this
                .findViewById(R.id.back_layout);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.tabTitleViews[0] = (TextView) this.findViewById(R.id.comment_txt);
        this.tabTitleViews[0].setTextColor(this.getResources().getColor(R.color.to_top_color));

        tabViews[0] = findViewById(R.id.comment_layout);
        tabViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, true);
            }
        });

        this.tabTitleViews[1] = (TextView) this.findViewById(R.id.aboutme_txt);
        this.tabTitleViews[1].setTextColor(this.getResources().getColor(R.color.to_top_color));

        tabViews[1] = findViewById(R.id.about_layout);
        tabViews[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, true);
            }
        });

        tabIndicator = (ImageView) findViewById(R.id.imgTransTab);

        // The adapter is attached after the tab views and indicator exist, because page-change
        // callbacks use them.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());


    }

    public void setCommentRedPointVisible(boolean isVisible){
        if(isVisible){
            commentRedPoint.setVisibility(View.VISIBLE);
        }else{
            commentRedPoint.setVisibility(View.GONE);
        }

    }

    public void setAboutRedPointVisible(boolean isVisible){
        if(isVisible){
            aboutRedPoint.setVisibility(View.VISIBLE);
        }else{
            aboutRedPoint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUnreadStateChanged(boolean hasUnread) {
        // onUnreadStateChanged shows or hides the comment red point.
        setCommentRedPointVisible(hasUnread);
    }

    @Override
    public void onUnreadChanged(boolean hasUnread) {
        // onUnreadChanged shows or hides the about-me red point.
        setAboutRedPointVisible(hasUnread);
    }

    private void selectTab(int position, boolean scroll) {
        highlightTab(position);
        if (scroll) {
            viewPager.setCurrentItem(position);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int pos) {

            highlightTab(pos);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Waits for focus so the tab views have been laid out. Only the first focus moves the
        // indicator.
        if (hasFocus && selectedTab == -1) {
            moveIndicator(0);
        }
    }

    /**
     * Only the chosen tab is recoloured here. The other tab keeps the to_top_color set in
     * onCreate.
     */
    protected void moveIndicator(int position) {

        TextView tab = this.tabTitleViews[position];
        View tabView = tabViews[position];
        int offset = tabView.getLeft() + tabView.getWidth() / 2 - tabIndicator.getWidth() / 2;
        int oldOffset = tabIndicator.getLeft();
        TranslateAnimation translateAnimation = new TranslateAnimation(oldOffset, offset, 0, 0);
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        tabIndicator.startAnimation(translateAnimation);
        this.selectedTab = position;
        tab.setTextColor(this.getResources().getColor(R.color.text_recommend));
        int viewPagerIndex = viewPager.getCurrentItem();
        if (viewPagerIndex != position) {
        }
    }

    /**
     * Moves the indicator from the old tab's centre to the new tab's centre, sets the old title
     * back to to_top_color and colours the new one text_recommend.
     */
    private void highlightTab(int position) {

        TextView tab = this.tabTitleViews[position];
        View tabView = tabViews[position];
        if (this.selectedTab != -1) {
            TextView normalTab = this.tabTitleViews[this.selectedTab];
            View oldView = tabViews[this.selectedTab];
            int oldFrom = oldView.getLeft() + oldView.getWidth() / 2
                    - tabIndicator.getWidth() / 2;
            int oldTo = tabView.getLeft() + tabView.getWidth() / 2
                    - tabIndicator.getWidth() / 2;
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    oldFrom, oldTo, 0, 0);
            translateAnimation.setDuration(100);
            translateAnimation.setFillAfter(true);
            tabIndicator.startAnimation(translateAnimation);
            this.selectedTab = position;

            normalTab.setTextColor(this.getResources().getColor(
                    R.color.to_top_color));

            tab.setTextColor(this.getResources().getColor(
                    R.color.text_recommend));

        }

    }

    /**
     * Any index other than 0 or 1 returns null. The adapter only asks for 0 to TAB_COUNT-1.
     */
    private static class FragmentFactory {

        public static Fragment create(int i) {

            Fragment fragment = null;

            switch (i) {
                case 0:
                    fragment = MyWorkCommentFragment.newInstance("");
                    break;

                case 1:
                    fragment = new CommentMessageFragment();
                    break;
            }

            return fragment;
        }

    }

    /**
     * FragmentPagerAdapter calls getItem only the first time a position is needed. After that it
     * reuses the fragment the FragmentManager already holds.
     */
    private class PagerAdapter2 extends FragmentPagerAdapter{
        public PagerAdapter2(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentFactory.create(position);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
