/*
 * Shows the cartoon and novel collections of the user named by the targetid extra, on two tabs
 * switched by a pair of radio buttons. onCreate registers both tabs with the base class and
 * selects the cartoon tab. It then fetches the two fragments hosted by the tab containers and asks
 * each to load that user's collection. Finally it switches to the novel tab when the iscartoon
 * extra is false or absent. currentTab records the visible tab so that clicking the active button
 * does not select it again, and updateTabColors paints the checked button white.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.ui.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class TaBookShelfActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private RadioButton cartoonTabButton, novelTabButton;
    protected static final int TAB_CARTOON = 0;
    protected static final int TAB_NOVEL = 1;
    /**
     * onClick keeps this in step with the radio buttons and compares it to skip reselecting the
     * tab already shown.
     */
    protected TabType currentTab;
    private boolean isCartoon;
    private TaNovelCollectFragment novelCollectFragment;
    private TaCartoonCollectFragment cartoonCollectFragment;
    private int targetId;
    private Fragment cartoonFragment;
    private Fragment novelFragment;
    public static List<NovelBookCollect> novelCollects = new ArrayList<NovelBookCollect>();

    public static List<CollectBook> bookShelfItems = new ArrayList<CollectBook>();

    public enum TabType {
        TabLayout_BookShelf, TabLayout_Novel
    };

    /**
     * Indexed by the tab constants, and only slots 0 and 1 are used here. onTabSelected stores the
     * TabInfo that the base class passes in, and createTabInfo hands the stored one back.
     */
    protected TabInfo[] tabHolders = new TabInfo[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ta_book_shelf);
        isCartoon = getIntent().getBooleanExtra("iscartoon",false);
        targetId = getIntent().getIntExtra("targetid", 0);
        createTab("tab_bookself", R.id.tab_bookself, TAB_CARTOON);

        createTab("tab_novel", R.id.tab_novel, TAB_NOVEL);

        // 默认显示书架
        selectTab(TAB_CARTOON);
        currentTab = TabType.TabLayout_BookShelf;
        // The fragments are looked up by the tab container ids and cast directly, so a container
        // holding any other fragment type would throw ClassCastException.
        cartoonFragment = getSupportFragmentManager().findFragmentById(R.id.tab_bookself);
        novelFragment = getSupportFragmentManager().findFragmentById(R.id.tab_novel);
        novelCollectFragment = (TaNovelCollectFragment) novelFragment;
        cartoonCollectFragment = (TaCartoonCollectFragment) cartoonFragment;
        // Both collections load at start, so switching tabs later does not trigger a request.
        cartoonCollectFragment.loadCollects(targetId);
        novelCollectFragment.loadCollects(this, targetId);
        // 默认显示书架
        cartoonTabButton = (RadioButton)findViewById(R.id.cartoon_rbtn);
        novelTabButton = (RadioButton)findViewById(R.id.novel_rbtn);
        cartoonTabButton.setChecked(true);
        cartoonTabButton.setTextColor(getResources().getColor(R.color.white));
        cartoonTabButton.setOnClickListener(this);
        novelTabButton.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TaBookShelfActivity.this.finish();
            }
        });
        // This runs after the listeners are set, because performClick switches tabs only through
        // onClick.
        if (!isCartoon) {
            novelTabButton.performClick();
        }
    }


    @Override
    protected void onTabSelected(int tabIndex, TabInfo tabInfo) {
        tabHolders[tabIndex] = tabInfo;
    }

    @Override
    protected TabInfo createTabInfo(int index) {
        return tabHolders[index];
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cartoon_rbtn:
                cartoonTabButton.setChecked(true);
                novelTabButton.setChecked(false);
                if (currentTab != TabType.TabLayout_BookShelf) {
                    currentTab = TabType.TabLayout_BookShelf;
                    // 选中"书架"
                    selectTab(TAB_CARTOON);
                }
                break;
            case R.id.novel_rbtn :
                cartoonTabButton.setChecked(false);
                novelTabButton.setChecked(true);
                if (currentTab != TabType.TabLayout_Novel) {
                    currentTab = TabType.TabLayout_Novel;
                    // 选中小说
                    selectTab(TAB_NOVEL);
                }
                break;
            default:
                break;
        }
        // Runs on every click, including the default branch, so the text colours always follow the
        // checked state.
        updateTabColors();
    }
    public void updateTabColors() {
        if (cartoonTabButton.isChecked()) {
            cartoonTabButton.setTextColor(getResources().getColor(R.color.white));
            novelTabButton.setTextColor(getResources().getColor(R.color.bookshelf_cartoon_novel));
        } else if (novelTabButton.isChecked()) {
            cartoonTabButton.setTextColor(getResources().getColor(R.color.bookshelf_cartoon_novel));
            novelTabButton.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
