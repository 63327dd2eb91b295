/*
 * Gallery adapter whose items are NovelTopicInfo objects; it only supplies bindImage, which loads
 * each topic's cover into the given image view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import cn.qualelor.cartoon.qcbean.NovelTopicInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class NovelTopicAdapter extends AbstractGalleryAdapter {
	protected int scaleMode;

	public NovelTopicAdapter(List<Object> items, Context context, int scaleModel) {
		super(items, context);
		scaleMode = scaleModel;
	}

	@Override
	protected void bindImage(SimpleDraweeView imageView, Object data, int position) {
		NovelTopicInfo topicInfo = (NovelTopicInfo) data;
		// Scale mode 0 forces center crop, and any other value leaves the view's scale type as it
		// is. A null cover leaves the image unchanged.
		if (scaleMode == 0) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (topicInfo.getCover() != null) {
			Uri mUri = Uri.parse(topicInfo.getCover());
			imageView.setImageURI(mUri);
		}

	}

}
