/*
 * Binds one RecyclerView row per TransferRecord, summarising a cartoon's downloads: chapters
 * downloading, paused and downloaded, space used, and a start-all/pause-all toggle. Each record's
 * getState value is the key for both the DownCartoonWaitQueue's CartoonDownloadData and the API
 * client's download groups. bindHolder fills the cover, title, check box and listeners. It then
 * calls bindStatus, which computes the counts and writes the shared pauseAllState field, and
 * copies that field straight away for the row's toggle. Clicks, check changes and toggles go to
 * the OnDownloadManagerListener. setListener must be called before rows are tapped, because the
 * check and item callbacks call the listener without a null check.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.api2.TransferRecord;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class DownloadManagerAdapter extends RecyclerView.Adapter {

    /**
     * onPauseAllToggle gets the row position and the flipped state: 1 after a tap on a row that
     * showed start-all, and 0 after a tap on one that showed pause-all.
     */
    public interface OnDownloadManagerListener {
        void onPauseAllToggle(int position, int state);

        void onItemClick(View v, boolean editMode, int pos);

        void onCheckChanged(boolean isEdit, int position, boolean checked);
    }

    List<TransferRecord> items;
    private Context context;
    /**
     * Keyed by adapter position; a non-null value marks the row checked. The caller's map is held
     * directly, so changes on either side are shared.
     */
    HashMap<Integer, Integer> checkedMap;
    OnDownloadManagerListener listener;
    DownCartoonWaitQueue downloadManager;
    /**
     * Written by bindStatus for the row being bound and copied right after in bindHolder, so it
     * carries meaning only between those two steps.
     */
    int pauseAllState;
    private boolean editMode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ManagerViewHolder vh = (ManagerViewHolder) holder;
        bindHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DownloadManagerAdapter(Context context, List<TransferRecord> items,
            HashMap<Integer, Integer> checkedMap, DownCartoonWaitQueue downloadManager) {
        this.context = context;
        this.items = items;
        this.checkedMap = checkedMap;
        this.downloadManager = downloadManager;
    }

    public void setListener(OnDownloadManagerListener listener) {
        this.listener = listener;
    }

    public ManagerViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_downloadmanager, parent, false);
        return new ManagerViewHolder(view);
    }

    public void bindHolder(ManagerViewHolder holder, final int position) {
        int pos = position % items.size();
        TransferRecord item = items.get(pos);

        // 显示封面
        if (item != null && item.getUrl() != null) {
            Uri uri = Uri.parse(item.getUrl());
            // The URI is kept in the cover's tag, so rebinding a row with the same URI does not
            // reload the image.
            if (holder.cover.getTag() == null || !holder.cover.getTag().equals(uri)) {
                holder.cover.setImageURI(uri);
                holder.cover.setTag(uri);
            }
        }
        holder.titleText.setText(items.get(pos).getName());

        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.stateLayout.setVisibility(View.GONE);
            // Clearing the old listener first keeps setChecked from firing a recycled listener
            // with another row's position.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checkedMap.get(position) != null);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // 编辑状态监听器
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckChanged(editMode, position, isChecked);
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemClick(v, editMode, position);

            }
        });
        // Must run before the copy below, because bindStatus sets pauseAllState for this row.
        bindStatus(items.get(position).getState(), holder, position);
        // A one-element array lets the click listener flip its own copy, so each tap toggles
        // between 0 and 1 without touching the shared field. In edit mode bindStatus leaves
        // pauseAllState unchanged, so the copy holds whatever the last non-edit bind left.
        final int[] rowPauseAllState = {pauseAllState};
        holder.stateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips this row's value, then reports it with this row's position.
                if (rowPauseAllState[0] == 0) {
                    rowPauseAllState[0] = 1;
                } else {
                    rowPauseAllState[0] = 0;
                }
                if (listener != null) {
                    listener.onPauseAllToggle(position, rowPauseAllState[0]);
                }
            }
        });
        // 已用空间
        holder.usedSpaceText.setText(FileUtils.formatSize(items.get(position).getDownloadedBytes()));
        // The divider is hidden under the last row only, and it is restored when a recycled holder
        // is bound to any other row.
        if (position == items.size() - 1) {
            if (holder.line.getVisibility() == View.VISIBLE) {
                holder.line.setVisibility(View.GONE);
            }

        } else {
            if (holder.line.getVisibility() == View.GONE) {
                holder.line.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 已占用空间
     */
    public long getTotalUsedSize() {
        // Sums the downloaded bytes held by the wait queue's data for each record's key; for
        // example, records at 30 MB and 12 MB give 42 MB.
        long size = 0;
        for (int i = 0; i < items.size(); i++) {
            TransferRecord record = items.get(i);

            size += downloadManager
                    .getOrCreateDownData(record.getState(), context)
                    .getDownloadedBytes();
        }
        return size;
    }

    /**
     * 设置状态
     */
    private void bindStatus(int state, ManagerViewHolder holder, final int position) {
        AppContext appContext = (AppContext) context.getApplicationContext();
        CartoonDownloadData downData = downloadManager.getOrCreateDownData(state,
                context);

        DownloadGroup downloadGroup = appContext.getApiClient()
                .getNormalGroupById(state);
        // The downloading count is shown only when the queue's normal group has items, its first
        // item is not a default item, and its active count is above zero.
        DownloadGroup normalGroup = downData.getNormalGroup();
        if (normalGroup != null && !normalGroup.isEmpty()) {
            DownloadTask firstTask = (DownloadTask) normalGroup.getItems().get(0);
            if (firstTask.isDefaultItem()) {
                holder.downloadingLayout.setVisibility(View.GONE);
            } else {

                holder.downloadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.downloadingLayout.setVisibility(View.GONE);
        }
        int active = normalGroup != null ? normalGroup.getActiveCount() : 0;
        if (active == 0) {
            holder.downloadingLayout.setVisibility(View.GONE);
        }
        holder.downloadingText.setText(active + "话");
        // Paused chapters are the API group's count minus the active ones: a count of 10 with 3
        // active shows 7话, and any active count at or above the group's count hides the line.
        if (active >= downloadGroup.getCount()) {
            holder.pauseLayout.setVisibility(View.GONE);
        } else {
            holder.pauseLayout.setVisibility(View.VISIBLE);
            int paused = downloadGroup.getCount() - active;
            if (paused > 0) {
                holder.pauseText.setText(paused + "话");
                holder.pauseLayout.setVisibility(View.VISIBLE);
            } else {
                holder.pauseLayout.setVisibility(View.GONE);
            }

        }

        // Downloaded chapters come from a separate group fetched from the API client under the
        // same key.
        DownloadGroup downloadedGroup = appContext.getApiClient()
                .getDownloadGroupById(state);
        // Hidden when there is no downloaded group or it holds no items.
        if (downloadedGroup == null || downloadedGroup.getCount() == 0) {
            holder.downloadedLayout.setVisibility(View.GONE);
        } else {
            int total = downloadedGroup.getCount();
            holder.downloadedText.setText(total + "话");
            holder.downloadedLayout.setVisibility(View.VISIBLE);
        }

        // The toggle is configured only outside edit mode; in edit mode bindHolder has already
        // hidden it.
        if (!editMode) {
            // A missing or empty normal group hides the toggle, as a default first item does.
            DownloadTask task = normalGroup != null && !normalGroup.isEmpty()
                    ? (DownloadTask) normalGroup.getItems().get(0) : null;
            if (task != null && !task.isDefaultItem()) {
                holder.stateLayout.setVisibility(View.VISIBLE);
                DownloadGroup group = downData.getNormalGroup();
                // Any paused chapter makes the toggle offer start-all with state 0; otherwise it
                // offers pause-all with state 1.
                if (group.getPausedCount() > 0) {
                    pauseAllState = 0;
                    holder.stateIcon.setImageResource(R.drawable.iv_begin_1);
                    holder.stateText.setText(R.string.startall);
                } else {
                    pauseAllState = 1;
                    holder.stateIcon.setImageResource(R.drawable.iv_pause_1);
                    holder.stateText.setText(R.string.pauseall);
                }
            } else {
                holder.stateLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the row's child views, which are looked up once per inflated row.
     */
    public class ManagerViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView cover;

        TextView titleText;
        LinearLayout downloadingLayout;
        TextView downloadingText;
        LinearLayout pauseLayout;
        TextView pauseText;
        LinearLayout downloadedLayout;
        TextView downloadedText;
        LinearLayout usedSpaceLayout;
        TextView usedSpaceText;
        CheckBox checkBox;
        LinearLayout stateLayout;
        LinearLayout itemLayout;
        ImageView stateIcon;
        TextView stateText;
        View line;

        public ManagerViewHolder(View view) {
            super(view);
            cover = (SimpleDraweeView) view.findViewById(R.id.item_downloadimage);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            downloadingLayout = (LinearLayout) view.findViewById(R.id.ll_downloading);
            downloadingText = (TextView) view.findViewById(R.id.tv_downloading);
            pauseLayout = (LinearLayout) view.findViewById(R.id.ll_pause);
            pauseText = (TextView) view.findViewById(R.id.tv_pause);
            downloadedLayout = (LinearLayout) view.findViewById(R.id.ll_downloaded);
            downloadedText = (TextView) view.findViewById(R.id.tv_downloaded);
            usedSpaceLayout = (LinearLayout) view.findViewById(R.id.ll_usedspace);
            usedSpaceText = (TextView) view.findViewById(R.id.tv_usedspace);
            checkBox = (CheckBox) view.findViewById(R.id.cb_select);
            stateLayout = (LinearLayout) view.findViewById(R.id.ll_state);
            itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
            stateIcon = (ImageView) view.findViewById(R.id.iv_state);
            stateText = (TextView) view.findViewById(R.id.tv_state);
            line = (View) view.findViewById(R.id.line);
        }
    }

    public void setEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind runs.
        return (items != null ? items.size() : 0);
    }

}
