/*
 * Adapts a list of picked local media into rows of thumbnails, each with preview and delete taps,
 * plus one extra row while fewer than six items are chosen. Holders come from the createItemHolder
 * and bindItemHolder overrides of the LocalMediaAdapter base, with view type 1 taking the select
 * layout. Each tap is passed to the inherited listener when one is set, together with the shared
 * media list or the tapped position.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

public class ImageSelectAdapter extends LocalMediaAdapter {
    /**
     * Holds the caller's list itself, not a copy, so later edits to that list change the count and
     * the bound rows on the next refresh.
     */
    private List<LocalMedia> selectedMedia;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    public ImageSelectAdapter(Context context, List<LocalMedia> resultList, int maxSelectNum) {
        super(context, resultList, maxSelectNum);
        selectedMedia=resultList;
        // Loader options are fetched once here and reused for every thumbnail.
        imageOptions=AppContext.getDisplayOptions(this.context);
    }

    @Override
    public int getItemCount() {
        // Six is the cap: 3 picked items give 4 rows (one extra), while 6 or more give exactly
        // that many rows with no extra.
        if(selectedMedia.size() >= 6){
            return selectedMedia.size();
        }else{
            return selectedMedia.size()+1;
        }

    }
    @Override
    public RecyclerView.ViewHolder createItemHolder(int viewType,ViewGroup parent) {
        // View type 1 gets the select layout; any other type gets the image layout with its delete
        // button and GIF tag.
        return viewType == 1 ? new ImageSelectAdapter.SelectViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_report_publish_img_text_select, parent, false)) : new ImageSelectAdapter.ImageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_report_img_select, parent, false));
    }
    @Override
    public void bindItemHolder(final RecyclerView.ViewHolder holder,final int position){

        // The type is read again to choose the cast, so it must match the type createItemHolder
        // used for this holder.
        final int viewType = this.getItemViewType(position);
        if(viewType == 1){
            ((ImageSelectAdapter.SelectViewHolder)holder).selectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onSelectionChanged(selectedMedia);
                    }
                }
            });
        } else {
            ((ImageViewHolder)holder).background.setVisibility(View.VISIBLE);
            ((ImageViewHolder)holder).deleteButton.setVisibility(View.VISIBLE);
            ImageView imageView = ((ImageSelectAdapter.ImageViewHolder)holder).publishImage;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Indexing by position means image rows must sit at positions below
            // selectedMedia.size().
            final LocalMedia localMedia = selectedMedia.get(position);
            // Setting GONE for non-GIF media clears a tag left over when the holder is recycled
            // from a GIF row.
            if (me.nereo.multi_image_selector.MediaMimeType.isGif(localMedia.getPictureType())) {
                ((ImageViewHolder)holder).gifTag.setVisibility(View.VISIBLE);
            } else {
                ((ImageViewHolder)holder).gifTag.setVisibility(View.GONE);
            }
            String uri = "file://" + localMedia.getPath();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView,imageOptions);
            ((ImageViewHolder)holder).publishImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewType == 1) {
                        if (listener != null) {
                            listener.onSelectionChanged(selectedMedia);
                        }
                    } else {
                        ArrayList paths = new ArrayList();
                        for(int index = 0; index < selectedMedia.size(); ++index) {
                            paths.add("file://" + selectedMedia.get(index).getPath());
                        }
                        if (listener != null) {
                            // Passes the whole list with the tapped index and the image view, all
                            // captured when the row was bound.
                            listener.onPhotoPreview(position, selectedMedia, ((ImageViewHolder)holder).publishImage);
                        }
                    }
                }
            });
            ((ImageViewHolder)holder).deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Only the bound position is reported; nothing is removed from
                        // selectedMedia here.
                        listener.onPhotoClick(position);
                    }
                }
            });
        }
    }
    /**
     * Wraps one view in a new mutable ArrayList, unlike Collections.singletonList, which returns
     * an immutable list.
     */
    public List<ImageView> singletonList(ImageView image){
        List<ImageView> list = new ArrayList<>();
        list.add(image);
        return list;
    }


    /**
     * Holder for an image row: thumbnail, delete button, background overlay and two tag labels
     * looked up from the image layout.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView publishImage;
        public ImageView deleteButton;
        public TextView gifTag;
        public TextView longChartTag;
        public View background;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.publishImage = ((ImageView)itemView.findViewById(R.id.iv_publish_img));
            this.deleteButton = ((ImageView)itemView.findViewById(R.id.iv_delete));
            this.background = itemView.findViewById(R.id.iv_backGround);
            this.gifTag = (TextView)itemView.findViewById(R.id.tv_isGif);
            longChartTag = (TextView) itemView.findViewById(R.id.tv_long_chart);
        }
    }

    /**
     * Holder for the select row; only its text view receives a click listener.
     */
    class SelectViewHolder extends RecyclerView.ViewHolder {
        public TextView selectText;
        public SelectViewHolder(View itemView) {
            super(itemView);
            selectText = ((TextView)itemView.findViewById(R.id.tv_img_select));
        }
    }
}
