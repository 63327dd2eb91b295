/*
 * Shows one book's contents screen as a swipeable pager with three pages (catalog, bookmarks,
 * illustrations) under custom tabs, and a header control whose meaning depends on the current
 * page. The book's id, name and thumbnail come from the launching Intent and are exposed through
 * getters. The tab listener and the click handler both keep sortDescending and editMode in step
 * with the header icon, and push those flags into the catalog and bookmark fragments taken from
 * the adapter. onResume rereads the Intent and jumps to the illustration page when a "position"
 * extra is present.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;

import com.viewpagerindicator.TouchViewPager;

/**
 * 阅读界面--章节Activity
 */
public class ChapterActivity extends FragmentActivity implements View.OnClickListener {
    private com.viewpagerindicator.TouchViewPager viewPager;
    private TabLayout tabLayout;
    private ClearableFragmentAdapter pagerAdapter;
    private RelativeLayout relativeLayout;
    private ImageView transTabImage, sortIcon;
    private RadioButton radioButton;
    private TextView titleText, sortText;
    private RelativeLayout sortLayout;
    private String bookId, bookName, thumbUrl;
    /**
     * sortDescending false means ascending order (正序). editMode only has meaning on the bookmark
     * page, and it is cleared whenever the catalog or illustration tab is selected.
     */
    private boolean collected, sortDescending = false, editMode = false;
    private int pageIndex;
    
    private ViewTreeObserver treeObserver;
    /**
     * 屏幕宽度
     */
    private int screenWidth;
    private boolean flag;
	boolean again;
	String pageName = "ChapterActivity";
    /**
     * Tab i gets title i, so this order must match the order fragments are added below; the loop
     * indexes tabs by this array's length, so it must not be longer than the tab count.
     */
    String[] tabTitles = {"目录", "书签", "插图"};

	BookmarkFragment bookmarkFragment;
	CatalogFragment catalogFragment;

	

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chapter);

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        
        // Registers this screen in the shared activity stack; onDestroy removes it again.
        ActivityStack.getInstance().addActivity(this);
        
        Intent intent=getIntent();
        bookId = intent.getStringExtra("id");
        bookName = intent.getStringExtra("name");
        thumbUrl = intent.getStringExtra("thumb");
        // Defaults to false when the caller sends no "collected" extra.
        collected = intent.getBooleanExtra("collected", false);

        transTabImage = (ImageView) findViewById(R.id.imgTransTab); 
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText(bookName);
        sortLayout = (RelativeLayout) findViewById(R.id.rl_sort);
        sortIcon = (ImageView) findViewById(R.id.iv_sort);
        sortText = (TextView) findViewById(R.id.tv_sort);
        sortIcon.setOnClickListener(this);
        
        // The header starts in the catalog page's ascending state because page 0 is shown first.
        sortLayout.setVisibility(View.VISIBLE);
        sortText.setVisibility(View.VISIBLE);
        sortIcon.setImageResource(R.drawable.strip_chapter_sort_positive);
        sortLayout.setOnClickListener(this);
        findViewById(R.id.back_layout).setOnClickListener(this);
        pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(), this);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (com.viewpagerindicator.TouchViewPager) findViewById(R.id.viewpager);
        // Add order fixes the page indices 0, 1 and 2 that onClick and the tab listener test with
        // getCurrentItem, and that the casts at 159-160 rely on.
        pagerAdapter.addFragment(new CatalogFragment());
        pagerAdapter.addFragment(new BookmarkFragment());
        pagerAdapter.addFragment(new IllustrationFragment());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Each tab gets the custom layout. Tab 0 is marked selected by hand because the listener
        // below only styles tabs selected later.
        for (int i = 0; i < tabTitles.length; i++) {
        	TabLayout.Tab tab = tabLayout.getTabAt(i);
        	tab.setCustomView(R.layout.tab_custom_novel);
        	if(i==0){
        		tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
        		tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
        	}
            ((TextView)tab.getCustomView().findViewById(R.id.tab_custom_rank_tv)).setText(tabTitles[i]);
        }
        
     
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
        		tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
        		tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
				// The pager is moved explicitly to the selected tab's index.
				viewPager.setCurrentItem(tab.getPosition());
                
                int i = tab.getPosition();
                // Catalog page: the header is rebuilt from sortDescending, so a chosen order
                // survives a trip to another tab. Edit mode is also pushed off to the bookmark
                // fragment.
                if (i == 0) {
                    if (sortDescending) {  // 倒序
                        sortText.setVisibility(View.VISIBLE);
                        sortText.setText("倒序");
                        sortIcon.setImageResource(R.drawable.strip_chapter_sort_inverted);
                    } else {  // 正序
                        sortText.setText("正序");
                        sortIcon.setImageResource(R.drawable.strip_chapter_sort_positive);
                    }
                    sortLayout.setVisibility(View.VISIBLE);
                    sortText.setVisibility(View.VISIBLE);
                    editMode = false;
                
                    bookmarkFragment.setEditMode(editMode);
                } else if (i == 1) { // 书签
                    sortLayout.setVisibility(View.VISIBLE);
                    sortText.setVisibility(View.GONE);
                    sortIcon.setImageResource(R.drawable.iv_delete);
                } else {
                    sortLayout.setVisibility(View.GONE);
                    editMode = false;
                    
                    bookmarkFragment.setEditMode(editMode);
                    sortText.setVisibility(View.GONE);
                    sortIcon.setImageResource(R.drawable.iv_delete);
                }
			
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
        
        
        // Fragments are fetched by index from the adapter; index 1 is the bookmark page and index
        // 0 is the catalog page.
        bookmarkFragment = (BookmarkFragment) pagerAdapter.getItem(1);
        catalogFragment = (CatalogFragment) pagerAdapter.getItem(0);
        // With only three pages, a limit of 3 keeps all three fragments alive while swiping.
        viewPager.setOffscreenPageLimit(3);       

        ActivityStack.getInstance().addActivity(this);
        UmengAccountHelper.onActivityCreate(this);
    }

    @Override
    public void onClick(View v) {
        // The sort row only acts on the catalog page. Each tap flips sortDescending and passes its
        // inverse to setAscending: starting from false, one tap sets it to true, shows "倒序" and
        // calls setAscending(false).
        switch (v.getId()) {
        case R.id.rl_sort:
            if (viewPager.getCurrentItem() == 0) {
                if (sortDescending) {  // 切换为正序
                    sortDescending = false; // false--正序
                    sortText.setText("正序");
                    sortIcon.setImageResource(R.drawable.strip_chapter_sort_positive);
                    sortText.setVisibility(View.VISIBLE);
                    catalogFragment.setAscending(true);
                } else {  // 切换为倒序
                    sortText.setVisibility(View.VISIBLE);
                    sortDescending = true;
                    sortIcon.setImageResource(R.drawable.strip_chapter_sort_inverted);
                    sortText.setVisibility(View.VISIBLE);
                    sortText.setText("倒序");
                    catalogFragment.setAscending(false);
                }
            }
            break;
        // Tapping the icon does what the row does on the catalog page. On the bookmark page it
        // toggles edit mode instead, with the confirm icon shown while editing.
        case R.id.iv_sort:
            if (viewPager.getCurrentItem() == 0) {
                if (sortDescending) {  // 切换为正序
                    sortDescending = false;
                    sortIcon.setImageResource(R.drawable.strip_chapter_sort_positive);
                    sortText.setVisibility(View.VISIBLE);
                    sortText.setText("正序");
                    catalogFragment.setAscending(true);
                } else {  // 切换为倒序
                
                    sortText.setVisibility(View.VISIBLE);
                    sortDescending = true;
                    sortIcon.setImageResource(R.drawable.strip_chapter_sort_inverted);
                    sortText.setVisibility(View.VISIBLE);
                    sortText.setText("倒序");
                    catalogFragment.setAscending(false);
                }
            } else if (viewPager.getCurrentItem() == 1) { // 书签
                // Edit toggle: iv_ok_mulu is shown while editing and iv_delete otherwise, and the
                // label stays hidden in both states.
                if (editMode) { // 退出编辑
                    editMode = false;
                    bookmarkFragment.setEditMode(editMode);
                    sortText.setVisibility(View.GONE);
                    sortIcon.setImageResource(R.drawable.iv_delete);
                } else { // 进入编辑
                    editMode = true;
                    bookmarkFragment.setEditMode(editMode);
                    sortText.setVisibility(View.GONE);
                    sortIcon.setImageResource(R.drawable.iv_ok_mulu);
                }
            } 
            break;
        case R.id.back_layout:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * These getters return values read from the Intent in onCreate; onResume reads the same extras
     * again and may overwrite them.
     */
    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public boolean isCollected() {
        return collected;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
    

    public boolean isEditMode() {
        return editMode;
    };
    
    /**
     * Only set in onResume from the "again" extra (false when absent), so it reads false before
     * the first resume.
     */
    public boolean isAgain() {
        return again;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent  intent = getIntent();
        bookId = intent.getStringExtra("id");
        bookName = intent.getStringExtra("name");
        thumbUrl = intent.getStringExtra("thumb");
        again = intent.getBooleanExtra("again", false);
        // Only the presence of "position" matters, not its value: any such extra opens the
        // illustration page at index 2.
        if(intent.hasExtra("position")) {
            viewPager.setCurrentItem(2);
        }
        
        // Reports this page's resume under pageName to the statistics helpers; onPause reports the
        // matching pause to two of them.
        UmengPageStats.onActivityResume(this, pageName);
        UmengEventStats.onActivityResume(this, pageName);
        UmengAccountHelper.onActivityResume(this, pageName);
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    };

    @Override
    protected void onPause() {
        super.onPause(); 
        UmengPageStats.onActivityPause(this, pageName);
        UmengEventStats.onActivityPause(this, pageName);
    };
}
