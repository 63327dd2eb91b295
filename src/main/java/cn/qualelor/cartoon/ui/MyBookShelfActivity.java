/*
 * Hosts a cartoon shelf and a novel shelf as two tabs switched by a pair of radio buttons, plus an
 * edit icon and a done label in the title bar. An intent extra picks the starting shelf by
 * simulating a click on the matching radio button. The edit controls start edit mode in the shelf
 * behind the checked radio or end it there. Both shelves report edit-mode changes back through
 * setEditMode. setupCallbacks registers update listeners with the cartoon and novel collect
 * managers, then starts their syncs.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragmentActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import com.netlib.http.core.RequestQueue;

public class MyBookShelfActivity extends BaseFragmentActivity implements OnClickListener,
        FragmentNewBookShelf.EditModeListener, FragmentNovelBookShelf.EditModeListener {
    
    Fragment cartoonFragment, novelFragment;
    FragmentNovelBookShelf novelShelf;
    FragmentNewBookShelf cartoonShelf;
    ImageView cartoonRedPoint, novelRedPoint;
    
    
    
    /**
     * 返回按钮布局
     */
    private RelativeLayout backLayout;
    /**
     * 当前选中的tab
     */
    protected TabType currentTab;
    
    
    private RadioButton cartoonRadio;
    
    private RadioButton novelRadio;
    
    ImageView editIcon;
    TextView editComplete;
    
    /**
     * Intent extra key; true opens the cartoon shelf, false or absent opens the novel shelf.
     */
    protected static final String EXTRA_BOOKSHELF_TYPE = "bookshelftype";
    
    private boolean bookshelfType;
    //从我的界面进入，加这个参数判断进去的是哪一个书架，true为漫画，false为小说
    
    
    private RequestQueue bookshelfHelper;
    
    
    public void onEditModeChanged2(boolean flag) {
        setEditMode(flag);
    }
    
    @Override
    public void onEditModeChanged(boolean flag) {
        setEditMode(flag);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_book_shelf);
        // Defaults to false, so an intent without the extra opens the novel shelf.
        bookshelfType = getIntent().getBooleanExtra(MyBookShelfActivity.EXTRA_BOOKSHELF_TYPE, false);
        bookshelfHelper = new RequestQueue(this);
        createTab("tab_bookself", R.id.tab_bookself,
                TAB_BOOKSHELF);
        createTab("tab_novel", R.id.tab_novel,
                TAB_NOVEL);
        selectTab(TAB_BOOKSHELF);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Matches the tab selected just above, so the onClick guard does not select it again.
        currentTab = TabType.TabLayout_BookShelf;
        cartoonRedPoint = (ImageView)findViewById(R.id.cartoon_red_point);
        novelRedPoint = (ImageView)findViewById(R.id.novel_red_point);
        // Shelf fragments are looked up by their container ids and cast to their concrete types
        // for the edit-mode calls.
        cartoonFragment = getSupportFragmentManager().findFragmentById(R.id.tab_bookself);
        novelFragment = getSupportFragmentManager().findFragmentById(R.id.tab_novel);
        novelShelf = (FragmentNovelBookShelf)novelFragment;
        cartoonShelf = (FragmentNewBookShelf)cartoonFragment;
        editIcon = (ImageView)findViewById(R.id.edit_icon);
        // Starts edit mode in the shelf behind the checked radio, then swaps the edit icon for the
        // done label.
        editIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (cartoonRadio.isChecked()) {
                    cartoonShelf.enterEdit();
                } else {
                    novelShelf.enterEditMode();
                }
                setEditMode(true);
            }
        });
        editComplete = (TextView)findViewById(R.id.edit_complete);
        editComplete.setVisibility(View.GONE);
        // Hides the done label and ends editing in the visible shelf; onClick also triggers this
        // through performClick on every radio click.
        editComplete.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setEditMode(false);
                if (cartoonRadio.isChecked()) {
                    cartoonShelf.cancelEdit();
                } else {
                    novelShelf.exitEditMode();
                }
            }
        });
        
        cartoonRadio = (RadioButton) findViewById(R.id.cartoon_rbtn);
        novelRadio = (RadioButton) findViewById(R.id.novel_rbtn);
        // The cartoon radio starts checked and white, before the intent extra picks the real
        // starting tab.
        cartoonRadio.setChecked(true);
        cartoonRadio.setTextColor(getResources().getColor(R.color.white));
        cartoonRadio.setOnClickListener(this);
        novelRadio.setOnClickListener(this);
        
        // performClick runs onClick, which switches the shelf when needed, updates the colours and
        // leaves edit mode.
        if (bookshelfType) {
            cartoonRadio.performClick();
        } else {
            novelRadio.performClick();
        }
        setupCallbacks();
    }

    public void setupCallbacks() {
        
        // Registers listeners under keys 1 and 2 on each manager, then starts the cartoon sync and
        // the novel load through bookshelfHelper.
        CollectManager.tabUpdater.register(Integer.valueOf(1), new CartoonShelfListener(this), null);

        CollectManager.tabUpdater.register(Integer.valueOf(2), new CartoonShelfRefreshListener(this), null);
        CollectManager2.collectNotifier.register(Integer.valueOf(1), new NovelShelfListener(this), null);
        
        CollectManager2.collectNotifier.register(Integer.valueOf(2), new NovelShelfRefreshListener(this), null);
        CollectManager.syncCollects(this);
        
        CollectManager2.loadCollects(this, bookshelfHelper);
    }
    
    @Override
    protected void onTabSelected(int index, TabInfo metaFragment) {
        // Caches each tab's info by index so createTabInfo can return it later.
        tabs[index] = metaFragment;
    }
    
    @Override
    protected TabInfo createTabInfo(int index) {
        return tabs[index];
    }
    
    
    /**
     * Shows exactly one of the edit icon and the done label: the label while editing, the icon
     * otherwise.
     */
    public void setEditMode(boolean isEditMode) {
        if (isEditMode) {
            editIcon.setVisibility(View.GONE);
            editComplete.setVisibility(View.VISIBLE);
        } else {
            editIcon.setVisibility(View.VISIBLE);
            editComplete.setVisibility(View.GONE);
        }
    }
    
    protected static final int TAB_BOOKSHELF = 0;
    protected static final int TAB_NOVEL = 1;
    /**
     * Slots filled by onTabSelected; only TAB_BOOKSHELF (0) and TAB_NOVEL (1) are used here.
     */
    protected TabInfo[] tabs = new TabInfo[4];
    
    
    public static enum TabType {
        TabLayout_BookShelf, TabLayout_Novel
    }
    
    /**
     * 根据目前所处的Tab修改文字颜色
     */
    public void updateTabColors() {
        if (cartoonRadio.isChecked()) {
            cartoonRadio.setTextColor(getResources().getColor(R.color.white));
            novelRadio.setTextColor(getResources().getColor(
                    R.color.bookshelf_cartoon_novel));
        } else if (novelRadio.isChecked()) {
            cartoonRadio.setTextColor(getResources().getColor(R.color.bookshelf_cartoon_novel));
            novelRadio.setTextColor(getResources().getColor(R.color.white));
        }
    }
    
    /**
     * Handles both radio buttons and keeps them mutually exclusive by setting both checked states
     * by hand.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cartoon_rbtn:
                cartoonRadio.setChecked(true);
                novelRadio.setChecked(false);
                // Switches only when the tab actually changes, so clicking the radio that is
                // already active does not reselect the fragment or refresh it.
                if (currentTab != TabType.TabLayout_BookShelf) {
                    currentTab = TabType.TabLayout_BookShelf;
                    // 设置当前fragment
                    selectTab(TAB_BOOKSHELF);
                    CollectManager.refresh();
                }
                break;
            case R.id.novel_rbtn:
                cartoonRadio.setChecked(false);
                novelRadio.setChecked(true);
                if (currentTab != TabType.TabLayout_Novel) {
                    currentTab = TabType.TabLayout_Novel;
                    // 设置当前fragment
                    selectTab(TAB_NOVEL);
                    // Clears CollectManager2's flags, which the novel shelf's checkTab reads
                    // before loading, so its pages can load again.
                    CollectManager2.clearFlags();
                }
                break;
        }
        // Runs on every click, even without a tab change, so colours and edit controls always
        // match the checked radio.
        updateTabColors();
        setEditMode(false);
        // Ends any edit mode in the shelf behind the radio that is now checked.
        editComplete.performClick();
    }
}
