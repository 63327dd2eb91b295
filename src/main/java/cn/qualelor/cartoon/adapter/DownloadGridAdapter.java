/*
 * Fills grid cells for TransferRecord items, each with a rounded cover image, a title, a
 * chapter-count or size line, a check box and a progress bar. The cover and the bar are each sized
 * to a third of the usable screen width. getView inflates a cell, keeps its child views in a
 * GridViewHolder stored as the view tag, and fills them. refreshItemProgress later updates only
 * the bar and text of one on-screen cell, without rebinding the grid. Both paths read the chapter
 * count through the app's API client, using the record's getState value as the group id.
 * setGridView must be called before refreshItemProgress, and setCheckedMap before the grid first
 * draws.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.TransferRecord;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class DownloadGridAdapter extends BaseAdapter {

    /**
     * Holds a cell's child views so that recycled cells skip findViewById.
     */
    public class GridViewHolder {
        public SimpleDraweeView cover;
        public TextView titleText;
        public TextView extraText;
        public CheckBox selectBox;
        public ProgressBar progressBar;
    }

    private Context context;

    private List<TransferRecord> items;

    private GridView gridView;

    private int layoutId;

    private boolean editMode = false;

    /**
     * Screen metrics are read once in the constructor; widthPixels sizes every cover and bar.
     */
    private Display display;
    private DisplayMetrics metrics;

    /**
     * Keyed by grid position; a non-null value marks that cell checked.
     */
    private HashMap<Integer ,Integer> checkedMap;

    public DownloadGridAdapter(
            List<TransferRecord> items, Context context, int layoutId) {
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
        display = AppUtils.getDisplay(context);
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
    }

    public void setGridView(GridView gridview) {
        this.gridView = gridview;
    }

    /**
     * 编辑模式，显文件大小
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setCheckedMap(HashMap<Integer, Integer> checkedMap) {
        this.checkedMap = checkedMap;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Only cells between the first and last visible positions exist as child views, so other
     * positions are skipped and are filled by getView when scrolled into view.
     */
    public void refreshItemProgress(int position) {
        int visible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();
        if (position >= visible && position <= lastVisible) {
            // Children are indexed from the first visible cell: with first visible 6, position 8
            // is child 2.
            View view = gridView.getChildAt(position - visible);
            if (view != null) {
                GridViewHolder holder = (GridViewHolder) view.getTag();
                int pos = position % items.size();
                TransferRecord record = items.get(pos);
                long downloadedBytes = record.getDownloadedBytes();
                long totalBytes = record.getTotalBytes();

                // A completed record counts as fully downloaded, whatever byte count it holds.
                if (record.isDownloadComplete()) {
                    downloadedBytes = totalBytes;
                }
                long percent = 0;
                // The bar shows the share still missing: total 200 and downloaded 50 give 150 *
                // 100 / 200 = 75, while a complete or overshooting record gives 0.
                if (totalBytes - downloadedBytes > 0) {
                    percent = (totalBytes - downloadedBytes) * 100 / totalBytes;
                } else {
                    percent = 0;
                }

                holder.progressBar.setProgress((int) percent);

                if (editMode) {
                    String text = "当前大小" + FileUtils.formatSize(record.getDownloadedBytes());
                    holder.extraText.setText(text);
                } else {
                    // Fully downloaded cells show the group's count plus one, followed by 话, and
                    // clear the bar; other cells show getUploadedBytes as the chapter count.
                    if (downloadedBytes == totalBytes) {
                        int cartoonId = record.getState();
                        int total = AppUtils.getAppContext(this.context).getApiClient()
                                .getNormalGroupById(cartoonId).getCount();
                        String text = "已下载" + (total + 1);
                        text += "话";
                        holder.extraText.setText(text);
                        holder.progressBar.setProgress(0);
                    } else {
                        String text = "已下载" + record.getUploadedBytes();
                        text += "话";
                        holder.extraText.setText(text);
                    }

                }

            }

        }
    }

    @Override
    public Object getItem(int location) {
        // Returns the Integer 0 instead of a record when the list is empty; otherwise it wraps the
        // index into the list.
        return items.size() == 0 ? 0 : items.get(location % items.size());
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        GridViewHolder holder;
        // Inflating with a null parent applies no layout params from the root, so the sizes of the
        // cover and bar are set by hand below.
        if (view == null) {
            holder = new GridViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutId, null);
            holder.cover = (SimpleDraweeView) view.findViewById(R.id.item_downloadimage);
            holder.titleText = (TextView) view.findViewById(R.id.item_downloadname);
            holder.extraText = (TextView) view.findViewById(R.id.item_downloadextra);
            holder.selectBox = (CheckBox) view.findViewById(R.id.item_downloadChecked);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.item_downloadprog);
            ViewGroup.LayoutParams progLp = holder.progressBar.getLayoutParams();
            // Three columns across the screen width less 48dp: on a 1080-pixel screen at density
            // 3, (1080 - 144) / 3 = 312 px wide and 312 * 4 / 3 = 416 px high; the cover below
            // gets the same size.
            int width = ( metrics.widthPixels - dpToPx(context, 48) )/ 3;
            progLp.width = width;
            progLp.height = width * 4 / 3;
            holder.progressBar.setLayoutParams(progLp);
            ViewGroup.LayoutParams ip = holder.cover.getLayoutParams();
            int imageWidth = ( metrics.widthPixels - dpToPx(context, 48) )/ 3;
            ip.width = imageWidth;
            ip.height = imageWidth * 4 / 3;
            holder.cover.setLayoutParams(ip);
            view.setTag(holder);

        } else {
            holder = (GridViewHolder) view.getTag();
        }
        // The placeholder, failure image, 5dp rounded corners and 1-pixel border are reapplied on
        // every bind.
        GenericDraweeHierarchy hierarchy = holder.cover.getHierarchy();
        hierarchy.setPlaceholderImage(context.getResources().getDrawable(R.drawable.icon_cover_home02));
        hierarchy.setFailureImage(context.getResources().getDrawable(R.drawable.icon_cover_home02));
        RoundingParams rp = RoundingParams.fromCornersRadius(AppUtils.dpToPx(context, 5));
        rp.setBorder(context.getResources().getColor(R.color.new_homepage_frame_color), 1);
        hierarchy.setRoundingParams(rp);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int pos = position % items.size();
        TransferRecord item = items.get(pos);
        // A null record or URL skips setImageURI, so a recycled cell keeps the cover it showed
        // before.
        if (item != null && item.getUrl() != null) {
            Uri uri = Uri.parse(item.getUrl());
            holder.cover.setImageURI(uri);
        }
        holder.titleText.setText(items.get(pos).getName());

        // Edit mode shows the check box and the downloaded size; otherwise the box is hidden and
        // the chapter count is shown.
        if (editMode) {

            holder.selectBox.setVisibility(View.VISIBLE);
            String text = "当前大小" + FileUtils.formatSize(item.getDownloadedBytes());
            holder.extraText.setText(text);
        } else {

            int total = AppUtils.getAppContext(context).getApiClient()
                    .getNormalGroupById(item.getState()).getCount();
            // Both branches show the same number, because the first runs only when the count
            // equals getUploadedBytes.
            if (total == item.getUploadedBytes()) {
                String text = "已下载" + item.getUploadedBytes();
                text += "话";
                holder.extraText.setText(text);
                holder.selectBox.setVisibility(View.INVISIBLE);
            } else {
                String text = "已下载" + total;
                text += "话";
                holder.extraText.setText(text);
                holder.selectBox.setVisibility(View.INVISIBLE);
            }

        }
        // The checked state is looked up by the raw position, not the wrapped index.
        holder.selectBox.setChecked(checkedMap.get(position) != null);

        // Uses the same remaining-share formula as refreshItemProgress, so both paths draw the bar
        // alike.
        long downloadedBytes = item.getDownloadedBytes();
        long totalBytes = item.getTotalBytes();
        if (item.isDownloadComplete()) {
            downloadedBytes = totalBytes;
        }
        long percent = 0;
        if (totalBytes - downloadedBytes <= 0) {
            percent = 0;
        } else {
            percent = (totalBytes - downloadedBytes) * 100 / totalBytes;
        }
        holder.progressBar.setProgress((int) percent);

        return view;

    }
    /**
     * Converts dp to pixels, rounding to the nearest value: 48dp at density 3 gives (int) 144.5 =
     * 144.
     */
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
