/*
 * Base for a RecyclerView of locally picked media that subclasses fill through createItemHolder
 * and bindItemHolder, with protected fields for a click listener, a Transferee preview helper and
 * the maximum item count. Drag moves rewrite the order of the medias list itself, and canMove can
 * keep the last position from taking part in a move.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.helper.DragSwipeCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.transferee.transfer.Transferee;

import java.util.Collections;
import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

public abstract class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragSwipeCallback.ItemActionListener {

    protected Context context;
    private int itemSize;
    protected MediaEventListener listener;
    private List<LocalMedia> medias;
    protected Transferee transferHelper;
    protected int maxCount;
    private DisplayImageOptions imageLoader;

    public LocalMediaAdapter(Context context, List<LocalMedia> medias, int maxCount) {
        this.context = context;
        this.medias = medias;
        this.itemSize = (int) context.getResources().getDimension(R.dimen.dim216);
        this.imageLoader = AppContext.getDisplayOptions(this.context);
        this.maxCount = maxCount;
    }

    public void setImageLoader(DisplayImageOptions imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size is the trailing slot after the media, and an empty
        // list makes every position type 1: with three items, positions 0 to 2 are type 0 and
        // position 3 is type 1.
        if(position != medias.size() && medias.size() != 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(viewType, parent);
    }

    public abstract RecyclerView.ViewHolder createItemHolder(int viewType, ViewGroup parent);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItemHolder(holder, position);
    }

    public abstract void bindItemHolder(RecyclerView.ViewHolder holder,final int position);

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if(canMove(fromPosition, toPosition)) {
            // Adjacent swaps shift the items in between instead of exchanging the two ends: moving
            // 0 to 2 swaps 0-1 then 1-2, so A,B,C becomes B,C,A.
            if(fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(medias, i, i + 1);
                }
            } else {
                for(int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(medias, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    private boolean canMove(int fromPosition, int toPosition) {
        int count = getItemCount();
        // When the count equals maxCount it is raised by one, so the blocked index falls past the
        // end and every item can move; otherwise the last position, such as index 4 of 5 with
        // maxCount 9, can neither move nor be a target.
        if(count == maxCount) {
            count++;
        }
        if(fromPosition == (count - 1) ||
                toPosition == (count - 1)) {
            return false;
        }
        return true;
    }

    @Override
    public void onItemRemoved(int position) {
    }

    public void setListener(MediaEventListener listener) {
        this.listener = listener;
    }

    public void setTransferHelper(Transferee transferHelper) {
        this.transferHelper = transferHelper;
    }

    public interface MediaEventListener {

        void onPhotoClick(int position);

        void onPhotoPreview(int position, List<LocalMedia> medias, ImageView image);

        void onSelectionChanged(List<LocalMedia> dragMedias);

    }
}
