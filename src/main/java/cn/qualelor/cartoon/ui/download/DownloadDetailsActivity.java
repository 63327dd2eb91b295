/*
 * Shows the downloaded and queued chapters of one comic book, chosen by the "id" intent extra.
 * Users can open finished chapters, pause or resume one chapter or all of them, and select and
 * delete chapters in an edit mode. onCreate gets the book's CartoonDownloadData from the
 * DownCartoonWaitQueue singleton and registers a listener whose callbacks reload the list and
 * refresh the bottom bars. It then builds the adapter over chapterItems and hands it the same
 * selectedIds array, so row check marks follow the selection. chapterItems is rebuilt by loadItems
 * from the two groups of the download data, and updateButtons and updateSelectAllText recompute
 * the bars from these two collections after each change.
 */
package cn.qualelor.cartoon.ui.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.DownloadDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api.NotificationHelper;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.DeleteDialog;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 下载详情页
 */

public class DownloadDetailsActivity extends BaseActivity {
    protected View backLayout;
    protected  TextView titleText;
    /**
     * Book whose chapters are listed. It is read from the "id" extra and keeps the int default 0
     * when that extra is absent.
     */
    private int bookId;
    /**
     * Per-book download data from the wait queue. Its two groups feed loadItems and its listener
     * drives the refreshes. It stays null when bookId is -1, and then the rest of the page is
     * never set up.
     */
    private CartoonDownloadData downloadManager = null;

    private AppContext appContext;

    /**
     * Time in milliseconds of the last accepted start-all click. It starts at 0, so the first
     * click always passes the five second throttle.
     */
    long lastClickTime;

    /**
     * List shown by the adapter. loadItems clears and refills this same instance in place instead
     * of assigning a new list, so the object passed to the adapter in onCreate stays the one in
     * use.
     */
    private List<DownloadTask> chapterItems;
    /**
     * Chapter ids ticked in edit mode, each mapped to the marker 100. SparseIntArray.get returns 0
     * for a missing key, so every selection test below compares against 0.
     */
    private SparseIntArray selectedIds = null;
    /**
     * Full chapter list of the book, fetched only when viewType is 1. It is used only to tell
     * whether a tapped chapter is the last one.
     */
    ArrayList<CartoonBookChapterInfo> chapterList;
    private DownCartoonWaitQueue downloadController;
    /**
     * A value of 0 opens chapters in ImagePagerActivity and any other value opens them in
     * TiaomanReadActivity; it is read from the "view_type" extra.
     */
    int viewType;


    private RecyclerView recyclerView;
    private DownloadDetailAdapter adapter;
    /**
     * True while the list shows check boxes. Row taps then toggle selection instead of opening or
     * pausing chapters, and handleChapterClick does nothing.
     */
    private boolean editMode;
    TextView startAllButton;
    TextView pauseAllButton;
    TextView selectAllButton;
    TextView deleteButton;
    private View deleteLayout;
    private View startPauseLayout;
    TextView editDeleteButton;
    TextView completeButton;
    RelativeLayout editLayout;
    public static int  requestCode = 333;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("DownloadDetailsActivity");
        setContentView(R.layout.download_details);
        appContext = AppUtils.getAppContext(this);


        // Records a page-view event when the page opens.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("进入下载详情页", "进入下载详情页");
        EventTracker.trackEvent(this, map, "event_cartoon_download_details_pv",
                "event_cartoon_download_details_uv", 248);

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitPage();

            }
        });
        titleText = (TextView) findViewById(R.id.title_txt);
        // Left blank until loadItems has found a task whose book title can be shown.
        titleText.setText("");

        editDeleteButton =  (TextView) findViewById(R.id.iv_delete);
        editDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("下载详情页_删除按钮", "下载详情页_删除按钮");
                EventTracker.trackEvent(DownloadDetailsActivity.this, map, "event_cartoon_download_details_del_pv", "event_cartoon_download_details_del_uv", 249);
                // Entering edit mode resets the bar texts and greys the delete button, since
                // nothing is selected yet; updateEditMode also clears selectedIds.
                selectAllButton.setText(R.string.bsAllSel);
                deleteButton.setText(R.string.bsDel);
                deleteButton.setTextColor(getResources().getColor(R.color.cdcdcd));
                editDeleteButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                editMode = true;
                updateEditMode();


            }
        });

        completeButton =  (TextView) findViewById(R.id.tv_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving edit mode drops the selection and the all-selected flag, so the next
                // edit session starts empty.
                selectedIds.clear();
                allSelected = false;
                editDeleteButton.setVisibility(View.VISIBLE);
                completeButton.setVisibility(View.GONE);
                editMode = false;

                updateEditMode();
            }
        });


        deleteLayout = findViewById(R.id.dl_del_layout);
        startAllButton =  (TextView) findViewById(R.id.tv_all_start);
        pauseAllButton =  (TextView) findViewById(R.id.tv_all_pause);
        selectAllButton =  (TextView) findViewById(R.id.tv_selectall);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not everything is selected, every listed chapter id is marked with 100;
                // otherwise the whole selection is cleared. The text is then recomputed from the
                // new selection size.
                if (!allSelected && chapterItems != null) {
                    selectedIds.clear();
                    for (int i = 0; i < chapterItems.size(); i++) {
                        DownloadTask task = chapterItems.get(i);
                        selectedIds.put(task.getId(), 100);
                    }
                    allSelected = true;
                    adapter.notifyDataSetChanged();
                    updateSelectAllText();

                } else {
                    adapter.notifyDataSetChanged();

                    selectedIds.clear();
                    allSelected = false;
                    updateSelectAllText();

                }
            }
        });
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is asked only when at least one chapter is selected; with an empty
                // selection the tap does nothing.
                if (selectedIds.size() > 0) {
                    showDeleteDialog();
                }
            }
        });

        editLayout = (RelativeLayout) findViewById(R.id.rl_edit);
        startPauseLayout = findViewById(R.id.dl_startpause_layout);
        startAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start-all is throttled to one accepted click per 5000 ms. For example, a click
                // 3000 ms after the last accepted one gives 3000 < 5000, so it only shows the
                // toast and does not move lastClickTime forward.
                long now = System.currentTimeMillis();
                if (now - lastClickTime>=5*1000) {
                    startOrPauseAll(true);
                    lastClickTime=now;
                }else{
                    // 防止频繁操作
                    Toast.makeText(DownloadDetailsActivity.this, "操作过于频繁，请休息一下", Toast.LENGTH_SHORT).show();
                }
            }
        });

        pauseAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause-all has no throttle.
                startOrPauseAll(false);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycle_View);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = getIntent();
        // When the extra is missing, bookId keeps 0 and the page still loads. Only the value -1
        // takes the error branch.
        if (intent.hasExtra("id")) {
            bookId = intent.getIntExtra("id", -1);
        }
        if (bookId == -1) {
            AppUtils.showToast(DownloadDetailsActivity.this, R.string.CartoonBookId_Error);

        } else {
            // Download data is fetched or created per book through the singleton queue, so other
            // screens working on the same book share it.
            downloadController = DownCartoonWaitQueue.getInstance();
                downloadManager = downloadController.getOrCreateDownData(bookId,this);
            // Each download event refreshes the bars. Added and removed items also rebuild
            // chapterItems through loadItems, while progress events only redraw the rows.
            downloadManager.setTaskListener(new CartoonDownloadData.DownloadTaskListener() {
                @Override
                public void onDefaultItemChanged(int index, DownloadTask item) {

                }

                @Override
                public void onItemRefreshed(int itemIndex, int index, DownloadGroup downloadList, DownloadTask item, ImagePageLoader event) {
                    updateSelectAllText();
                    updateButtons();
                }

                @Override
                public void onItemQueued(int itemIndex, int index, DownloadGroup downloadList, DownloadTask item) {
                    updateButtons();
                }
                @Override
                public void onItemProgress(int itemIndex, int index, long s, DownloadTask item, int totalPart) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateButtons();

                }

                @Override
                public void onItemAdded(int index, int itemIndex, CartoonBookChapterInfo chapterData, ImagePageLoader event, DownloadTask item) {
                    loadItems();
                    updateSelectAllText();
                }

                @Override
                public void onItemCompleted(int itemIndex, int index, DownloadGroup downloadList, DownloadTask item, int downloadState) {
                    updateSelectAllText();
                    updateButtons();

                }

                @Override
                public void onItemRemoved(int itemIndex, int index, DownloadGroup downloadList, DownloadTask item, boolean success,int downloadState) {
                    loadItems();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateSelectAllText();
                    updateButtons();

                }

                @Override
                public void onWaitingChanged(DownloadTask newWaitingItem, int waitingCount) {
                    // With exactly one waiting chapter, a progress notification is shown whose
                    // intent reopens this page for that chapter's book. With more than one, the
                    // existing notification for the book is updated with the "etc" text appended.
                    if (waitingCount == 1) {
                        String downloadtext = getResources().getString(R.string.down_loading) + " " + newWaitingItem.getBookTitle();
                        Intent intent = new Intent(DownloadDetailsActivity.this, DownloadDetailsActivity.class);
                        intent.putExtra("id", newWaitingItem.getBookId());
                        NotificationHelper.showProgressNotification(DownloadDetailsActivity.this, newWaitingItem.getBookId(), downloadtext, downloadtext, 100, 0, true, intent);
                    } else if (waitingCount > 1) {
                        String downloadtext = getResources().getString(R.string.down_loading) + " " + newWaitingItem.getBookTitle();
                        String notificationHint = downloadtext + " " + getResources().getString(R.string.etc);
                        NotificationHelper.updateProgress(newWaitingItem.getBookId(), notificationHint, 0L, 0L, 3);
                    }
                }
            });
            // chapterItems must exist before loadItems, which does nothing while it is null. The
            // first task after sorting supplies the page title.
            viewType = getIntent().getIntExtra("view_type", 0);
            chapterItems = new ArrayList<DownloadTask>();

            loadItems();
            if (chapterItems.size() > 0) {
                DownloadTask task = chapterItems.get(0);
                titleText.setText(task.getBookTitle());
            }
                // selectedIds is created only after the listener and the first load;
                // updateSelectAllText returns early while it is still null.
                selectedIds = new SparseIntArray();
            selectedIds.clear();
            adapter = new DownloadDetailAdapter(DownloadDetailsActivity.this, chapterItems, new DownloadDetailAdapter.OnDownloadDetailListener() {
                @Override
                public void onItemClick(View v,boolean checkedState, int pos) {
                    // In edit mode a tap toggles the row's chapter id. For example, if id 42 is
                    // unselected, get(42) returns 0 and 42 is put with 100; a second tap reads 100
                    // and deletes it.
                    if (editMode) {
                        DownloadTask task = chapterItems.get(pos);
                        int chapterId = task.getId();
                        if (selectedIds.get(chapterId) == 0) {
                            selectedIds.put(chapterId, 100);
                        } else {
                            selectedIds.delete(chapterId);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateSelectAllText();
                    }else{
                        DownloadTask task = chapterItems.get(pos);
                        // Finished chapters are opened right here and the method returns, so
                        // handleChapterClick gets only unfinished tasks from row taps.
                        if (task.isComplete()) {
                            System.out.println("---id----------"+ task.getChapterIndex());
                            if(viewType==0){
                                ImagePagerActivity.launchWithLogin(task.getBookId(), task.getId(), task.getChapterIndex(), DownloadDetailsActivity.this, task.getBookTitle(), task.getName(), null, true);
                            }else{
                                boolean isLastChapter = false;
                                // A chapter counts as last when its chapter index equals the size
                                // of the full list. For example, with 20 chapters, index 20 is
                                // last; with chapterList null it is never last.
                                if(null != chapterList && chapterItems.get(pos).getChapterIndex()==chapterList.size())
                                    isLastChapter =  true;
                                TiaomanReadActivity.start(task.getBookId(), task.getId(), task.getChapterIndex(),isLastChapter, DownloadDetailsActivity.this, task.getBookTitle(), task.getName(), null, true);
                            }
                            return;
                        }
                        // Unfinished tasks are paused, resumed or taken off the queue by
                        // handleChapterClick according to their state.
                        handleChapterClick(task);

                    }
                }

                @Override
                public void onDelete(DownloadTask task, int position) {
                    // Same toggle as a row tap in edit mode, but only this row is redrawn.
                    if (editMode) {
                        int chapterId = task.getId();
                        if (selectedIds.get(chapterId) == 0) {
                            selectedIds.put(chapterId, 100);
                        } else {
                            selectedIds.delete(chapterId);
                        }
                        adapter.notifyItemChanged(position);
                        updateSelectAllText();

                    }
                }

                @Override
                public void onPauseToggle(DownloadTask task,int position) {
                    // The row's pause button reuses the chapter-click logic, then redraws only its
                    // row.
                    handleChapterClick(task);
                    adapter.notifyItemChanged(position);
                }
            });
            // The adapter receives the same SparseIntArray that the handlers change, so its check
            // marks match selectedIds after each notify call.
            adapter.setCheckedStates(selectedIds);
            recyclerView.setAdapter(adapter);
            editMode=false;
            // Pushed so exitPage can tell whether this is the only activity left.
            ActivityStack.getInstance().push(this);


            // 判断是条漫还是卡通
            if (viewType == 1) {
                // The full chapter list is loaded only for the TiaomanReadActivity path, where the
                // last-chapter check needs it.
                chapterList = ((AppContext) getApplicationContext()).getApiClient().getChapterList(bookId,this);
            }

        }
    }

    /******
     * 章节点击事件处理
     */
    private void handleChapterClick(DownloadTask task) {
        // Does nothing in edit mode; each branch below handles one download state of the task.
        if(!editMode){
            int bookId = task.getBookId();
            int chapterId = task.getId();
            // A finished task opens in the reader chosen by viewType, with the same last-chapter
            // rule as the row tap.
            if (task.isComplete()) {
                if (!editMode) {
                    if(viewType==0){
                        ImagePagerActivity.launchWithLogin(task.getBookId(), task.getId(), task.getChapterIndex(), DownloadDetailsActivity.this, task.getBookTitle(), task.getName(), null, true);
                    }else{
                        boolean isLastChapter = false;
                        if(null != chapterList && task.getChapterIndex()==chapterList.size())
                            isLastChapter =  true;
                        TiaomanReadActivity.start(task.getBookId(), task.getId(), task.getChapterIndex(),isLastChapter, DownloadDetailsActivity.this, task.getBookTitle(), task.getName(), null, true);
                    }
                }
            } else if (task.isDownloading()) {
                // A running chapter is paused through its loader's download manager. If the queue
                // has no loader for the chapter, nothing happens.
                ImagePageLoader data = downloadController.getChapterTask(bookId, chapterId);
                if (data != null) {
                    data.getDownloadManager().pause();
                }
            } else if (task.isPaused()) {
                // 继续漫画下载
                CartoonHelper.createDownloadTask(this, task, downloadController, downloadManager);
            } else if (task.isWaiting()) {
                // 暂停漫画下载
                ImagePageLoader data = downloadController.takeChapterTask(bookId, chapterId);
                // A waiting chapter is paused only if the queue hands back its loader. The task is
                // then marked paused, removed from the queue, and the loader's chapter is reported
                // back to the download data.
                if (data != null) {
                    task.markPaused();
                    downloadController.removeChapterTask(bookId, chapterId);
                    downloadManager.updateDownloadingInfo(data.getChapterId(), data, this);
                }
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Downloads may move on while the page is hidden, so the rows and both bars are refreshed
        // on each return.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

        }
        updateSelectAllText();
        updateButtons();

    }

    /**
     * Starts every paused chapter when isstart is true, and otherwise pauses every downloading or
     * waiting chapter, following the same per-state steps as handleChapterClick.
     */
    public void startOrPauseAll(boolean isstart){
        // The body runs only when checkNetworkAndTip() returns false; otherwise the call has no
        // effect.
        if (!appContext.checkNetworkAndTip()) {
            if (isstart) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("下载详情页_全部开始按钮", "下载详情页_全部开始按钮");
                EventTracker.trackEvent(this, map, "event_cartoon_download_details_allstall_pv", "event_cartoon_download_details_allstall_uv", 250);
                // Only paused tasks are started; finished, downloading and waiting ones are
                // skipped.
                for (int i = 0; i < chapterItems.size(); i++) {
                    DownloadTask task = chapterItems.get(i);
                    if (task.isPaused()) {
                        CartoonHelper.createDownloadTask(this, task, downloadController, downloadManager);
                    }
                }
            } else {
                //全部暂停
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("下载详情页_全部暂停按钮", "下载详情页_全部暂停按钮");
                EventTracker.trackEvent(this, map, "event_cartoon_download_details_allpause_pv", "event_cartoon_download_details_allpause_uv", 251);

                // Downloading tasks are paused through their loader, and waiting ones are taken
                // off the queue and marked paused; finished and paused tasks are left alone.
                for (int i = 0; i < chapterItems.size(); i++) {
                    DownloadTask task = chapterItems.get(i);
                    if (task.isDownloading()) {
                        ImagePageLoader data = downloadController.getChapterTask(task.getBookId(), task.getId());
                        if (data != null) {
                            data.getDownloadManager().pause();
                        }
                    } else if (task.isWaiting()) {
                        ImagePageLoader data = downloadController.takeChapterTask(task.getBookId(), task.getId());
                        if (data != null) {
                            task.markPaused();
                            downloadController.removeChapterTask(task.getBookId(), task.getId());
                            downloadManager.updateDownloadingInfo(data.getChapterId(), data, this);
                        }
                    }
                }

            }

        }
    }

    /**
     * The checks below run in order and the later ones override button states set earlier. Here
     * getDownloadingCount counts downloading or waiting tasks, and getCompletedCount counts paused
     * tasks. For example, 3 items with 0 paused and 2 downloading give start disabled and pause
     * enabled; 1 paused and 2 downloading enable both.
     */
    public void updateButtons(){
        // With nothing running or paused, both buttons are greyed out and the whole start/pause
        // bar is hidden. Otherwise the bar is shown again, but only outside edit mode.
        if (getDownloadingCount() == 0  && getCompletedCount() == 0) {
            pauseAllButton.setEnabled(false);
            startAllButton.setEnabled(false);
            startAllButton.setTextColor(getResources().getColor(R.color.cdcdcd));
            pauseAllButton.setTextColor(getResources().getColor(R.color.cdcdcd));
            startPauseLayout.setVisibility(View.GONE);
        } else if(!editMode){
            startPauseLayout.setVisibility(View.VISIBLE);
        }

        if (getItemCount() > 0  && getCompletedCount() == 0 && getDownloadingCount() > 0) {
            startAllButton.setEnabled(false);
            pauseAllButton.setEnabled(true);
            startAllButton.setTextColor(getResources().getColor(R.color.cdcdcd));
            pauseAllButton.setTextColor(getResources().getColor(R.color.update_txt_color));
        }

        if (getCompletedCount() > 0  && getDownloadingCount() == 0) {
            startAllButton.setEnabled(true);
            pauseAllButton.setEnabled(false);
            startAllButton.setTextColor(getResources().getColor(R.color.update_txt_color));
            pauseAllButton.setTextColor(getResources().getColor(R.color.cdcdcd));
        }

        if (getCompletedCount() > 0   && getDownloadingCount() > 0) {
            startAllButton.setEnabled(true);
            pauseAllButton.setEnabled(true);
            startAllButton.setTextColor(getResources().getColor(R.color.update_txt_color));
            pauseAllButton.setTextColor(getResources().getColor(R.color.update_txt_color));
        }

    }

    /**
     * Returns 0 once onDestroy has nulled chapterItems.
     */
    public int getItemCount(){
        return chapterItems != null ? chapterItems.size() : 0;
    }
    /**
     * Counts tasks that are downloading or waiting in the queue; both states count as active for
     * the start/pause bar.
     */
    public int getDownloadingCount(){
        int downloadCount=0;
        if (chapterItems != null) {
                for (int i = 0; i < chapterItems.size(); i++) {
                    DownloadTask task = chapterItems.get(i);
                    if (task.isDownloading() ||  task.isWaiting()) {
                        downloadCount += 1;
                    }
                }
            }
        return downloadCount;
    }

    /**
     * Despite its name, this counts paused tasks; updateButtons uses the count to decide whether
     * start-all is enabled.
     */
    public int getCompletedCount(){
        int completeCount=0;
        if (chapterItems != null) {
                for (int i = 0; i < chapterItems.size(); i++) {
                    DownloadTask task = chapterItems.get(i);
                    if (task.isPaused()) {
                        completeCount += 1;
                    }
                }
            }
        return completeCount;
    }

    /**
     * The dialog is created once with its listener and reused; only its second title is set again
     * before each show.
     */
    public void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new DeleteDialog(this);
            deleteDialog.setListener(new DeleteDialog.ChoiceListener() {
                @Override
                public void onConfirm() {
                    deleteSelected();
                    deleteDialog.dismiss();
                    // If the delete emptied the list, the edit bar is hidden as well.
                    if (chapterItems != null && chapterItems.size() == 0) {
                        editLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    deleteDialog.dismiss();

                }
            });

        }
        deleteDialog.setSecondTitleResource(R.string.deletetext);
        deleteDialog.show();

    }
    /**
     * Lazily created confirmation dialog; onDestroy dismisses and drops it.
     */
    DeleteDialog deleteDialog;

    public void deleteSelected() {
        if (chapterItems != null) {
            AppContext appContext = (AppContext) getApplicationContext();
            List<DownloadTask> deletechapterItems = new ArrayList<DownloadTask>();
            deletechapterItems.clear();

            // Selected tasks are first copied into a separate list and their ids removed from
            // selectedIds. The removal calls below then work on this fixed list instead of
            // chapterItems, which listener callbacks rebuild through loadItems.
            for (int i = 0; i < chapterItems.size(); i++) {
                DownloadTask task = chapterItems.get(i);
                int itemid = task.getId();
                if (selectedIds.get(itemid) != 0) {
                    deletechapterItems.add(task);
                    selectedIds.delete(itemid);
                }
            }

            for (int i = 0; i < deletechapterItems.size(); i++) {
                DownloadTask task = deletechapterItems.get(i);
                // A finished task is looked up by id in the download group. An index of -1 means
                // it is not there, and then only the book record is removed.
                if (task.isComplete()) {
                    int groupid = downloadManager.getDownloadGroup().indexOfId(task.getId());
                    if(groupid>-1){
                        downloadManager.removeDownloadTaskAt(groupid);
                       downloadController.removeChapter(task.getBookId(), task.getId());
                    }
                    appContext.getApiClient().removeBookRecord(task.getBookId(), task.getId());
                } else if (task.isPaused()) {
                    int groupid = downloadManager.getNormalGroup().indexOfId(task.getId());
                    if(groupid>-1){
                        downloadManager.removeNormalTaskAt(groupid, this, groupid);
                        downloadController.removeChapter(task.getBookId(), task.getId());
                    }
                    appContext.getApiClient().removeChapterRecord(task.getBookId(), task.getId());
                } else {
                    //正在下载中
                    ImagePageLoader data = downloadController.getChapterTask(task.getBookId(), task.getId());
                    if (data != null) {
                        //下载任务存在, 则需要先停掉
                        ImageDownloadTask imageTask = data.getDownloadManager();
                        if(imageTask!=null)
                            imageTask.cancel();


                    } else {
                        downloadController.onDownloadRetry(task.getBookId(), task.getId(), null, this);
                    }
                }

                // The record is refreshed for every deleted task, whatever its state was.
                appContext.getApiClient().refreshRecord(task.getBookId(), task.getId());
            }
            // Delete always ends edit mode, which resets the bars and clears any selection that
            // was left.
            editMode = false;
            updateEditMode();
        }

    }

    /**
     * Rebuilds chapterItems from the download group first and then the normal group, skipping
     * default items, and sorts the result by chapter id. It does nothing while either
     * downloadManager or chapterItems is null.
     */
    public void  loadItems(){
        if (downloadManager != null && chapterItems != null) {
            chapterItems.clear();
            int completeCount = downloadManager.getDownloadGroup().getCount();
            for (int i = 0; i < completeCount; i++) {
                DownloadTask task = downloadManager.getDownloadGroup().getItemAt(i);
                if (!task.isDefaultItem()) {
                    chapterItems.add(task);
                }
            }

            int downloadCount = downloadManager.getNormalGroup().getCount();
            for (int i = 0; i < downloadCount; i++) {
                DownloadTask task = downloadManager.getNormalGroup().getItemAt(i);
                if (!task.isDefaultItem()) {
                    chapterItems.add(task);
                }
            }
            Collections.sort(chapterItems, new ChapterIdComparator());

        }
    }

    /**
     * Sorts tasks by ascending id. For example, ids 5 and 9 give 5 - 9 = -4, so 5 comes first.
     */
    public class ChapterIdComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            DownloadTask task1 = (DownloadTask) object1;
            DownloadTask task2 = (DownloadTask) object2;
            return task1.getId() - task2.getId();
        }
    }

    /**
     * With a selection, the button reads cancel-all only when every listed chapter is selected,
     * and the delete button takes its active colour. For example, 4 items with 4 selected set
     * allSelected true, and 3 of 4 set it false. With no selection, both texts are reset and
     * delete is greyed out.
     */
    public void updateSelectAllText() {
        if (selectedIds != null) {
            int selectedIndex = selectedIds.size();
            if (selectedIndex > 0) {
                if (selectedIndex == chapterItems.size()) {
                    allSelected = true;
                    selectAllButton.setText(R.string.bsAllCancel);
                } else {
                    allSelected = false;
                    selectAllButton.setText(R.string.bsAllSel);
                }
                deleteButton.setText(R.string.bsDel);
                deleteButton.setTextColor(getResources().getColor(R.color.collect_delete_color));
            } else {
                if (chapterItems != null && chapterItems.size() > 0) {
                    selectAllButton.setText(R.string.bsAllSel);
                } else {
                    selectAllButton.setText(R.string.bsAllSel);
                }
                deleteButton.setText(R.string.bsDel);
                deleteButton.setTextColor(getResources().getColor(R.color.cdcdcd));

            }
        }
    }



    /**
     * Tracks whether the select-all button last selected everything. The select-all click and
     * updateSelectAllText keep it in step with selectedIds.
     */
    boolean allSelected = false;

    /**
     * Pushes editMode to the adapter and swaps the bottom bars. Entering edit mode clears the
     * selection and shows the delete bar; leaving it restores the edit button and hides an empty
     * list's edit bar.
     */
    public void updateEditMode() {
        if (adapter != null) {
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
        if(editMode){
            selectedIds.clear();
            startPauseLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
        }else{
            // The start/pause bar comes back only when some task is downloading, waiting or
            // paused, matching the hide rule in updateButtons.
            if(!(getDownloadingCount() == 0  && getCompletedCount() == 0)){
                startPauseLayout.setVisibility(View.VISIBLE);
            }
            editDeleteButton.setVisibility(View.VISIBLE);
            completeButton.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            if(chapterItems != null && chapterItems.size()==0){
                editLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Releases the lists, the selection and the dialog. It then unhooks the listener, so later
     * download callbacks from the shared download data no longer reach this finished page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chapterItems != null) {
            chapterItems.clear();
            chapterItems = null;
        }
        if(chapterList!=null){
            chapterList.clear();
            chapterList=null;
        }
        if (selectedIds != null) {
            selectedIds.clear();
            selectedIds = null;
        }
        if(deleteDialog!=null){
            if(deleteDialog.isShowing()){
                deleteDialog.dismiss();
            }
           deleteDialog.cancel();
            deleteDialog=null;
        }
        if (downloadManager != null) {
            downloadManager.setTaskListener(null);

        }
        // Removed from the stack so exitPage in other pages counts correctly.
        ActivityStack.getInstance().remove(this);
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then exitPage decides whether the whole app exits.
        super.onBackPressed();
        exitPage();
    }

    /**
     * 判断activity的多少，如果只有一个则退出软件，如果超过一个就销毁此activity
     */
    private void exitPage() {
        // When this is the only activity in the stack (size below 2), the app is exited through
        // AppUtils; otherwise only this page is finished.
        if (ActivityStack.getInstance().size() < 2) {
            AppUtils.exitApp(this);
        } else {
            finish();
        }
    }


}
