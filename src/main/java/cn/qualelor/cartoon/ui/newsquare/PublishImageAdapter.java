/*
 * Specializes the draggable media grid used when composing a post. Removing an item is broadcast
 * on the EventBus, and changing the selection opens the multi-image picker seeded with the current
 * items. A PublishImageAdapter2 renders the shared selectedMedia list, which setImages refills in
 * place.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.adapter.LocalMediaAdapter;
import cn.qualelor.cartoon.adapter.PublishImageAdapter2;
import cn.qualelor.cartoon.event.CircleEventMessage;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.LocalMedia;

public class PublishImageAdapter extends DraggableMediaGrid {
    public PublishImageAdapter(Context context, FrameLayout view, int mode) {
        super(context, view, mode);
    }

    @Override
    public void onItemRemoved(int startSearch) {
        super.onItemRemoved(startSearch);
        // Posted after the base removal, carrying the index passed in, so subscribers see the grid
        // already updated.
        org.greenrobot.eventbus.EventBus.getDefault().post(new CircleEventMessage(startSearch));
    }

    @Override
    protected void onSelectedMediaChanged(List<LocalMedia> mMedia) {
        // The picker allows at most 3 items and is started with request code 10 through a cast of
        // context, so context must be an Activity.
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        Bundle bundle = new Bundle();
        // whether show camera
        intent.putExtra("show_camera", true);
        intent.putExtra("is_extra_from_album", false);
        // max select image amount
        intent.putExtra("max_select_count", 3);
        // select mode
        intent.putExtra("select_count_mode", 1);
        // default select images (support array list)
        bundle.putSerializable("default_list", (ArrayList) mMedia);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, 10);
    }

    @Override
    protected LocalMediaAdapter createAdapter() {
        // The adapter receives the same selectedMedia list that setImages edits in place.
        return new PublishImageAdapter2(context, selectedMedia, viewMode);
    }

    public void setImages(ArrayList<LocalMedia> list) {
        // The list is cleared and refilled rather than replaced so the adapter keeps seeing it;
        // null or empty input just clears it.
        if (selectedMedia != null){
            if (list != null && list.size() > 0){
                selectedMedia.clear();
                selectedMedia.addAll(list);
            } else   selectedMedia.clear();
        }
        adapter.notifyDataSetChanged();

    }
}
