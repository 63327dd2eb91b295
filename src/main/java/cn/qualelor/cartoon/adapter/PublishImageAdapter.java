/*
 * Shows selected local media in a RecyclerView on a publish screen, building on LocalMediaAdapter,
 * which supplies the context, the listener and the view types. Items of view type 1 get a
 * select-text cell that hands the whole media list to the listener. All other items get a
 * thumbnail loaded with Universal Image Loader, a GIF label when the path is a GIF, and clicks
 * that ask the listener for a preview or report a delete tap.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;

import com.facebook.common.util.UriUtil;

import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

public class PublishImageAdapter extends LocalMediaAdapter {
    private List<LocalMedia> medias;
    private int columns = 3;
    /**
     * Loader options fetched once from AppContext and reused for every thumbnail.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    class SelectTextHolder extends RecyclerView.ViewHolder {
        public TextView selectText;

        public SelectTextHolder(View itemView) {
            super(itemView);
            selectText = (TextView) itemView.findViewById(R.id.tv_img_select);
        }
    }

    class PublishImageHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView deleteView;
        public View background;
        public TextView gifLabel;

        public PublishImageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_publish_img);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);
            background = itemView.findViewById(R.id.iv_backGround);
            gifLabel = (TextView)itemView.findViewById(R.id.tv_isGif);
        }
    }

    public PublishImageAdapter(Context context, List<LocalMedia> medias, int columns) {
        super(context, medias, columns);
        this.columns = columns;
        this.medias = medias;
        displayOptions = AppContext.getDisplayOptions(this.context);
    }

    @Override
    public int getItemCount() {
        // Fewer than three media add one extra item: two media give three items, while three or
        // more give exactly their count.
        return medias.size() >= 3 ? medias.size() : medias.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(int viewType, ViewGroup parent) {
        if (viewType == 1) {
            // Inflated with attachToRoot false, so the layout params come from the parent while
            // the RecyclerView does the attaching.
            View v = LayoutInflater.from(this.context).inflate(R.layout.item_publish_img_text_select, parent, false);
            return new SelectTextHolder(v);
        } else {
            View v = LayoutInflater.from(this.context).inflate(R.layout.item_comment_publish_img_select, parent, false);
            return new PublishImageHolder(v);
        }
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {

        // The view type comes from the base class's getItemViewType, and type 1 is the select-text
        // cell.
        if (getItemViewType(position) == 1) {
            SelectTextHolder selectTextHolder = (SelectTextHolder) holder;
            selectTextHolder.selectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectionChanged(medias);
                    }
                }
            });
        } else {
            final PublishImageHolder imageHolder = (PublishImageHolder) holder;
            // The background and delete button are set visible on every bind, so a recycled holder
            // always shows them.
            imageHolder.background.setVisibility(View.VISIBLE);
            imageHolder.deleteView.setVisibility(View.VISIBLE);
            final ImageView imageView = imageHolder.image;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = medias.get(position).getPath();
            // The GIF label is set in both cases, so a recycled holder never keeps a stale label.
            if(me.nereo.multi_image_selector.MediaMimeType.isGifPath(path)){
                imageHolder.gifLabel.setVisibility(View.VISIBLE);
            }else{
                imageHolder.gifLabel.setVisibility(View.GONE);
            }
            Uri uri = UriUtil.parseUriOrNull("file://" + path);

			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri.toString(), imageView, displayOptions);

            imageHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the position, the whole list and the clicked ImageView, so the
                        // listener can open the preview from that view.
                        listener.onPhotoPreview(position, medias, imageHolder.image);
                    }
                }
            });

            imageHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The delete button reports through onPhotoClick with the bound position;
                        // removing the media is left to the listener.
                        listener.onPhotoClick(position);
                    }
                }
            });
        }
    }
}
