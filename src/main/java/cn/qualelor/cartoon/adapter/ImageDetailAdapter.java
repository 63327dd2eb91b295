/*
 * Lays out a RecyclerView of card-detail pictures from WorkPic entries. Each picture is sized to
 * the configured item width at its own aspect ratio, and a tag is shown for GIF paths. bindHolder
 * starts an asynchronous load through Universal Image Loader, and only after the load completes
 * does it attach the click that opens the full-screen Transferee viewer. That viewer is built from
 * state the caller sets beforehand: urls as the source list, originalUrls as thumbnails and the
 * ImageProvider's image views as origins, along with the display options and item width. The
 * constructor reads the saved card_transfer mode from the app preferences.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

public class ImageDetailAdapter extends com.arecyclerview.BaseRecyclerAdapter<WorkPic> {

    public interface ImageProvider {
        List<ImageView> getImages();
    }

    public interface ImageClickListener {
        void onImageClick(int position, ImageView imageView, String imageUrl);
    }

    private String tag = ImageDetailAdapter.class.getSimpleName();
    /**
     * Options passed to every displayImage call, set through setDisplayOptions.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
    /**
     * imageProvider gates the click and supplies the origin views for the viewer, and it can be
     * replaced through setImageLoader.
     */
    private ImageProvider imageProvider, fallbackProvider;
    private com.transferee.transfer.Transferee transferee;
    private List<String> originalUrls;
    private List<String> urls;  // 图片地址列表
    private int transferMode;
    /**
     * Row width in pixels used to scale each picture's height. It stays 0 until setItemWidth is
     * called, and while it is 0 every computed height is 0.
     */
    private int itemWidth;
    private String label;
    private ImageClickListener imageClickListener;
    private SharedPreferences prefs;
    private final AppContext appContext;
    private String cardId;
    private String description;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageDetailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImageDetailAdapter(Context context, ImageProvider provider) {
        super(context);
        imageProvider = provider;
        prefs = AppConstants.getPreferences(context);
        // The preference is read once here, so a later change to it is not seen by this adapter.
        transferMode = prefs.getInt("card_transfer", 0);
        appContext = AppUtils.getAppContext(context);
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setDisplayOptions(com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setOriginalUrls(List<String> originalUrls) {
        this.originalUrls = originalUrls;
    }

    public void setTransferee(com.transferee.transfer.Transferee transferee) {
        this.transferee = transferee;
    }

    public ImageDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ImageDetailViewHolder(LayoutInflater.from(context).inflate(R.layout.item_card_detail_img, parent, false));
    }

    public void bindHolder(final ImageDetailViewHolder holder, final int position) {
        WorkPic pic = dataList.get(position);
        // The height keeps the picture's aspect ratio. With itemWidth 300, w 600 and h 900, 300 /
        // 600 * 900 gives 450. The division is done in double before the result is truncated to
        // int.
        int height = (int) ((double) itemWidth / pic.getW() * pic.getH());
        if (me.nereo.multi_image_selector.MediaMimeType.isGifPath(pic.getUrl())) {
            holder.gifTag.setVisibility(View.VISIBLE);
        }else{
            holder.gifTag.setVisibility(View.GONE);
        }

        // The image and the background behind it get the same height, so the row has its final
        // size before the bitmap arrives.
        holder.detailImage.getLayoutParams().height = height;
        holder.backgroundView.getLayoutParams().height = height;
        holder.detailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Clearing the old listener keeps a recycled row from opening the viewer for its previous
        // picture until this load completes.
        holder.detailImage.setOnClickListener(null);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(pic.getUrl(), holder.detailImage, imageLoader, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The click is attached only here, so a failed or cancelled load leaves the image
                // with no click.
                bindImageClick(position, holder.detailImage, urls);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * The count comes from dataList alone; urls and originalUrls are not consulted.
     */
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ImageDetailViewHolder extends RecyclerView.ViewHolder {
        private final ImageView detailImage;
        private final ImageView backgroundView;
        private final TextView gifTag;

        public ImageDetailViewHolder(View view) {
            super(view);
            detailImage = (ImageView) view.findViewById(R.id.iv_card_detail);
            backgroundView = (ImageView) view.findViewById(R.id.bg_img);
            gifTag = (TextView) view.findViewById(R.id.tv_isGif);
        }
    }

    /**
     * urls arrives as a parameter, taken from the field when the load completes, and the click
     * keeps that list.
     */
    private void bindImageClick(final int position, ImageView detailImage, final List<String> urls) {
        detailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageProvider != null) {
                    // position indexes urls, so urls must hold at least as many entries as dataList.
                    // transferee must be set before the first tap.
                    String url = urls.get(position);
                    // setNowThumbnailIndex and setStartIndex both receive the tapped position, so
                    // the viewer opens on the picture that was tapped.
                    transferee.apply(com.transferee.transfer.TransferConfig.build()
                            .setImageLoader(com.transferee.loader.UniversalImageLoader.with(appContext))
                            .setNowThumbnailIndex(position)
                            .setSourceImageList(urls)
                            .setThumbnailImageList(originalUrls)
                            .setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
                            .setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
                            .setOriginImageList(imageProvider.getImages())
                            .setProgressIndicator(new com.transferee.style.progress.ProgressPieIndicator())
                            .setIndexIndicator(new com.transferee.style.index.NumberIndexIndicator())
                            .setStartIndex(position)
                            .setJustLoadHitImage(true)
                            .create()).show();
                }
            }
        });
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setImageLoader(ImageProvider imageLoader) {
        this.imageProvider = imageLoader;
    }
}
