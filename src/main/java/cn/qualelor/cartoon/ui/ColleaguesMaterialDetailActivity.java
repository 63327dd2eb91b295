/*
 * Shows one book's chapters in a list and the materials of the selected chapter in a grid, lets
 * the user pick material images, and passes the picked paths to EditorMainActivity. onCreate reads
 * the book id and the one-pick flag, starts loading the source URL, and then loads the book header
 * and the chapter list; the chapter callback selects chapter 0 and fills the grid. Selection lives
 * in checkedStates, keyed "chapter-material" and shared by reference with both adapters, and in
 * selectedPaths, whose size drives the counter text and the edit button. The sort button reverses
 * the chapter list and moves the keys so the marks follow their chapters.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterAdapter;
import cn.qualelor.cartoon.adapter.MaterialAdapter;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.loader.BookLoader;
import cn.qualelor.cartoon.loader.ChapterLoader;
import cn.qualelor.cartoon.loader.HeadLoadTask;
import cn.qualelor.cartoon.loader.MaterialLoader;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.MaterialItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.ScrollGridView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for its own button clicks, and for the end of the edit button's slide-in, which starts a
 * short settle step.
 */
public class ColleaguesMaterialDetailActivity extends BaseActivity implements View.OnClickListener,
        Animation.AnimationListener {

    private TextView chooseText, editText;

    private View backLayout;

    private TextView titleText;

    private SimpleDraweeView coverImage;

    private ListView detailListView;

    private ScrollGridView materialGridView;

    private RelativeLayout sortLayout;

    private ImageView sortImage;

    protected ChapterAdapter chapterAdapter;

    protected MaterialAdapter materialAdapter;

    /**
     * Book id from the "bookid" extra; -1 means it was not given, and loadBook and loadChapters
     * then stop with an error toast.
     */
    protected int bookId = -1;

    protected BookInfo bookInfo;

    /**
     * Chapters in display order, appended by the chapter loader callback and reversed in place by
     * sortChapters; the ChapterAdapter is built over this same list object.
     */
    protected List<CartoonBookChapterInfo> chapterList = new ArrayList<CartoonBookChapterInfo>();


    /**
     * Selection marks keyed "chapterPosition-materialPosition", so "2-5" is the sixth material of
     * the third listed chapter; false marks a cell that was unchecked or refused. The same map
     * goes to every ChapterAdapter and MaterialAdapter and is never reassigned; sortChapters
     * rewrites its contents with clear and putAll.
     */
    HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

    /**
     * Prefix of the counter text; toggleSelection appends the selected count and then "/9" or
     * "/1".
     */
    private String selectedLabel = "已选择素材";

    /**
     * selectedPaths-用于记录已选择的图片路径
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * materialList-当前章节的素材列表
     */
    ArrayList<MaterialItem> materialList = new ArrayList<MaterialItem>();

    /**
     * Starts at the default source URL and is replaced when HeadLoadTask reports one; it is passed
     * to every MaterialAdapter and to the editor.
     */
    private String sourceUrl = ApiUrls2.DEFAULT_SRC_URL;

    /**
     * 为true时最多选择1张素材
     */
    private boolean needRequest = false;

    /**
     * True while the slide-in of the edit button has not played for the current run of selections;
     * set false after the slide-in and back to true when the selection becomes empty.
     */
    private boolean editVisible = true;

    /**
     * Sort direction, flipped by every sortChapters call; false makes the next tap play the 0 to
     * 180 degree turn, true the 180 to 360 one.
     */
    private boolean reversed;

    /**
     * Built on first use and then reused; turns the sort control from 180 back to 360 degrees.
     */
    RotateAnimation reverseAnimation = null;

    /**
     * Built on first use and then reused; turns the sort control from 0 to 180 degrees.
     */
    RotateAnimation forwardAnimation = null;

    /**
     * Material position of the pick in one-pick mode, taken from the second part of its key;
     * sortChapters joins it with a mirrored chapter index to move that mark.
     */
    String selectionSuffix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colleagues_material_detail);
        bookInfo = BookInfo.getInstance();
        bookId = getIntent().getIntExtra("bookid", -1);
        needRequest = getIntent().getBooleanExtra("isNeedRequest", false);
        // The source URL arrives asynchronously; until then the grid uses the default URL.
        loadSourceUrl();
        initViews();
        // The book header and the chapter list load independently; only the chapter callback
        // selects chapter 0 and first fills the material grid.
        loadBook(bookId);
        loadChapters(bookId, 0);
    }

    private void initViews() {
        TextView titleTview = (TextView) findViewById(R.id.title_txt);
        backLayout = (View) findViewById(R.id.back_layout);
        titleText = (TextView) findViewById(R.id.colleagues_material_title);
        coverImage = (SimpleDraweeView) findViewById(R.id.colleagues_material_cover);
        detailListView = (ListView) findViewById(R.id.meterail_detail_listview);
        materialGridView = (ScrollGridView) findViewById(R.id.colleagues_material_gridview);
        chooseText = (TextView) findViewById(R.id.colleagues_material_choose);
        editText = (TextView) findViewById(R.id.meterail_detail_edit);
        sortLayout = (RelativeLayout) findViewById(R.id.colleagues_material_detail_sort);
        sortImage = (ImageView) findViewById(R.id.colleagues_material_detail_sort_img);
        titleTview.setText(R.string.colleagues_material);
        // selectedPaths is still empty here, so the edit button starts hidden until
        // updateEditButton shows it.
        if (selectedPaths.size() == 0) {
            editText.setVisibility(View.GONE);
        }
        // The counter's limit matches the one toggleSelection enforces: 1 in one-pick mode,
        // otherwise 9.
        if (needRequest) {
            chooseText.setText("已选择素材0/1");
        } else {
            chooseText.setText("已选择素材0/9");
        }
        // Each chapter tap builds a new MaterialAdapter bound to that chapter's position, so the
        // grid reads checkedStates keys with that chapter index, and then reloads the grid with
        // that chapter's materials.
        chapterAdapter = new ChapterAdapter(this, bookId, chapterList, checkedStates, new ChapterAdapter.OnChapterClickListener() {

            @Override
            public void onChapterClick(final int position, View v, CartoonBookChapterInfo chapterInfo) {
                chapterAdapter.setSelectedPosition(position);
                chapterAdapter.notifyDataSetChanged();
                materialAdapter = null;
                materialAdapter = new MaterialAdapter(ColleaguesMaterialDetailActivity.this, sourceUrl, materialList, position, checkedStates);
                System.gc();
                materialGridView.setAdapter(materialAdapter);
                // Materials are requested only when a source URL is set; loadMaterials needs the
                // adapter assigned just above.
                if (sourceUrl != null) {
                    loadMaterials(chapterList.get(position).getCid());
                }

                // The click listener is replaced on every chapter tap so that the chapter position
                // it captures matches the adapter just set.
                materialGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position1, long id) {
                        toggleSelection(position, position1);
                    }
                });
            }

        });
        detailListView.setAdapter(chapterAdapter);

        setListeners();
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        sortLayout.setOnClickListener(this);
    }

    protected void loadSourceUrl() {
        // If the load fails, sourceUrl keeps its default value.
        new HeadLoadTask(this, 0, new HeadLoadTask.HeadLoadCallback() {
            @Override
            public void onHeadLoaded(String url) {
                sourceUrl = url;
            }

            @Override
            public void onHeadFailed(String result) {

            }
        }).execute();
    }

    /**
     * 选择/取消素材
     *
     * @param position  章节位置
     * @param position1 素材位置
     */
    private void toggleSelection(int position, int position1) {
        // Chapter 2 and material 5 give the key "2-5".
        final String key = position + "-" + position1;
        // Multi-pick mode allows up to 9 paths. Below the limit a tap flips the mark and adds or
        // removes the material's path. At the limit only unchecking works, and any other tap
        // stores false and shows a toast.
        if (needRequest == false) {
            if (selectedPaths.size() < 9) {
                if (checkedStates.containsKey(key)) {
                    // 存在标记了选择的位置
                    if (checkedStates.get(key)) {
                        // 原选择恢复
                        checkedStates.put(key, false);
                        // List.remove(Object) drops the first equal path string.
                        selectedPaths.remove(materialList.get(position1).getPath());
                        chooseText.setText(selectedLabel + selectedPaths.size() + "/9");
                    } else {
                        // 新选择
                        checkedStates.put(key, true);
                        selectedPaths.add(materialList.get(position1).getPath());
                        chooseText.setText(selectedLabel + selectedPaths.size() + "/9");
                    }
                } else {
                    // 不存在标记了选择的位置
                    checkedStates.put(key, true);
                    selectedPaths.add(materialList.get(position1).getPath());
                    chooseText.setText(selectedLabel + selectedPaths.size() + "/9");
                }
            } else if (checkedStates.containsKey(key)) {
                // 选择已满-有标记
                if (checkedStates.get(key)) {
                    // 原选择恢复
                    checkedStates.put(key, false);
                    selectedPaths.remove(materialList.get(position1).getPath());
                    chooseText.setText(selectedLabel + selectedPaths.size() + "/9");
                } else {
                    // 提示信息
                    checkedStates.put(key, false);
                    AppUtils.showToast(ColleaguesMaterialDetailActivity.this, "素材最多选择9张", 1);
                }
            } else {
                // 选择已满
                checkedStates.put(key, false);
                AppUtils.showToast(ColleaguesMaterialDetailActivity.this, "素材最多选择9张", 1);
            }
        } else {
            // One-pick mode follows the same flow with a limit of 1, and each new pick also
            // records its material position in selectionSuffix.
            if (selectedPaths.size() < 1) {
                if (checkedStates.containsKey(key)) {
                    // 存在标记了选择的位置
                    if (checkedStates.get(key)) {
                        this.checkedStates.put(key, false);
                        this.selectedPaths.remove(materialList.get(position1).getPath());
                        this.chooseText.setText(selectedLabel + selectedPaths.size() + "/1");
                    } else {
                        // 新选择
                        this.checkedStates.put(key, true);
                        // The key "3-7" stores "7" here.
                        selectionSuffix = key.split("-")[1];
                        this.selectedPaths.add(materialList.get(position1).getPath());
                        this.chooseText.setText(selectedLabel + selectedPaths.size() + "/1");
                    }
                } else {
                    // 不存在标记了选择的位置
                    checkedStates.put(key, true);
                    this.selectionSuffix = key.split("-")[1];
                    this.selectedPaths.add(materialList.get(position1).getPath());
                    this.chooseText.setText(selectedLabel + selectedPaths.size() + "/1");
                }
            } else if (checkedStates.containsKey(key)) {
                // 选择已满-有标记
                if (checkedStates.get(key)) {
                    // 原选择恢复
                    checkedStates.put(key, false);
                    this.selectedPaths.remove(materialList.get(position1).getPath());
                    this.chooseText.setText(selectedLabel + selectedPaths.size() + "/1");
                } else {
                    // 提示信息
                    checkedStates.put(key, false);
                    AppUtils.showToast(ColleaguesMaterialDetailActivity.this, "素材最多选择1张", 1);
                }
            } else {
                // 选择已满
                checkedStates.put(key, false);
                AppUtils.showToast(ColleaguesMaterialDetailActivity.this, "素材最多选择1张", 1);
            }

        }
        // Both adapters read checkedStates, so both redraw; the edit button then follows the new
        // count.
        materialAdapter.notifyDataSetChanged();
        this.chapterAdapter.notifyDataSetChanged();
        updateEditButton();
    }

    /**
     * 更新编辑按钮的显示
     */
    private void updateEditButton() {

        // First selection after an empty state: the button is shown and slides up from twice its
        // own height below. Only this animation has the listener, so onAnimationEnd runs after it.
        if (selectedPaths.size() > 0 && this.editVisible) {
            this.editText.setVisibility(View.VISIBLE);
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 2.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setAnimationListener(this);
            translateAnimation.setDuration(200);
            translateAnimation.setInterpolator(new AccelerateInterpolator());
            translateAnimation.setFillAfter(true);
            this.editText.startAnimation(translateAnimation);
            editVisible = false;
        } else if (selectedPaths.size() == 0) {
            // Empty selection: the slide-out is started and cleared at once, so the button just
            // disappears, and the next selection plays the slide-in again.
            TranslateAnimation translateAnimation2 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 2.0f);
            translateAnimation2.setDuration(200);
            translateAnimation2.setInterpolator(new AccelerateInterpolator());
            translateAnimation2.setFillAfter(true);
            this.editText.startAnimation(translateAnimation2);
            this.editText.clearAnimation();
            this.editText.setVisibility(View.GONE);
            editVisible = true;
        } else if (selectedPaths.size() > 0 && !editVisible) {
            // Later selections only keep the button visible, without replaying the slide.
            this.editText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs when the slide-in ends and moves the button down by 0.3 of its height over 50 ms;
        // fillAfter keeps it at that offset.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.3f);
        translateAnimation.setDuration(50);
        translateAnimation.setFillAfter(true);
        this.editText.startAnimation(translateAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    protected void loadBook(int bookid) {
        // -1 is the default onCreate uses when the extra is missing; no request is made.
        if (bookid == -1) {
            AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
        }
        AppContext appContext = AppUtils.getAppContext(this);
        int loginId = appContext.getLoginId();
        // Results go into the shared BookInfo instance; a null book or a failure leaves the title
        // and cover unchanged.
        BookLoader bookLoader = new BookLoader(appContext, bookid, bookInfo,
                new BookLoader.BookLoaderCallback() {

                    @Override
                    public void onBookLoaded(BookInfo book) {
                        if (book != null) {
                            showBookInfo(book);
                        }
                    }

                    @Override
                    public void onLoadFailed() {

                    }

                }, true, loginId);
        bookLoader.execute();
    }

    protected void loadChapters(int bookid, final int position) {
        if (bookid == -1) {
            AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
        }
        AppContext appContext = AppUtils.getAppContext(this);
        ChapterLoader chapterLoader = new ChapterLoader(appContext, bookid, bookInfo,
                new ChapterLoader.ChapterLoadCallback() {

                    @Override
                    public void onBookLoaded(BookInfo book) {
                        // Chapters are appended to chapterList rather than replacing it, so the
                        // list grows by every chapter the book returns.
                        int sourcesize = book.getChapterList().size();
                        for (int i = 0; i <= sourcesize - 1; i++) {
                            chapterList.add(book.getChapterList().get(i));
                        }

                        // Chapter 0 is selected, and the grid gets an adapter for position 0 whose
                        // click handler also passes chapter 0.
                        chapterAdapter.setSelectedPosition(0);
                        chapterAdapter.notifyDataSetChanged();

                        if (sourceUrl != null && chapterList.size() >= 0) {
                            materialAdapter = null;
                            materialAdapter = new MaterialAdapter(ColleaguesMaterialDetailActivity.this, sourceUrl, materialList, 0, checkedStates);
                            System.gc();
                            materialGridView.setAdapter(materialAdapter);
                            // With no chapters the grid gets an empty adapter and no material
                            // request is made.
                            if (chapterList.size() > 0) {
                                loadMaterials(chapterList.get(0).getCid());
                            }

                            materialGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    toggleSelection(0, position);
                                }
                            });

                        }

                    }

                    @Override
                    public void onLoadFailed() {

                    }

                    @Override
                    public void onChapterLoaded(int bookid, int chapterid,
                                                CartoonBookChapterInfo chapter) {

                    }

                });
        chapterLoader.execute();
    }

    protected void loadMaterials(int sourceid) {
        AppContext appContext = AppUtils.getAppContext(this);
        // Each caller sets a new materialAdapter just before calling here, so this reference
        // identifies the request.
        final MaterialAdapter requestAdapter = materialAdapter;
        // The grid is emptied at once, so the previous chapter's materials do not stay on screen
        // while the request runs.
        materialList.clear();
        materialAdapter.notifyDataSetChanged();
        MaterialLoader materialLoader = new MaterialLoader(appContext, sourceid, new MaterialLoader.MaterialLoadCallback() {
            @Override
            public void onMaterialsLoaded(ArrayList<MaterialItem> mList) {
                // Refills the list shared with the current materialAdapter in place. Results of a
                // load started for an earlier adapter are dropped.
                if (requestAdapter != materialAdapter) {
                    return;
                }
                materialList.clear();
                materialList.addAll(mList);
                materialAdapter.notifyDataSetChanged();
            }
        });
        materialLoader.execute();
    }


    private void showBookInfo(BookInfo book) {
        // The cover comes from the book's thumb string, parsed as a Uri and loaded by the Fresco
        // view.
        titleText.setText(book.getTitle());
        Uri imgUri = Uri.parse(book.getThumb());
        coverImage.setImageURI(imgUri);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                this.finish();
                break;
            case R.id.meterail_detail_edit:
                // The chosen paths go as a string ArrayList extra with type 0 and the current
                // source URL; this screen keeps its selection after the editor opens.
                Intent intent = new Intent(ColleaguesMaterialDetailActivity.this,
                        EditorMainActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("paths", selectedPaths);
                intent.putExtra("srcUrl", sourceUrl);
                startActivity(intent);
                break;
            case R.id.colleagues_material_detail_sort:
                sortChapters(reversed);
                break;
            default:
                break;
        }

    }

    private void sortChapters(boolean reversed) {
        int selectedPosition = -1;
        // Does nothing with no chapters or no adapter; refreshMaterialGrid below reads chapter 0,
        // so this check is its guard.
        if (chapterList.size() > 0 && this.chapterAdapter != null) {
            // Reversing in place keeps the ChapterAdapter bound to the same list.
            Collections.reverse(chapterList);
            if (!needRequest) {
                // Multi-select keys are mirrored to the chapters' new positions in place, so the
                // adapters keep sharing the same map.
                HashMap<String, Boolean> mirrored = new HashMap<String, Boolean>();
                // With 5 chapters, the key "1-3" becomes "3-3" because 4 - 1 = 3.
                for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {
                    String[] keys = entry.getKey().split("-");
                    mirrored.put(((chapterList.size() - 1) - Integer.parseInt(keys[0])) + "-" + keys[1],
                            entry.getValue());
                }
                checkedStates.clear();
                checkedStates.putAll(mirrored);
            }
            // The top chapter, formerly the last one, becomes selected, and its materials load
            // into a new adapter.
            chapterAdapter.setSelectedPosition(0);
            refreshMaterialGrid();
            // The turn depends on direction: reversed true turns the control from 180 back to 360
            // degrees, false turns it from 0 to 180; fillAfter keeps the final angle.
            if (this.reversed) {
                if (this.reverseAnimation == null) {
                    this.reverseAnimation = new RotateAnimation(
                            180.0f,
                            360.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }
                this.reverseAnimation.setDuration(500);
                this.reverseAnimation.setFillAfter(true);
                sortLayout
                        .startAnimation(this.reverseAnimation);
                // Takes the chapter index of a true entry, the last one met in map order; if none
                // is true it stays -1, the key it forms is not in the map, and nothing moves.
                int position = -1;
                for (Map.Entry<String, Boolean> entry : checkedStates
                        .entrySet()) {
                    String[] keys = entry.getKey().split("-");
                    if (entry.getValue()) {
                        position = Integer.parseInt(keys[0]);
                    }
                }
                // Moves the true mark to the mirrored chapter: with 5 chapters, "1-7" becomes
                // false and "3-7" becomes true, and the false key stays in the map.
                int selectedPositionR = ((chapterList.size() - 1) - position);
                final String key = selectedPositionR + "-" + this.selectionSuffix;
                final String key2 = position + "-" + this.selectionSuffix;
                if (checkedStates.containsKey(key2)
                        && checkedStates.get(key2)) {
                    this.checkedStates.put(key2, false);
                    checkedStates.put(key, true);
                }
                this.reversed = false;
            } else {
                if (this.forwardAnimation == null) {
                    this.forwardAnimation = new RotateAnimation(
                            0.0f,
                            180.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }
                this.forwardAnimation.setDuration(500);
                this.forwardAnimation.setFillAfter(true);

                sortLayout
                        .startAnimation(this.forwardAnimation);
                for (Map.Entry<String, Boolean> entry : checkedStates
                        .entrySet()) {
                    String[] keys = entry.getKey().split("-");
                    if (entry.getValue()) {
                        selectedPosition = Integer.parseInt(keys[0]);
                    }
                }
                // Same mirroring as the other branch, with the roles of the two key names swapped.
                int selectedPositionR = ((chapterList.size() - 1) - selectedPosition);
                final String key = selectedPosition + "-" + this.selectionSuffix;
                final String key2 = selectedPositionR + "-" + this.selectionSuffix;
                if (checkedStates.containsKey(key)
                        && checkedStates.get(key)) {
                    this.checkedStates.put(key, false);
                    checkedStates.put(key2, true);
                }
                this.reversed = true;
            }
            // Both adapters redraw with the moved marks.
            this.chapterAdapter.notifyDataSetChanged();
            materialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callers must make sure chapterList is not empty, because chapter 0's id is read without a
     * check.
     */
    private void refreshMaterialGrid() {
        if (sourceUrl != null && chapterList.size() >= 0) {
            materialAdapter = null;
            materialAdapter = new MaterialAdapter(ColleaguesMaterialDetailActivity.this, sourceUrl, materialList, 0, checkedStates);
            System.gc();
            materialGridView.setAdapter(materialAdapter);
            loadMaterials(chapterList.get(0).getCid());

            // The grid click is bound to chapter position 0, matching the position given to the
            // new adapter.
            materialGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    toggleSelection(0, position);
                }
            });

        }
    }
}
