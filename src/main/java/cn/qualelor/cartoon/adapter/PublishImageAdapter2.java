/*
 * Shows the chosen local images in a grid that can hold up to maxCount cells. While there is room,
 * one extra cell at the end acts as an "add image" tile. Each image cell loads its file with
 * Glide, marks GIFs, and offers a delete button. Tapping an image opens a full-screen viewer over
 * all the selected files. Taps and deletes are reported through the base class's listener, and the
 * adapter never changes the list itself.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

public class PublishImageAdapter2 extends LocalMediaAdapter {

	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * Keeps its own copy of the cap, because getItemCount is computed from this value.
	 */
	private int maxCount2 = 9;
	private List<LocalMedia> media;

	public PublishImageAdapter2(Context context, List<LocalMedia> media, int maxCount) {
		super(context, media, maxCount);
		this.media = media;
		this.maxCount2 = maxCount;
		displayOptions = AppContext.getDisplayOptions(this.context);
	}

	@Override
	public int getItemCount() {

		// Below the cap, one extra cell is added for the add tile. With a cap of 9, 4 images give
		// 5 cells and 9 images give 9 cells with no add tile.
		return media.size() >= maxCount2 ? maxCount2 : media.size() + 1;
	}

	@Override
	public RecyclerView.ViewHolder createItemHolder(int viewType, ViewGroup parent) {
		return new PublishImageViewHolder(
				LayoutInflater.from(context).inflate(R.layout.item_publish_img_select, parent, false));
	}

	@Override
	public void bindItemHolder(final RecyclerView.ViewHolder holder, final int position) {
		// View type 1 is drawn as the add tile: no delete button, mask or GIF badge.
		final int viewType = getItemViewType(position);
		if (viewType == 1) {
			((PublishImageViewHolder) holder).deleteView.setVisibility(View.GONE);
			((PublishImageViewHolder) holder).imageView.setImageResource(R.drawable.icon_add_img_h);
			((PublishImageViewHolder) holder).maskView.setVisibility(View.GONE);
			((PublishImageViewHolder) holder).gifView.setVisibility(View.GONE);

		} else {
			((PublishImageViewHolder) holder).maskView.setVisibility(View.VISIBLE);
			((PublishImageViewHolder) holder).deleteView.setVisibility(View.VISIBLE);
			ImageView imageView = ((PublishImageViewHolder) holder).imageView;
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Reached only for image cells, so the position indexes straight into media.
			LocalMedia mediaLoca = media.get(position);
			if (me.nereo.multi_image_selector.MediaMimeType.isGif(mediaLoca.getPictureType())) {
				((PublishImageViewHolder) holder).gifView.setVisibility(View.VISIBLE);
			} else {
				((PublishImageViewHolder) holder).gifView.setVisibility(View.GONE);
			}
			String path = "file://" + mediaLoca.getPath();
			// Both callbacks return false, so Glide still sets the bitmap or placeholder on the
			// view itself.
			com.bumptech.glide.Glide.with(context).load(path).asBitmap().centerCrop()
					.placeholder(R.drawable.icon_circle_default_cover01).listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {

						@Override
						public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target,
								boolean isFirstResource) {

							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target,
								boolean isFromMemoryCache, boolean isFirstResource) {

							return false;
						}
					}).into(imageView);
		}

		((PublishImageViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add tile passes the current list to the listener, which decides how to pick
				// more images.
				if (viewType == 1) {
					// 添加图片
					if (listener != null)
						listener.onSelectionChanged(media);

				} else {

					// Builds file URIs for every selected image, so the viewer can page through
					// all of them.
					List<String> list = new ArrayList<>();
					for (int i = 0; i < media.size(); i++) {
						list.add("file://" + media.get(i).getPath());
					}

					// The viewer opens only when a listener is set. It starts at the tapped
					// position, and its origin list holds only the tapped ImageView.
					if (listener != null)
						transferHelper.apply(com.transferee.transfer.TransferConfig.build()
								.setNowThumbnailIndex(0)
								.setOriginImageList(toImageList(((PublishImageViewHolder) holder).imageView))
								.setSourceImageList(list)
								.setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
								.setThumbnailEnabled(false)
								.setStartIndex(position)
								.setJustLoadHitImage(true)
								.setImageLoader(com.transferee.loader.UniversalImageLoader.with(context))
								.create())
								.show();

				}

			}
		});
		((PublishImageViewHolder) holder).deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete only reports the position; removing the item and notifying the adapter is
				// left to the listener.
				if (listener != null)
					listener.onPhotoClick(position);

			}
		});
	}

	public List<ImageView> toImageList(ImageView imageView) {
		List<ImageView> list = new ArrayList<>();

		list.add(imageView);

		return list;
	}

	/**
	 * longChartView is looked up along with the other views but is not set in this adapter.
	 */
	class PublishImageViewHolder extends RecyclerView.ViewHolder {

		ImageView imageView;
		ImageView deleteView;
		TextView gifView;
		TextView longChartView;
		View maskView;

		public PublishImageViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.iv_publish_img);
			deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);
			maskView = itemView.findViewById(R.id.iv_backGround);
			gifView = (TextView) itemView.findViewById(R.id.tv_isGif);
			longChartView = (TextView) itemView.findViewById(R.id.tv_long_chart);
		}
	}

}
