/*
 * Binds a RecyclerView list of DownloadTask rows, each with a name, a size or progress line, a
 * progress bar and a state icon. onCreateViewHolder and onBindViewHolder hand off to createHolder
 * and bindHolder. bindHolder attaches click listeners that pass the row's task or its position to
 * the OnDownloadDetailListener. Callers switch rows between the normal and edit layouts with
 * setEditMode and supply per-task checked flags with setCheckedStates. Neither call redraws rows
 * on its own, so a change appears only after the rows rebind.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.common.FileUtils;

import java.util.List;

public class DownloadDetailAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks for row taps, delete taps and pause toggles; each one receives the adapter
     * position captured when the row was last bound.
     */
    public interface OnDownloadDetailListener {
        void onItemClick(View v, boolean editable, int position);

        void onDelete(DownloadTask record, int position);

        void onPauseToggle(DownloadTask record, int position);
    }

    /**
     * Read on every bind to pick the layout, and read again at click time by the item click
     * listener, so a click reports the current mode even before the rows rebind.
     */
    boolean editMode;
    private Context context;
    List<DownloadTask> items;
    /**
     * Keyed by task id; any nonzero value marks the task checked, and a missing id reads as 0, so
     * the task shows unchecked.
     */
    SparseIntArray checkedStates;
    OnDownloadDetailListener listener;
    /**
     * Used only to look up the user's reading record when a completed task is bound.
     */
    AppContext appContext;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailViewHolder vh = (DetailViewHolder) holder;
        bindHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DownloadDetailAdapter(Context context, List<DownloadTask> items, OnDownloadDetailListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The cast requires the application object to be an AppContext, otherwise construction
        // throws ClassCastException.
        appContext = (AppContext) context.getApplicationContext();
    }

    public void setEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
    }

    public void setCheckedStates(SparseIntArray checkedStates) {
        this.checkedStates = checkedStates;
    }

    public DetailViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_newdownloaddetial, parent, false);
        return new DetailViewHolder(view);
    }

    public void bindHolder(final DetailViewHolder holder, final int position) {
        // Listeners are reattached on each bind because holders are recycled; the handler gets the
        // task from the view tag set below and the position captured now.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadTask task = (DownloadTask) v.getTag();
                if (listener != null) {
                    listener.onDelete(task, position);
                }
            }
        });
        holder.pauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadTask task = (DownloadTask) v.getTag();
                if (listener != null) {
                    listener.onPauseToggle(task, position);
                }
            }
        });
        // Reset to the normal drawable first, so a recycled holder that last showed a completed
        // task does not keep the completed look.
        holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
                R.drawable.download_progressbar));
        // For any position below items.size() this is the same index.
        int pos = position % items.size();
        DownloadTask task = items.get(pos);
        // The tags let the delete and pause click handlers read the task currently bound to this
        // row.
        holder.deleteLayout.setTag(task);
        holder.pauseLayout.setTag(task);
        holder.nameText.setText(task.getName());
        if (editMode) {
            holder.pauseLayout.setVisibility(View.INVISIBLE);
            holder.deleteLayout.setVisibility(View.VISIBLE);
            // checkedStates must be set before any bind in edit mode, because it is read here
            // without a null check.
            boolean checked = checkedStates.get(task.getId()) != 0;
            holder.selectBox.setChecked(checked);
        } else {
            holder.pauseLayout.setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.INVISIBLE);
        }
        // Stays empty if the task matches none of the four states; the bar and icon then keep
        // whatever the holder showed last.
        String text = "";
        if (task.isComplete()) {
            holder.progressBar.setProgress(100);
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.download_complete_progressbar));
            // A completed chapter whose id equals the cid in the user's reading record for its
            // book gets the continue icon; any other completed chapter gets the finished icon.
            if (appContext.getApiClient().getReadingRecord(
                    appContext.getUserId(), items.get(position).getBookId()).getCid() == items.get(position).getId()) {
                // 续接
                holder.stateIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_continue));
            } else {
                holder.stateIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_finish));
            }
            // Completed rows show only the formatted total size, with no downloaded/total pair.
            text = FileUtils.formatSize(task.getTotalSize());
        } else if (task.isPaused()) {
            // Paused, downloading and waiting rows share the format label:downloaded/total and
            // differ only in label and icon.
            text = "已暂停:" + FileUtils.formatSize(task.getDownloadedSize()) + "/"
                    + FileUtils.formatSize(task.getTotalSize());
            // The percent comes from the task itself and is narrowed to int for the bar.
            long percent = task.getProgressPercent();
            holder.progressBar.setProgress((int) percent);
            holder.stateIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_start));
            
        } else if (task.isDownloading()) {
            text = "下载中:" + FileUtils.formatSize(task.getDownloadedSize()) + "/"
                    + FileUtils.formatSize(task.getTotalSize());
            long percent = task.getProgressPercent();
            holder.progressBar.setProgress((int) percent);
            // Downloading and waiting rows show the same icon.
            holder.stateIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_stop));
        } else if (task.isWaiting()) {
            text = "等待中:" + FileUtils.formatSize(task.getDownloadedSize()) + "/"
                    + FileUtils.formatSize(task.getTotalSize());
            long percent = task.getProgressPercent();
            holder.progressBar.setProgress((int) percent);
            holder.stateIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_stop));
        }
        holder.sizeText.setText(text);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, editMode, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's child views, which are looked up once per inflated row.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView sizeText;
        private ProgressBar progressBar;
        private RelativeLayout pauseLayout;
        private ImageView stateIcon;
        private RelativeLayout deleteLayout;
        private CheckBox selectBox;
        LinearLayout itemLayout;

        public DetailViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.ds_details_txt_name);
            sizeText = (TextView) itemView.findViewById(R.id.ds_details_txt_size);
            progressBar = (ProgressBar) itemView.findViewById(R.id.down_progress);
            pauseLayout = (RelativeLayout) itemView.findViewById(R.id.dl_down_pause_wait_layout);
            stateIcon = (ImageView) itemView.findViewById(R.id.dl_down_pause_wait_img);
            deleteLayout = (RelativeLayout) itemView.findViewById(R.id.dl_down_del_layout);
            selectBox = (CheckBox) itemView.findViewById(R.id.dl_details_sel_cb);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item);
        }
    }
}
