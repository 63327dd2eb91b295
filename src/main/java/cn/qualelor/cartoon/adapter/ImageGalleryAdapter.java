/*
 * Gallery adapter whose items must be BannerItem objects; each banner's image URL is loaded into
 * the Drawee view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import cn.qualelor.cartoon.api2.BannerItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageGalleryAdapter extends AbstractGalleryAdapter {

	protected int mode;

	public ImageGalleryAdapter(List<Object> items, Context context, int mode) {
		super(items, context);
		this.mode = mode;
	}

	@Override
	protected void bindImage(SimpleDraweeView iv, Object item, int position) {
		// A non-BannerItem in the list throws ClassCastException here.
		BannerItem bannerItem = (BannerItem) item;
		// Only mode 0 sets center-crop here; other modes keep what the base getView set.
		if (mode == 0) {
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		iv.setImageURI(Uri.parse(bannerItem.getImageUrl()));
	}
}
