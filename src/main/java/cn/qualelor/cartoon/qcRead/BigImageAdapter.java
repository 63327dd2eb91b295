/*
 * Pages through full-size illustrations for QcBigImageActivity. Each page is a new
 * SimpleDraweeView that loads host plus the image's url. A touch on it reports a tap position to
 * OnImageTapListener.
 */
package cn.qualelor.cartoon.qcRead;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.qcbean.BookImageBean;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 插图大图的翻页：每页一张图（host 加插图 url）；在图上轻点时告诉 OnImageTapListener
 */
public class BigImageAdapter extends PagerAdapter {

	/**
	 * Only onPhotoTap is called by this adapter.
	 */
	public interface OnImageTapListener {
		void onPhotoTap(View view, float x, float y);

		void onOutsidePhotoTap();

		void onViewTap();
	}

	private final QcBigImageActivity activity;
	private final ArrayList<BookImageBean> images;
	private final String host;
	private final OnImageTapListener listener;

	public BigImageAdapter(QcBigImageActivity activity, ArrayList<BookImageBean> images, String host,
			OnImageTapListener listener) {
		this.activity = activity;
		this.images = images;
		// A null host becomes empty, so each image uri is then just the image's own url.
		this.host = host == null ? "" : host;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SimpleDraweeView image = new SimpleDraweeView(activity);
		// FIT_CENTER scales the whole picture to fit the page without cropping it.
		image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
		image.setImageURI(Uri.parse(host + images.get(position).getUrl()));
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The tap is reported on finger lift as fractions of the view size. For example,
				// lifting at x 540 on a 1080-wide view gives 0.5.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.onPhotoTap(v, event.getX() / v.getWidth(), event.getY() / v.getHeight());
				}
				// Returning true consumes every touch event on the image, including the down
				// event, so the view receives the later events.
				return true;
			}
		});
		// The view is added to the pager's container and also returned as the page key.
		// isViewFromObject relies on that by matching the two by identity.
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
