/*
 * Supplies the image step for a gallery adapter whose items are SquareAdvertise objects, loading
 * each advert's thumbnail URL into the row's drawee view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;

import cn.qualelor.cartoon.bean.SquareAdvertise;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class AdvertiseAdapter extends AbstractGalleryAdapter {

	protected int itemType;

	public AdvertiseAdapter(List<Object> data, Context context, int type) {
		super(data, context);
		itemType = type;
	}

	@Override
	protected void bindImage(SimpleDraweeView imageView, Object item, int position) {
		SquareAdvertise ad = (SquareAdvertise) item;
		// A null advert or a null thumbnail skips the load, so the view keeps whatever image it
		// already holds.
		if (null != ad && ad.getThumb()!=null) {
			imageView.setImageURI(Uri.parse(ad.getThumb()));
		}
	}
}
