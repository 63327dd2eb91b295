/*
 * Shows the novel bookshelf as a two-page pager, with saved novels on page 0 and reading history
 * on page 1, switched by swiping or by tapping the two header tabs. Each page change moves an
 * arrow indicator between the tabs with a short animation and swaps the tab text colours. It also
 * turns edit mode off and tells the host activity through EditModeListener. The edit state is
 * pushed only into the child fragment for currentIndex. checkTab loads a page's data lazily, and a
 * CollectManager2 flag per index stops a later call from loading again once a load has succeeded.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.collect.NovelCollectFragment;
import cn.qualelor.cartoon.ui.novel.NovelHistoryFragment;

import com.viewpagerindicator.TouchViewPager;

/**
 * 小说书架界面
 */
public class FragmentNovelBookShelf extends BaseFragment{
    
    protected boolean visible;
    
    TouchViewPager pager = null;
    private ShelfPagerAdapter adapter = null;
    
    
    private ImageView arrow = null;
    /** 收藏 */
    private TextView favorText;
    /** 历史 */
    private TextView historyText;
    
    View favorLayout;
    View historyLayout;
    /**
     * Header tab the arrow currently points at; moveIndicator animates from this view's centre, so
     * it must be set before that method first runs.
     */
    View currentTab = null;
    
    
    /**
     * Page index of the selected tab (0 collect, 1 history); refreshEditMode and checkCurrentTab
     * act on the child for this index.
     */
    private int currentIndex = 0;
    
    /**
     * Edit state pushed into the current child by refreshEditMode.
     */
    boolean editing = false;
    /**
     * Set by moveIndicator once the arrow starts from a non-zero offset.
     */
    boolean moved = false;
    
    
    
    /**
     * 控制编辑模式接口回调
     */
    interface EditModeListener {
        /**
         * Implemented by the host context; onAttach casts the context to this type and stores it
         * in listener.
         */
        public void onEditModeChanged(boolean flag);
    }
    
    public EditModeListener listener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setPageName("FragmentNewBookShelf");
        View view = inflater.inflate(R.layout.fragment_novel_shelf,
                container, false);
        adapter = new ShelfPagerAdapter(getFragmentManager());
        favorText = (TextView) view.findViewById(R.id.favor_img);
        historyText = (TextView) view.findViewById(R.id.favor_history);
        pager = (TouchViewPager) view.findViewById(R.id.pagerNovelBookShelf);
        arrow = (ImageView) view.findViewById(R.id.bookshelf_arrow);
        favorLayout = view.findViewById(R.id.favor_layout);
        historyLayout = view.findViewById(R.id.history_layout);
        // One-shot listener: on the first pre-draw it gives the arrow a hardware layer for the
        // translate animation, then unregisters itself.
        OnPreDrawListener preDrawListener = new OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                arrow.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                arrow.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels the current draw pass, so the view tree draws on the
                // next frame instead.
                return false;
            }

        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        
        return view;
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host context does not implement
        // EditModeListener.
        this.listener = (EditModeListener) activity;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Loads the current page's data on resume if no earlier checkTab load succeeded for it.
        checkCurrentTab();
    }
    
    public void setEditing(boolean editing) {
        this.editing = editing;
    }
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With only two pages, a limit of 2 keeps both child fragments alive while the other page
        // is shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new TabPageListener());
        favorLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabClick(v.getId());
                pager.setCurrentItem(0);
            }
        });
        historyLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabClick(v.getId());
                pager.setCurrentItem(1);
            }
        });
        
        // Attaches the empty-state listeners to the collect and history fragments before the first
        // load runs.
        NovelCollectFragment.getInstance("collect").setEmptyListener(new CollectLoadListener(this));
        NovelHistoryFragment.newInstance("history").setEmptyStateListener(new HistoryLoadListener(this));
        currentIndex = 0;
        pager.setCurrentItem(0);
        // Set before checkTab and before any page change, so the first moveIndicator has a
        // starting tab to measure from.
        currentTab = favorLayout;
        checkTab(currentIndex);
    }
    
    
    /**
     * Sends the current editing value only to the child for currentIndex; any other index does
     * nothing.
     */
    protected void refreshEditMode() {
        switch (currentIndex) {
            case 0:
                NovelCollectFragment.getInstance("collect").setEditMode(editing);
                break;
            case 1:
                NovelHistoryFragment.newInstance("history").setEditMode(editing);
                break;
            
            default:
                break;
        }
    }
    
    
    
    public void exitEditMode() {
        editing = false;
        refreshEditMode();
    }

    public void enterEditMode() {
        editing = true;
        refreshEditMode();
    }
    
    
    private class TabPageListener implements ViewPager.OnPageChangeListener {
        /**
         * This method will be invoked when a new page becomes selected.
         * Animation is not necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            // Each branch clears editing and refreshes the newly selected child before moving the
            // arrow; positions other than 0 and 1 skip this.
            if (position == 0) {
                currentIndex = CollectManager2.FIRST_INDEX;
                editing = false;
                refreshEditMode();
                moveIndicator(favorLayout);
            } else if (position == 1) {
                currentIndex = 1;
                editing = false;
                refreshEditMode();
                moveIndicator(historyLayout);
            }
            
            // Tells the host activity that edit mode is off, so it can show the edit icon again.
            if (listener != null) {
                listener.onEditModeChanged(false);
            }
            // Runs after the branch so editing ends false and the selected child receives it.
            exitEditMode();
            // Triggers the lazy first load for the page just selected.
            checkTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }
    
    /**
     * Centres the arrow under the target tab. For example, with currentTab at left 0 and width
     * 200, target at left 200 and width 200, and an arrow 20 wide, it animates from 0+100-10=90 to
     * 200+100-10=290.
     */
    private void moveIndicator(View v) {
        int currentLeft = currentTab.getLeft() + currentTab.getWidth() / 2 - arrow.getWidth() / 2;
        int left = v.getLeft() + v.getWidth() / 2 - arrow.getWidth() / 2;
        TranslateAnimation anim = new TranslateAnimation(currentLeft, left, 0, 0);
        anim.setDuration(100);
        // Keeps the arrow at its end offset after the 100 ms animation, since the animation does
        // not move the view itself.
        anim.setFillAfter(true);
        arrow.startAnimation(anim);
        
        currentTab = v;
        if (currentLeft != 0) {
            moved = true;
        }
        //根据情况，切换文字颜色
        if (v == favorLayout) {
            favorText.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
            historyText.setTextColor(getResources().getColor(R.color.bookshelf_title));
        } else {
            favorText.setTextColor(getResources().getColor(R.color.bookshelf_title));
            historyText.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
        }
    }
    
    /**
     * Maps a pager index to its page fragment: 0 gives the collect fragment, 1 the history
     * fragment, and any other index returns null.
     */
    private static class FragmentFactory {
        public static Fragment getFragment(int index) {
            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = NovelCollectFragment.getInstance("FragmentNovelCollect");
                    break;
                case 1:
                    fragment = NovelHistoryFragment.newInstance("History");
                    break;
            }
            return fragment;
        }
    }
    
    private class ShelfPagerAdapter extends FragmentStatePagerAdapter {
        
        public ShelfPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * Return the Fragment associated with a specified position.
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position) {
            return FragmentFactory.getFragment(position);
        }
        
        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            // Fixed at two pages, matching the two cases in FragmentFactory.
            return 2;
        }
    }
    
    
    /**
     * Acts only while editing, leaving the current child untouched otherwise.
     */
    public void cancelEditing() {
        if (isEditing()) {
            this.editing = false;
            exitEditMode();
        }
    }
    
    public boolean checkCurrentTab() {
        return checkTab(currentIndex);
    }
    
    protected boolean isEditing() {
        return editing;
    }
    
    /**
     * Tab点击事件
     * @param itemId
     */
    public void onTabClick(int itemId) {
        // Only the tab_bookshelfLayout id is handled, and only by logging; the favor and history
        // layout ids passed in from the tab listeners fall through with no effect.
        switch (itemId) {
            case R.id.tab_bookshelfLayout:
                Log.d(mPageName, "tab_bookshelfLayout");
                break;

        }
    }
    
    /**
     * Returns true only if this call started a load. It loads when the index's CollectManager2
     * flag is still false and the page fragment is added, then sets the flag so later calls do
     * nothing.
     */
    protected boolean checkTab(int index) {
        boolean checked = false;
        // Both conditions must hold: a set flag or a fragment not yet added skips loading and
        // returns false.
        if (!CollectManager2.getFlag(index) && FragmentFactory.getFragment(index).isAdded()) {
            Fragment fragment = FragmentFactory.getFragment(index);
            switch (index) {
                case 0:
                    checked = ((NovelCollectFragment) fragment).loadFirstPage();
                    break;
                case 1:
                    checked = ((NovelHistoryFragment) fragment).loadHistories();
                    break;

            }
            if (checked)
                CollectManager2.setFlag(index, true);
        }
        return checked;
    }

}
