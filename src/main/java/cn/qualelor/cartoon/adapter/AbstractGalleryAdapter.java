/*
 * Wraps a list so a gallery can scroll through it without end, mapping every adapter position back
 * onto an item by remainder. getView inflates a new item layout on each call, forces center-crop
 * on the image, then hands the wrapped item to the subclass's bindImage.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Makes a gallery look endless. getCount reports Integer.MAX_VALUE (0 when empty) and positions wrap onto items,
 * so with 3 items position 7 shows item 1.
 */
public abstract class AbstractGalleryAdapter extends BaseAdapter {

	protected List<Object> items;
	protected Context context;

	public AbstractGalleryAdapter(List<Object> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {

		return items.size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {

		// On an empty list this returns a boxed Integer 0 rather than an item, so callers must not
		// cast the result blindly.
		return items.size() == 0 ? 0 : items.get(position % items.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh layout and no row is reused.
		View layout = LayoutInflater.from(context).inflate(R.layout.item, null);
		SimpleDraweeView gallery_image = (SimpleDraweeView) layout.findViewById(R.id.gallery_image);

		{
			gallery_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// An empty list never reaches here, because getCount is then 0.
		int index = position % items.size();
		Object item = items.get(index);
		bindImage(gallery_image, item, position);
		return layout;
	}

	protected abstract void bindImage(SimpleDraweeView iv, Object item, int position);
}
