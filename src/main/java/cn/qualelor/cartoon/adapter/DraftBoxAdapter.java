/*
 * Shows drafts as square image tiles in two columns, reusing row views through DraftViewHolder.
 * Each bind sizes the image to half of the screen width minus 5dp. For a filled row it then
 * derives the draft folder from the image path to ask the API client for its draft number, shows
 * the file's last-modified time, loads the image from disk, and reflects edit mode and selection.
 * Edit mode and the checked map are set by the caller and read only at bind time, so the list must
 * be redrawn for a change to show.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.common.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists draft entries. Each entry is a list of strings whose first element is an image file path.
 * Rows whose first element is null are shown empty, with no image, number, time or checkbox.
 */
public class DraftBoxAdapter extends BaseAdapter {



    private ArrayList<ArrayList<String>> list;
    private Context context;
    /**
     * Read once in the constructor, so a later change in screen width is not picked up by this
     * adapter.
     */
    private float screenWidth;
    private AppContext appContext;

    private boolean editMode;
    /**
     * Keys are row positions; only whether a key is present matters, and the value is never read.
     * It must be set before any row with a non-null path is bound, since getView dereferences it.
     */
    private HashMap<Integer, Integer> checkedMap;

    public DraftBoxAdapter(Context context, ArrayList<ArrayList<String>> list){

        this.context = context;
        this.list = list;

        screenWidth = ScreenUtils.getScreenWidth(context);
        appContext = AppUtils.getAppContext(this.context);

    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

    }

    public void setCheckedMap(HashMap<Integer, Integer> checkedMap) {
        this.checkedMap = checkedMap;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
                DraftViewHolder holder;
                if(view == null) {
                    holder = new DraftViewHolder();
                    view = LayoutInflater.from(context).inflate(R.layout.draft_box_item, null);
                    holder.imageView = (ImageView) view.findViewById(R.id.draft_box_img_item);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.draft_box_check_item);
                    holder.numText = (TextView) view.findViewById(R.id.draft_num_item);
                    holder.timeText = (TextView) view.findViewById(R.id.draft_time_item);
                    view.setTag(holder);
                }
                else {
                    holder = (DraftViewHolder) view.getTag();
                }
                // For example, a 1080px screen where 5dp converts to 15px gives (1080 - 15) / 2 =
                // 532.5, cut to a 532px tile.
                float availableWidth = screenWidth - DensityUtils.dipToPx(context, 5.0F);
                float tileSize = availableWidth / 2;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)tileSize, (int)tileSize);
                holder.imageView.setLayoutParams(params);

                if (list.get(i).get(0) != null) {
                    // Everything before the last slash is the folder, so "/a/b/c.jpg" gives
                    // "/a/b"; a path with no slash makes substring(0, -1) throw.
                    int lastSlash = list.get(i).get(0).lastIndexOf("/");
                    String folder = list.get(i).get(0).substring(0, lastSlash);

                    holder.numText.setText("草稿" + appContext.getApiClient().getDraftNumber(folder));
                    String timestr = StringUtils.formatTime(new File(list.get(i).get(0)).lastModified());
                    holder.timeText.setText(timestr);

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + list.get(i).get(0), holder.imageView);

                    if (editMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }

                    holder.checkBox.setChecked(checkedMap.get(i) != null);
                } else {
                    // Cancelling keeps a load started earlier for this recycled view from filling
                    // the blank tile after the reset.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                    holder.imageView.setImageDrawable(null);
                    holder.numText.setText("");
                    holder.timeText.setText("");
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
        return view;
    }

    class DraftViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        TextView numText;
        TextView timeText;
    }
}
