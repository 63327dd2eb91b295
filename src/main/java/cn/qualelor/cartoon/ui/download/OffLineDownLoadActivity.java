/*
 * Lists the comics in the offline download queue, starts or pauses all of a comic's chapters, and
 * deletes whole comics with their chapters and files. On every resume, loadDownloadList rebuilds
 * downloadItems from the client's normal and combine download groups. It keeps one TransferRecord
 * per book id and attaches a progress listener to each comic's CartoonDownloadData so rows redraw
 * as bytes arrive. downloadItems and selectedPositions are handed to DownloadManagerAdapter at
 * construction, so they are changed here first and the adapter is notified afterwards. Edit mode
 * drives the bottom bar, select-all and delete, and deleteSelected tears down each chosen comic
 * through the wait queue, notifications and the API client before the storage figures are
 * recomputed.
 */
package cn.qualelor.cartoon.ui.download;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.DownloadManagerAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api.NotificationHelper;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.api2.TransferRecord;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.dialog.DeleteDialog;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onNetStateChanged is empty, so network changes have no effect on this screen.
 */
public class OffLineDownLoadActivity extends BaseActivity implements NetBroadcastReceiver.NetStateListener {
    /**
     * Singleton queue that holds each comic's CartoonDownloadData and its downloading and waiting
     * page loaders; the adapter gets the same instance.
     */
    private DownCartoonWaitQueue downloadManager;
    /**
     * 下載漫畫列表
     */
    private DownloadManagerAdapter adapter;
    private RecyclerView recyclerView;
    private TextView editIcon;
    private TextView completeText;
    private TextView chapterSizeText;
    private TextView freeSizeText;
    SharedPreferences prefs;

    private boolean selectionFlag;
    /**
     * Whether rows are in selection mode; set by setEditMode and by the adapter's onCheckChanged
     * callback, and read by updateSelectionUi.
     */
    private boolean editMode = false;
    /**
     * Changed only by the edit and complete buttons, which pass it to setEditMode; setEditMode
     * itself never writes it.
     */
    private boolean editing = false;

    private LinearLayout bottomBar = null;

    /**
     * Maps a row index in downloadItems to a marker value. The shown code reads only whether a key
     * is present and how many keys there are, so a key means that row is checked.
     */
    private HashMap<Integer, Integer> selectedPositions = null;

    /**
     * 整本移除下载漫畫任務列表
     */
    private List<DownloadTask> taskList = new ArrayList<DownloadTask>();

    /**
     * True when every row is checked; decides whether the select-all button fills or clears the
     * selection.
     */
    boolean allSelected = false;

    RelativeLayout editLayout;
    TextView selectAllText, deleteText;
    LinearLayout selectAllLayout;
    LinearLayout deleteAllLayout;

    TextView usedSpaceText;

    View blankView;
    private DeleteDialog deleteDialog;

    protected LoadingDialog loadingDialog = null;
    private RelativeLayout tipLayout;
    private StatsReporter statReporter;
    /**
     * Rows of the list, one per book id, given to the adapter at construction. It is cleared and
     * refilled in place, and is set to null only in onDestroy.
     */
    private List<TransferRecord> downloadItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_line_down_load);
        // Created up front so deleteSelected can show it while comics are torn down.
        loadingDialog = new LoadingDialog(this);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("进入下载管理页", "进入下载管理页");
        // Key and value of the map are the same label; the pv and uv event names and the trailing
        // number are passed to the tracker as given.
        EventTracker.trackEvent(this, map, "event_cartoon_download_manage_home_pv",
                "event_cartoon_download_manage_home_uv", 244);
        // The list stays empty here; rows are filled in onResume by loadDownloadList.
        setupViews();
    }

    private void setupViews() {
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText("下载管理");
        title.setTextColor(getResources().getColor(R.color.update_txt_color));
        editLayout = (RelativeLayout) findViewById(R.id.rl_edit);

        ImageView back = (ImageView) findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OffLineDownLoadActivity.this.finish();
            }
        });
        statReporter = new StatsReporter(this);
        downloadItems = new ArrayList<TransferRecord>();
        downloadManager = DownCartoonWaitQueue.getInstance();
        selectedPositions = new HashMap<Integer, Integer>();

        recyclerView = (RecyclerView) findViewById(R.id.download_recycleView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        bottomBar = (LinearLayout) findViewById(R.id.download_btn_layout);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);

        usedSpaceText = (TextView) findViewById(R.id.chapterCount);
        usedSpaceText.setText(getResources().getString(R.string.usedspace));

        chapterSizeText = (TextView) findViewById(R.id.chapterSize);
        freeSizeText = (TextView) findViewById(R.id.freeSize);

        blankView = findViewById(R.id.blankView);

        editIcon = (TextView) findViewById(R.id.edit_icon);
        editIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Entering edit mode starts from an empty selection, so the flag and the
                // select-all label are reset before setEditMode redraws the rows.
                editIcon.setVisibility(View.GONE);
                // completeText is assigned further down, but this line runs only on a click, after
                // setupViews has finished.
                completeText.setVisibility(View.VISIBLE);
                OffLineDownLoadActivity.this.editing = true;
                selectedPositions.clear();
                OffLineDownLoadActivity.this.allSelected = false;
                selectAllText.setText(R.string.bsAllSel);
                setEditMode(OffLineDownLoadActivity.this.editing);
            }
        });

        completeText = (TextView) findViewById(R.id.tv_complete);
        completeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving edit mode keeps selectedPositions as it is; it is cleared the next time
                // the edit icon is pressed.
                editIcon.setVisibility(View.VISIBLE);
                completeText.setVisibility(View.GONE);
                OffLineDownLoadActivity.this.editing = false;
                setEditMode(OffLineDownLoadActivity.this.editing);
            }
        });

        selectAllText = (TextView) findViewById(R.id.tv_selectall);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        selectAllLayout = (LinearLayout) findViewById(R.id.ll_selectall);
        deleteAllLayout = (LinearLayout) findViewById(R.id.ll_deleteall);
        // The listeners bound here use the adapter only when clicked, so it can still be created
        // after them.
        bindClickListeners();
        adapter = new DownloadManagerAdapter(this, downloadItems, selectedPositions, downloadManager);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new DownloadManagerAdapter.OnDownloadManagerListener() {

            @Override
            public void onPauseAllToggle(int position, int action) {
                // A record's getState holds the book id, so this looks up that comic's download
                // data. When the data or its normal group is missing, no task changes, but the row
                // is still redrawn below.
                CartoonDownloadData data = downloadManager.findDownData(downloadItems.get(position).getState());
                if (null != data && null != data.getNormalGroup()) {
                    // Only chapters in the normal group are started or paused; the combine group
                    // is left alone.
                    List<DownloadTask> list = data.getNormalGroup().getItems();
                    String message;
                    // 1 starts every chapter, anything else pauses them
                    if (action == 1) {
                        toggleAllTasks(true, list, data);
                        HashMap<String, String> map = new HashMap<String, String>();
                        message = "下载管理页_全部开始按钮";
                        map.put(message, message);
                        EventTracker.trackEvent(OffLineDownLoadActivity.this, map, "event_cartoon_download_manage_allstall_pv",
                                "event_cartoon_download_manage_allstall_uv", 246);
                    } else {
                        toggleAllTasks(false, list, data);
                        HashMap<String, String> map = new HashMap<String, String>();
                        message = "下载管理页_全部暂停按钮";
                        map.put(message, message);
                        EventTracker.trackEvent(OffLineDownLoadActivity.this, map, "event_cartoon_download_manage_allpause_pv",
                                "event_cartoon_download_manage_allpause_uv", 247);
                    }
                }

                adapter.notifyItemChanged(position);
            }

            @Override
            public void onCheckChanged(boolean isEdit, int position, boolean isChecked) {
                // The adapter reports its own edit flag with each check, and a check is recorded
                // only while that flag is true.
                editMode = isEdit;
                if (editMode) {
                    if (isChecked) {
                        // 100 is only a marker; any non-null value marks the row as checked.
                        selectedPositions.put(position, 100);
                    } else {
                        selectedPositions.remove(position);
                    }
                    updateSelectionUi();
                }

            }

            @Override
            public void onItemClick(View v, boolean isNoEdit, final int position) {

                // When the adapter passes true, a click toggles the row's selection; otherwise it
                // opens the comic's detail screen.
                if (isNoEdit) {
                    if (selectedPositions.get(position) == null) {
                        selectedPositions.put(position, 100);
                    } else {
                        selectedPositions.remove(position);
                    }
                    adapter.notifyItemChanged(position);
                    updateSelectionUi();
                    // This can only set allSelected; clearing it is left to updateSelectionUi,
                    // which also sets it when the count reaches the row count.
                    if (selectedPositions.size() == downloadItems.size()) {
                        allSelected = true;
                    }
                } else {
                    if (statReporter != null) {
                        // The reported name is the book id in brackets, e.g. id 42 gives "[42]".
                        String name = "[" + downloadItems.get(position).getState() + "]";
                        statReporter.report(downloadItems.get(position).getState(), name,
                                "mh", "xiazai");
                    }

                    Intent intent = new Intent(OffLineDownLoadActivity.this, DownloadDetailsActivity.class);
                    // "id" carries the book id and "view_type" the value stored through
                    // setRetryCount, which is the task's view type.
                    intent.putExtra("id", downloadItems.get(position).getState());
                    intent.putExtra("view_type", downloadItems.get(position).getRetryCount());
                    // The result only refreshes the storage labels in onActivityResult; the list
                    // itself is rebuilt by onResume when this screen returns.
                    startActivityForResult(intent, DownloadDetailsActivity.requestCode);

                }
            }
        });

        // The adapter has no rows yet, so the empty tip shows until onResume loads data.
        updateEmptyState();
    }

    /**
     * 加載漫畫列表信息
     */
    public boolean loadDownloadList() {
        // Returns false when the list was released in onDestroy or the app context has no API
        // client; in the second case the list is left cleared.
        if (null != downloadItems) {
            downloadItems.clear();
            AppContext context = AppUtils.getAppContext(this);
            if (null != context.getApiClient()) {
                // The normal group is read first, so a book found in both groups takes its title,
                // cover and view type from its normal task.
                DownloadGroup normalGrouop = context.getApiClient().getNormalDownloads();
                if (null != normalGrouop && !normalGrouop.isEmpty()) {
                    for (int i = 0, size = normalGrouop.getCount(); i < size; i++) {
                        DownloadTask task = normalGrouop.getItemAt(i);
                        // Several tasks can share a book id, and this lookup merges them into one
                        // row. For example, three tasks of book 42 produce a single record.
                        TransferRecord entity = findItemById(task.getBookId());
                        if (entity == null) {
                            entity = new TransferRecord();
                            entity.setState(task.getBookId());
                            entity.setName(task.getBookTitle());
                            entity.setUrl(task.getCoverUrl());
                            entity.setRetryCount(task.getViewType());
                            downloadItems.add(entity);
                        }

                    }
                }

                DownloadGroup combineGroup = context.getApiClient().getCombineDownloads();
                if (null != combineGroup && !combineGroup.isEmpty()) {
                    for (int i = 0, size = combineGroup.getCount(); i < size; i++) {
                        DownloadTask task = combineGroup.getItemAt(i);
                        TransferRecord entity = findItemById(task.getBookId());
                        if (entity == null) {
                            entity = new TransferRecord();
                            entity.setState(task.getBookId());
                            entity.setName(task.getBookTitle());
                            entity.setUrl(task.getCoverUrl());
                            entity.setRetryCount(task.getViewType());
                            downloadItems.add(entity);
                        }

                    }
                }

                // For each row, fetch or create the comic's download data and attach a listener
                // that updates the row.
                for (int i = 0; i < downloadItems.size(); i++) {
                    final TransferRecord entity = downloadItems.get(i);
                    CartoonDownloadData data = downloadManager.getOrCreateDownData(entity.getState(), this);
                    data.setTaskListener(null);
                    // Replaces any listener attached on an earlier resume; onDestroy sets it back
                    // to null.
                    data.setProgressListener(new CartoonDownloadData.ProgressListener() {
                        @Override
                        public void onProgressChanged(int progressId, long max, long progress, long ext) {

                            // Linear search for the row whose book id equals progressId; the first
                            // match takes the three figures and gives its position.
                            int position = -1;
                            if (downloadItems != null) {
                                int count = 0;
                                while (true) {
                                    if (count >= downloadItems.size()) {
                                        break;
                                    }
                                    TransferRecord info = downloadItems.get(count);
                                    if (progressId == info.getState()) {
                                        info.setUploadTotal(max);
                                        info.setDownloadedBytes(progress);
                                        info.setTotalBytes(ext);
                                        position = count;
                                        break;
                                    }
                                    count += 1;
                                }

                                // Position stays -1 when no row has this book id, and then nothing
                                // is redrawn.
                                if (-1 != position && null != adapter) {
                                    adapter.notifyItemChanged(position);
                                }

                                // When progress equals ext, e.g. 250 of 250, the downloaded bytes
                                // of all rows are summed again and the storage labels updated;
                                // other events only redraw the row.
                                if (progress == ext) {
                                    long space = getTotalSize();
                                    refreshSpace(space);
                                }
                            }

                        }

                    });

                    // Seeds the row with the current figures so it shows progress before the first
                    // callback arrives.
                    entity.setUploadTotal(data.getCompletedCount());
                    entity.setDownloadedBytes(data.getDownloadedBytes());
                    entity.setTotalBytes(data.getTotalBytes());
                }
                // setEditMode(false) notifies the whole adapter and refreshes the empty state,
                // which is how the rebuilt list reaches the screen.
                setEditMode(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan by the book id held in getState; returns the first match, or null when no row
     * has that id.
     */
    public TransferRecord findItemById(int comicId) {
        for (int i = 0; i < downloadItems.size(); i++) {
            TransferRecord record = downloadItems.get(i);
            if (comicId == record.getState()) {

                return record;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up chapters added or removed while this screen was
        // hidden, such as on the detail screen.
        loadDownloadList();
        long space = getTotalSize();
        refreshSpace(space);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog here keeps its window from staying attached after the activity is
        // gone.
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }

        // Detaches the progress listeners so the queue's long-lived data no longer calls into this
        // activity.
        if (null != downloadItems) {
            for (int i = 0; i < downloadItems.size(); i++) {
                CartoonDownloadData data = downloadManager.findDownData(downloadItems.get(i).getState());
                if (null != data) {
                    data.setProgressListener(null);
                }
            }
            downloadItems.clear();
            // With the list null, loadDownloadList returns false and any late progress callback
            // skips its work.
            downloadItems = null;
        }

        if (null != taskList) {
            taskList.clear();
            taskList = null;
        }

        // The loading dialog is set to null only when it was still showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DownloadDetailsActivity.requestCode) {
            long space = getTotalSize();
            refreshSpace(space);
        }
    }

    @Override
    public void onNetStateChanged(int event) {
    }

    /**
     * Sums downloaded bytes over all rows; getOrCreateDownData creates data for a book that has
     * none yet.
     */
    public long getTotalSize() {
        long total = 0;
        for (int m = 0; m < downloadItems.size(); m++) {
            TransferRecord info = downloadItems.get(m);
            CartoonDownloadData data = downloadManager.getOrCreateDownData(info.getState(), this);
            total += data.getDownloadedBytes();
        }
        return total;
    }

    public void refreshSpace(long space) {
        showStorageInfo(space);
    }

    public void setEditMode(boolean edit) {
        this.editMode = edit;

        int count = selectedPositions.size();

        // The delete-button event is tracked each time edit mode turns on, including through the
        // edit icon.
        if (editMode) {
            HashMap<String, String> map = new HashMap<String, String>();
            String message = "下载管理页_删除按钮";
            map.put(message, message);
            EventTracker.trackEvent(this, map, "event_cartoon_download_manage_del_pv",
                    "event_cartoon_download_manage_del_uv", 245);

            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                blankView.setVisibility(View.VISIBLE);
            }

        } else {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                blankView.setVisibility(View.GONE);
                // Leaving edit mode also restores the edit icon, so loadDownloadList and
                // deleteSelected reset the header as well.
                completeText.setVisibility(View.GONE);
                editIcon.setVisibility(View.VISIBLE);
            }
        }
        if (adapter != null) {
            adapter.setEditMode(edit);
            adapter.notifyDataSetChanged();
        }

        // Runs last so an empty list hides the edit header and bottom bar even right after they
        // were shown.
        updateEmptyState();

    }

    /**
     * Shows the empty tip and hides the edit header when there is no adapter or it has no rows.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                tipLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                    blankView.setVisibility(View.GONE);
                }

            } else {
                tipLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
            }
        } else {
            tipLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        }
    }

    public void updateSelectionUi() {
        // Outside edit mode nothing changes.
        if (editMode) {
            int count = selectedPositions.size();
            if (count > 0) {
                // With 3 rows, 3 checked gives allSelected true and the cancel label, while 2
                // checked gives false and the select-all label.
                if (count >= downloadItems.size()) {
                    allSelected = true;
                    selectAllText.setText(R.string.bsAllCancel);
                } else {
                    allSelected = false;
                    selectAllText.setText(R.string.bsAllSel);
                }

                // With at least one row checked the delete label turns red; with none it turns
                // grey, and the delete click then does nothing because it checks the count.
                deleteText.setTextColor(getResources().getColor(R.color.new_red));
                bottomBar.setVisibility(View.VISIBLE);
                blankView.setVisibility(View.VISIBLE);
            } else {
                selectAllText.setText(R.string.bsAllSel);
                selectAllText.setTextColor(getResources().getColor(R.color.update_txt_color));
                deleteText.setText(R.string.bsDel);
                deleteText.setTextColor(getResources().getColor(R.color.cdcdcd));
                bottomBar.setVisibility(View.VISIBLE);
                blankView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void bindClickListeners() {

        selectAllLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When not all rows are selected, or the list is null, this fills the selection;
                // otherwise the else branch clears it.
                if (!OffLineDownLoadActivity.this.allSelected && downloadItems != null) {

                    selectedPositions.clear();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        // Keys are the row indexes 0 to n-1, e.g. 3 rows give {0, 1, 2}.
                        selectedPositions.put(i, 100);
                    }
                    // updateSelectionUi works out allSelected from the count itself; the flag and
                    // label are then set again here.
                    updateSelectionUi();
                    adapter.notifyDataSetChanged();

                    OffLineDownLoadActivity.this.allSelected = true;
                    selectAllText.setText(R.string.bsAllCancel);

                } else {

                    selectedPositions.clear();
                    updateSelectionUi();
                    adapter.notifyDataSetChanged();
                    OffLineDownLoadActivity.this.allSelected = false;
                    selectAllText.setText(R.string.bsAllSel);

                }
            }
        });

        deleteAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens only when at least one row is checked.
                if (selectedPositions.size() > 0) {
                    showDeleteDialog();
                }
            }
        });
    }

    public void showDeleteDialog() {
        // The dialog is built once and reused; its listener reads the field, so the field must be
        // set before the dialog is shown.
        if (deleteDialog == null) {
            deleteDialog = new DeleteDialog(OffLineDownLoadActivity.this);
            deleteDialog.setListener(new DeleteDialog.ChoiceListener() {

                @Override
                public void onConfirm() {
                    // After a deletion setEditMode(false) has already cleared editMode, so
                    // updateSelectionUi then makes no change.
                    deleteSelected();
                    deleteDialog.dismiss();
                    updateSelectionUi();
                }

                @Override
                public void onCancel() {
                    deleteDialog.dismiss();
                }
            });
        }
        deleteDialog.setSecondTitleResource(R.string.deletetext2);
        deleteDialog.show();
    }

    /**
     * Starting requeues only paused tasks through CartoonHelper.createDownloadTask. Pausing stops
     * the page loader of each downloading task and takes each waiting task out of the waiting
     * queue.
     */
    public void toggleAllTasks(boolean isStartDown, List<DownloadTask> list, CartoonDownloadData data) {

        if (isStartDown) {
            for (int k = 0; k < list.size(); k++) {
                DownloadTask task = list.get(k);
                if (task.isPaused()) {
                    CartoonHelper.createDownloadTask(this, task, downloadManager, data);
                }
            }
        } else {
            for (int k = 0; k < list.size(); k++) {
                DownloadTask task = list.get(k);
                if (task.isDownloading()) {
                    ImagePageLoader loader = downloadManager.getDownloadingLoader(task.getBookId(), task.getId());
                    if (null != loader) {
                        ImageDownloadTask imageDownloadTask = loader.getDownloadManager();
                        imageDownloadTask.pause();
                    }
                } else if (task.isWaiting()) {
                    ImagePageLoader loader = downloadManager.getWaitingLoader(task.getBookId(), task.getId());
                    if (null != loader) {
                        // A waiting task is marked paused only when its waiting loader exists; its
                        // download data is then told the chapter's new state.
                        task.markPaused();
                        downloadManager.removeWaitingLoader(task.getBookId(), task.getId());
                        data.updateDownloadingInfo(loader.getChapterId(), loader, this);
                    }
                }
            }
        }
    }

    /**
     * Deletes every checked comic: its chapters, notifications, queue entries, files and client
     * records, then refreshes the list and the storage labels.
     */
    public void deleteSelected() {
        if (null != loadingDialog) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        AppContext appContext = AppUtils.getAppContext(this);
        List<TransferRecord> deleteItems = new ArrayList<TransferRecord>();
        deleteItems.clear();
        // Rows are collected first and removed afterwards. Removing them by index while walking
        // would shift later rows away from their selectedPositions keys.
        for (int k = 0; k < downloadItems.size(); k++) {
            TransferRecord obj = downloadItems.get(k);
            if (null != selectedPositions.get(k)) {
                deleteItems.add(obj);
                // Each collected index is removed from the map, so the selection is empty once the
                // loop ends.
                selectedPositions.remove(k);
            }
        }

        for (int q = 0; q < deleteItems.size(); q++) {
            TransferRecord obj = deleteItems.get(q);
            int comicId = obj.getState();
            downloadItems.remove(obj);
            CartoonDownloadData data = downloadManager.getOrCreateDownData(comicId, this);
            // The chapter count is read before cancel and used as the loop bound for the combine
            // chapters.
            int count = data.getDownloadGroup().getCount();
            data.cancel();
            for (int j = 0; j < count; j++) {
                DownloadTask task = data.getDownloadGroup().getItemAt(j);
                // Default items are skipped; every other chapter has its notification, queue entry
                // and stored combine record removed.
                if (!task.isDefaultItem()) {
                    NotificationHelper.cancelNotification(task.getBookId());
                    NotificationHelper.removeNotification(task.getBookId());
                    downloadManager.removeChapterTask(task.getBookId(), task.getId());
                    appContext.getApiClient().deleteCombineChapter(task.getBookId(), task.getId());
                }
            }

            // The normal group's items are copied into the reused taskList, and the loop bound is
            // fixed from that copy's size.
            taskList.clear();
            taskList.addAll(data.getNormalGroup().getItems());
            int size = taskList.size();
            for (int k = 0; k < size; k++) {
                DownloadTask downloadTask = taskList.get(k);
                if (!downloadTask.isDefaultItem()) {
                    NotificationHelper.cancelNotification(downloadTask.getBookId());
                    NotificationHelper.removeNotification(downloadTask.getBookId());
                    // A paused chapter is only removed from the queue. Otherwise its downloading
                    // loader is marked done and its task stopped, or, when no such loader exists,
                    // onDownloadRetry is called with null.
                    if (downloadTask.isPaused()) {
                        downloadManager.removeChapterTask(downloadTask.getBookId(), downloadTask.getId());
                    } else {
                        ImagePageLoader loader = downloadManager.getDownloadingLoader(downloadTask.getBookId(), downloadTask
                                .getId());
                        if (null != loader) {
                            loader.markDone();
                            ImageDownloadTask imageDownloadTask = loader.getDownloadManager();
                            if (imageDownloadTask != null) {
                                imageDownloadTask.stop();
                            }
                        } else {
                            downloadManager.onDownloadRetry(downloadTask.getBookId(), downloadTask.getId(), null, appContext);
                        }

                    }
                    appContext.getApiClient().deleteNormalChapter(downloadTask.getBookId(), downloadTask.getId());
                }
            }

            // After its chapters, the whole comic is removed from the queue, and its files are
            // deleted under "<id>/", e.g. "42/" for book 42 with Android's "/" separator.
            downloadManager.removeCartoon(comicId);
            String path = comicId + File.separator;
            CartoonHelper.deleteUploadFile(path);
            appContext.getApiClient().deleteCartoon(comicId);
            // These steps run inside the per-comic loop, so the adapter is notified and the
            // storage labels recomputed after each deleted comic.
            setEditMode(false);
            if (null != loadingDialog) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            long space = getTotalSize();
            refreshSpace(space);

        }
    }

    public void showStorageInfo(long size) {
        // Shows the bytes downloaded by the listed comics next to the free space on the download
        // volume, both formatted by FileUtils.formatSize.
        String capacity = FileUtils.formatSize(size);
        String available = FileUtils.formatSize(getAvailableStorage());
        chapterSizeText.setText(capacity);
        freeSizeText.setText(available);
    }

    private long getAvailableStorage() {
        if (prefs == null) {
            prefs = AppConstants.getPreferences(this);
        }
        // Free space is measured on the volume of the download path saved in preferences, or on
        // the default path when none is saved.
        String root = prefs.getString("down_path", AppConstants.DEFAULT_DOWNLOAD_PATH);
        StatFs fs = new StatFs(root);
        // Block size and free block count are held as long before multiplying, so 4096-byte blocks
        // times 1,000,000 free blocks give 4,096,000,000 without int overflow.
        long size = fs.getBlockSize();
        long available = fs.getAvailableBlocks();
        return available * size;
    }
}
