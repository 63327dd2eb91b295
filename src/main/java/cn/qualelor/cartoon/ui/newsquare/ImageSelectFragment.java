/*
 * Keeps a draggable grid of picked media for a post. Whenever the selection changes, it opens a
 * multi-image picker with the camera enabled, limited to maxCount, with the current picks
 * preselected. The picker's result arrives in the host Activity with request code 10, and
 * showSelectedImages replaces the grid's contents with it.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.adapter.LocalMediaAdapter;
import cn.qualelor.cartoon.adapter.PublishImageAdapter2;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.LocalMedia;

public class ImageSelectFragment extends DraggableMediaGrid {

    private final int maxCount;

    public ImageSelectFragment(Context context, FrameLayout parent, int maxCount) {
        super(context, parent, maxCount);
        this.maxCount = maxCount;
    }

    @Override
    protected void onSelectedMediaChanged(List<LocalMedia> images) {
        // context must be an Activity, since it is cast to one to start the picker.
        Intent mediaIntent = new Intent(context, MultiImageSelectorActivity.class);
        Bundle bundle = new Bundle();
        mediaIntent.putExtra("is_extra_from_album", true);
        // 是否显示相机拍照
        mediaIntent.putExtra("show_camera", true);
        // 最大图片选择数量
        mediaIntent.putExtra("max_select_count", maxCount);
        // 设置模式 (支持 单选/MODE_SINGLE 或者 多选/MODE_MULTI)
        mediaIntent.putExtra("select_count_mode",
                1);
        // 默认选择图片,回填选项
        ArrayList<LocalMedia> selectedImages = (ArrayList<LocalMedia>) images;
        bundle.putSerializable("default_list", selectedImages);
        mediaIntent.putExtras(bundle);
        ((Activity) context).startActivityForResult(mediaIntent, 10);
    }

    @Override
    protected LocalMediaAdapter createAdapter() {
        return new PublishImageAdapter2(context, selectedMedia, viewMode);
    }

    public void showSelectedImages(ArrayList<LocalMedia> imageList){

        // Returns while the base grid has no list. A null imageList empties the grid; otherwise
        // the grid is replaced with imageList and scrolled to its end.
        if (selectedMedia==null){
            return;
        }

        if(imageList!=null){
            selectedMedia.clear();
            selectedMedia.addAll(imageList);
            adapter.notifyDataSetChanged();
            scrollToPosition(selectedMedia.size());
        }else {
            selectedMedia.clear();
            adapter.notifyDataSetChanged();
        }

    }
}
