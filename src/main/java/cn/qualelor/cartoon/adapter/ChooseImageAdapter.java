/*
 * Lists chosen local image paths as thumbnails in a RecyclerView, followed by an add cell while
 * fewer than maxCount images are present. Binding either draws the add icon and forwards its
 * clicks to the OnItemClickListener, or loads the file through Fresco, resized to a fixed square.
 * Each delete button removes its path from the caller's list, rebinds every row and notifies the
 * OnRemoveListener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

/**
 * <p>选择图片适配器</P>
 */
public class ChooseImageAdapter extends RecyclerView.Adapter{
    /**
     * The caller's list, edited in place by deletes.
     */
    private ArrayList<String> paths;
    private Context context;
    private int maxCount;
    /**
     * Thumbnail decode size in pixels, read from R.dimen.space_109 and used for both width and
     * height.
     */
    private int imageSize;
    private ChooseImageAdapter.OnItemClickListener clickListener;
    private ChooseImageAdapter.OnRemoveListener removeListener;

    public ChooseImageAdapter(Context context, ArrayList<String> paths, int maxCount) {
        this.context = context;
        this.paths = paths;
        this.maxCount = maxCount;
        imageSize = (int) context.getResources().getDimension(R.dimen.space_109);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChooseImageAdapter.ImageViewHolder)holder, position);
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the item layout's root layout params are not applied.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_choose_img, null);
        return new ImageViewHolder(view);
    }

    public void bindHolder(final ImageViewHolder holder, final int position) {
        // The slot just past the last path is the add cell, which exists only while getItemCount
        // adds one.
        if (position == paths.size()) {
            holder.image.setImageResource(R.mipmap.icon_choose_add);
            holder.deleteBtn.setVisibility(View.GONE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null)
                        clickListener.onClick(position);
                }
            });
        } else {
            final SimpleDraweeView imageView = (SimpleDraweeView) holder.image;
            Uri uri = UriUtil.parseUriOrNull("file://" + paths.get(position));

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(imageSize, imageSize))
                    .build();

            // Passing the old controller lets Fresco reuse it when a holder is recycled.
            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setOldController(imageView.getController());
            DraweeController dc = controller.setImageRequest(request).build();
            imageView.setController(dc);
            holder.deleteBtn.setVisibility(View.VISIBLE);
            // Clears any add-cell click listener that a recycled holder may still carry.
            holder.image.setOnClickListener(null);
        }
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured at bind time. The full notifyDataSetChanged
                // then rebinds every row, so the positions captured by later rows are current
                // again.
                paths.remove(position);
                ChooseImageAdapter.this.notifyDataSetChanged();
                if(removeListener != null){
                    removeListener.onRemoved();
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Example with maxCount 9: three paths give four items, the last one being the add cell;
        // nine or more paths give exactly nine items and no add cell.
        return paths.size() >= maxCount ? maxCount : paths.size() + 1;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView deleteBtn;
        public ImageViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.img_choose);
            deleteBtn = (ImageView) view.findViewById(R.id.img_choose_delete);
        }
    }
    
    public void setClickListener(ChooseImageAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRemoveListener(ChooseImageAdapter.OnRemoveListener removeListener) {
        this.removeListener = removeListener;
    }
    
    public interface OnRemoveListener {
        void onRemoved();
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
