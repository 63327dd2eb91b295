/*
 * Hosts two tabs showing the cartoon and novel collections of the user given by the "targetid"
 * extra. onCreate registers both tabs, selects the cartoon tab, and passes the target id to both
 * fragments found in the layout. Then, unless the "iscartoon" extra is true, it simulates a click
 * on the novel button so that onClick switches tabs. onClick keeps the radio buttons, currentTab
 * and the selected tab in step, and updateTabColors recolours the buttons after every click.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.model.CartoonCollect;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;

import java.util.ArrayList;
import java.util.List;

public class TaBookShelfActivity extends BaseActivity2 implements View.OnClickListener{
    protected static final int cartoonTab = 0;
    protected static final int novelTab = 1;
    private RadioButton cartoonButton;
    private RadioButton novelButton;
    private Fragment cartoonPage;
    private Fragment novelPage;
    private boolean isCartoon;

    /**
     * Four slots, though only indexes 0 and 1 are filled here. setTab and getTab index the array
     * directly, so an index outside 0..3 throws.
     */
    protected ShelfItem[] tabs = new ShelfItem[4];
    public static List<NovelBookCollect> novelBooks = new ArrayList<NovelBookCollect>();
    public static List<CartoonCollect> cartoonBooks = new ArrayList<CartoonCollect>();
    private TaNovelCollectFragment novelFragment;
    private TaCartoonCollectFragment cartoonFragment;
    private int targetId;

    public enum BookShelfTab{
        TabLayout_BookShelf,
        TabLayout_Novel
    }
    protected BookShelfTab currentTab;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ta_book_shelf);

        // A missing extra defaults to false, so the page then opens on the novel tab.
        isCartoon = this.getIntent().getBooleanExtra("iscartoon",false);
        targetId = this.getIntent().getIntExtra("targetid",0);

        addTab("tab_bookself", R.id.tab_bookself, cartoonTab);
        addTab("tab_novel", R.id.tab_novel, novelTab);

        selectTab(0);
        // currentTab must match the selected tab, so that the later novel click sees a change and
        // calls selectTab(1).
        currentTab = TaBookShelfActivity.BookShelfTab.TabLayout_BookShelf;

        cartoonPage = getSupportFragmentManager().findFragmentById(R.id.tab_bookself);
        novelPage = getSupportFragmentManager().findFragmentById(R.id.tab_novel);
        // These casts need the layout to host exactly these fragment types under these ids; a
        // mismatched fragment type throws here.
        novelFragment = (TaNovelCollectFragment)novelPage;
        cartoonFragment =(TaCartoonCollectFragment) cartoonPage;
        cartoonFragment.setTargetId(targetId);
        novelFragment.setTargetId(this,targetId);
        cartoonButton = (RadioButton)findViewById(R.id.cartoon_rbtn);
        novelButton = (RadioButton)findViewById(R.id.novel_rbtn);
        cartoonButton.setChecked(true);
        cartoonButton.setTextColor(getResources().getColor(R.color.white));
        cartoonButton.setOnClickListener(this);
        novelButton.setOnClickListener(this);

        RelativeLayout mReturn = (RelativeLayout)findViewById(R.id.back_layout);
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // performClick runs onClick with the novel button, which switches the tab and recolours
        // both buttons.
        if(!isCartoon){
            novelButton.performClick();
        }

    }



    @Override
    protected void setTab(int index, ShelfItem item) {
        tabs[index] = item;
    }

    @Override
    protected ShelfItem getTab(int index) {
        return tabs[index];
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cartoon_rbtn:
                cartoonButton.setChecked(true);
                novelButton.setChecked(false);
                // Clicking the current tab again only re-checks the buttons; selectTab runs only
                // when the tab actually changes.
                if (currentTab != BookShelfTab.TabLayout_BookShelf) {
                    currentTab = BookShelfTab.TabLayout_BookShelf;
                    selectTab(0);
                    break;
                } else {
                    break;
                }
            case R.id.novel_rbtn:
                cartoonButton.setChecked(false);
                novelButton.setChecked(true);
                if (currentTab != BookShelfTab.TabLayout_Novel) {
                    currentTab = BookShelfTab.TabLayout_Novel;
                    selectTab(1);
                    break;
                } else {
                    break;
                }
                default:
                    break;
        }
        // Runs on every click, including the default case.
        updateTabColors();
    }



    public void updateTabColors() {

        // The checked button gets white text and the other gets the shelf colour. If neither is
        // checked, the colours stay as they are.
        if (cartoonButton.isChecked()) {
            cartoonButton.setTextColor(getResources().getColor(R.color.white));
            novelButton.setTextColor(getResources().getColor(R.color.bookshelf_cartoon_novel));
        } else if (novelButton.isChecked()) {
            cartoonButton.setTextColor(getResources().getColor(R.color.bookshelf_cartoon_novel));
            novelButton.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
