/*
 * Shows browsing history in three swipeable tabs for comics, novels and community, with one
 * edit/done toggle in the header. The order of the tabs, the tab titles and the fragments added in
 * onCreate must match, because currentPage and getCurrentItem indexes 0 to 2 choose the fragment.
 * The isEditing and currentPage fields are shared state; refreshEditState pushes isEditing to the
 * fragment for currentPage. The header buttons and page swipes set that state, and a swipe always
 * ends edit mode. Fragment listeners only switch the two header icons. The empty-state listeners
 * hide both icons, but only for the tab that is current.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CardHistoryFragment;
import cn.qualelor.cartoon.ui.collect.HistoryFragment;
import cn.qualelor.cartoon.ui.novel.NovelHistoryFragment;
import cn.qualelor.cartoon.util2.EventTracker;

import java.util.HashMap;

/**
 * 浏览历史页Activity
 */
public class HistoryForcartoonAndNovelActivity extends BaseActivity {
    private static final int TAB_COUNT = 2;
    private ViewPager viewPager;
    private ClearableFragmentAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Indexed in step with the fragments added in onCreate: 0 comics, 1 novels, 2 community.
     */
    String[] tabTitles = new String[] { "漫画", "小说","社区" };
    private int currentPage;
    private TextView editIcon;//编辑图标
    private TextView editComplete;//编辑完成图标
    private boolean isEditing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_forcartoon_and_novel);
        viewPager = (ViewPager) findViewById(R.id.history_pagerSc);
        // With three pages, a limit of 3 keeps every page alive once it has been created.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        TextView mTextView = (TextView) findViewById(R.id.title_txt);
        mTextView.setText("浏览历史 ");
        mTextView.setTextColor(getResources().getColor(R.color.update_txt_color));
        ImageView mImageView = (ImageView) findViewById(R.id.back_img);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The order of addFragment sets each page index, which refreshEditState and the
        // empty-state listeners rely on.
        pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(), this);
        HistoryFragment historyFragment = HistoryFragment.newInstance("History");
        pagerAdapter.addFragment(historyFragment);
        pagerAdapter.addFragment(NovelHistoryFragment.newInstance("History"));
        pagerAdapter.addFragment(CardHistoryFragment.getInstance());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The first tab is marked selected by hand, because the selection listener is attached
        // only after this loop.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.tab_custom_rank);
            if (i == 0) {
                tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
                tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
            }
            TextView tabTxt = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_rank_tv);
            tabTxt.setText(tabTitles[i]);
        }
        // Selection state is set on the custom view's children, because the custom layout replaces
        // the default tab look.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
                tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(false);
                tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 编辑图标与编辑事件的初始化
        editIcon = (TextView) findViewById(R.id.edit_icon);
        // editComplete is assigned further down. This is safe because a click can only arrive
        // after onCreate has returned.
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 添加统计
                HashMap<String, String> map = new HashMap<>();
                map.put("收藏_历史_删除按钮", "收藏_历史_删除按钮");
                // Event id 254; the map uses the same string as both key and value.
                EventTracker
                        .onEvent(HistoryForcartoonAndNovelActivity.this, map, "event_collection_history_del_pv", "event_collection_history_del_uv", 254);

                editIcon.setVisibility(View.GONE);
                editComplete.setVisibility(View.VISIBLE);
                isEditing = true;
                refreshEditState();

            }
        });
        editComplete = (TextView) findViewById(R.id.edit_complete);
        editComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editIcon.setVisibility(View.VISIBLE);
                editComplete.setVisibility(View.GONE);
                isEditing = false;
                refreshEditState();
            }
        });

        // These listeners only switch the icons and do not change isEditing. A later
        // refreshEditState therefore still uses the value last set by the header buttons or a page
        // swipe.
        HistoryFragment.newInstance("Favor").setEditModeListener(new HistoryFragment.EditModeListener() {
            @Override
            public void onEditModeChanged(boolean isEditing) {
                if (isEditing) {
                    editIcon.setVisibility(View.GONE);
                    editComplete.setVisibility(View.VISIBLE);
                } else {
                    editIcon.setVisibility(View.VISIBLE);
                    editComplete.setVisibility(View.GONE);
                }
            }
        });

        NovelHistoryFragment.newInstance("collect").setDataChangeListener(new NovelHistoryFragment.DataChangeListener() {
            @Override
            public void onDataChanged(boolean itemCheck) {
               if(itemCheck){
                   editIcon.setVisibility(View.GONE);
                   editComplete.setVisibility(View.VISIBLE);
               }else{
                   editIcon.setVisibility(View.VISIBLE);
                   editComplete.setVisibility(View.GONE);
               }
            }
        });
        CardHistoryFragment.getInstance().setSelectionListener(new CardHistoryFragment.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean hasSelected) {
                if (true == hasSelected) {
                    editIcon.setVisibility(View.GONE);
                    editComplete.setVisibility(View.VISIBLE);
                } else {
                    editIcon.setVisibility(View.VISIBLE);
                    editComplete.setVisibility(View.GONE);
                }
            }
        });


        // Acts only while the comics tab is current, and only when the list becomes empty; a
        // non-empty report leaves the icons as they are.
        HistoryFragment.newInstance("Favor").setEmptyStateListener(new HistoryFragment.EmptyStateListener() {
            @Override
            public void onEmptyStateChanged(boolean isEmpty) {
                // 漫画
                if (viewPager.getCurrentItem() == 0) {
                    if (isEmpty) {
                        editIcon.setVisibility(View.GONE);
                        editComplete.setVisibility(View.GONE);
                    }
                }
            }
        });


        // Same rule for the novels tab at index 1.
        NovelHistoryFragment.newInstance("collect").setEmptyStateListener(new NovelHistoryFragment.EmptyStateListener() {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                if (viewPager.getCurrentItem() == 1) {// 小说页面
                    if (isEmpty) {
                        editIcon.setVisibility(View.GONE);
                        editComplete.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Same rule for the community tab at index 2.
        CardHistoryFragment.getInstance().setEmptyListener(new CardHistoryFragment.EmptyStateListener() {
            @Override
            public void onEmptyStateChanged(boolean isEmpty) {
                if (viewPager.getCurrentItem() == 2) {// 社区
                    if (isEmpty) {
                        editIcon.setVisibility(View.GONE);
                        editComplete.setVisibility(View.GONE);
                    }
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 12 are handled, and they go to the community
        // fragment. Everything else is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 12:

                    CardHistoryFragment.getInstance().onDetailResult(requestCode, data);

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Maps 0, 1 and 2 to the same fragment calls used in onCreate; any other index returns null.
     */
    private static class FragmentFactory {
        public static Fragment createFragment(int index) {
            BaseFragment fragment = null;

            switch (index) {
            case 0:
                fragment = HistoryFragment.newInstance("History");
                break;
            case 1:
                fragment = NovelHistoryFragment.newInstance("History");
                break;
                case 2:
                    fragment = CardHistoryFragment.getInstance();
                    break;
                default:
                break;
            }
            return fragment;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Every page change leaves edit mode and shows the edit icon. The reset is then pushed to
         * the newly selected page.
         */
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            //每次滑动页面，都刷新图标
            editIcon.setVisibility(View.VISIBLE);
            editComplete.setVisibility(View.GONE);
            isEditing = false;
            refreshEditState();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * 刷新当前页面的编辑模式
     */
    protected void refreshEditState() {

        // Each case reaches its fragment through the same static factory calls used when the
        // listeners are registered. Exceptions are swallowed, so a failure leaves the fragment
        // unchanged, while the header icons stay as they were already set.
        switch (currentPage) {
            // 漫画
            case 0:

                try {
                    HistoryFragment historyFragemtn = HistoryFragment.newInstance("Favor");
                    historyFragemtn.setEditMode(isEditing);
                } catch (Exception e) {

                }

                break;
            // 小说
            case 1:
                try {
                    NovelHistoryFragment novelHistoryFragrment = NovelHistoryFragment.newInstance("collect");
                    novelHistoryFragrment.setEditMode(isEditing);
                } catch (Exception e) {
                }

                break;
            case 2:
                try {
                    CardHistoryFragment.getInstance().setEditMode(isEditing);
                } catch (Exception e) {
                }
                break;
        }
    }
}
