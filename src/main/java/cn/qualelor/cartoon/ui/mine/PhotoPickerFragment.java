/*
 * Shows the chosen photos in the grid supplied by DraggableMediaGrid and links that grid to the
 * multi-image picker. When the superclass reports a selection change, the picker is opened on the
 * host activity with request code 10, with the current selection passed in as preselected.
 * updatePhotos puts a returned selection back into the shared selectedMedia list and redraws.
 * Removing an item also posts its position as a CircleEventMessage on the default EventBus.
 * context must be an Activity, because it is cast to one to start the picker.
 */
package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.adapter.ImageSelectAdapter;
import cn.qualelor.cartoon.adapter.LocalMediaAdapter;
import cn.qualelor.cartoon.event.CircleEventMessage;
import cn.qualelor.cartoon.ui.newsquare.DraggableMediaGrid;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.LocalMedia;

public class PhotoPickerFragment extends DraggableMediaGrid {

    public PhotoPickerFragment(Context context, FrameLayout rootView, int maxCount) {
        super(context, rootView, maxCount);
    }

    @Override
    public void onItemRemoved(int position) {
        super.onItemRemoved(position);
        // Posted after the superclass removal, so subscribers receive the index of the item that
        // was just removed.
        org.greenrobot.eventbus.EventBus.getDefault().post(new CircleEventMessage(position));
    }

    @Override
    protected void onSelectedMediaChanged(List<LocalMedia> selected) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("show_camera", true);
        intent.putExtra("is_extra_from_album", false);
        // The viewMode value is passed as the picker's maximum selection count.
        intent.putExtra("max_select_count", viewMode);
        intent.putExtra("select_count_mode", 1);
        intent.putExtra("extra_load_gif", false);
        // 默认选择
        bundle.putSerializable("default_list", (ArrayList<LocalMedia>) selected);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, 10);
    }

    @Override
    protected LocalMediaAdapter createAdapter() {
        // The adapter gets the selectedMedia list itself, so updatePhotos changes what it shows.
        return new ImageSelectAdapter(context, selectedMedia, viewMode);
    }

    /**
     * A null or empty pics clears the selection; if selectedMedia is null nothing changes, but the
     * adapter is still notified.
     */
    public void updatePhotos(ArrayList<LocalMedia> pics){
        if (selectedMedia != null) {
            if (pics != null && pics.size() > 0) {
                selectedMedia.clear();
                selectedMedia.addAll(pics);
            } else {
                selectedMedia.clear();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 已选图片的路径
     */
    public List<String> getImages() {
        // Paths come back in the same order as selectedMedia.
        List<String> paths = new ArrayList<String>();
        for (LocalMedia media : selectedMedia) {
            paths.add(media.getPath());
        }
        return paths;
    }

}
