/*
 * Gives a ViewPager one zoomable PhotoView per BookImageInfo. Each page loads a local copy if one
 * is found under the storage roots; otherwise it loads a server URL built from urlPrefix and the
 * quality-specific path, using the app's universal image loader. Taps, long clicks, load failures
 * and completions are forwarded to PagerActionListener. Changing quality or display mode calls
 * notifyDataSetChanged, and since getItemPosition returns POSITION_NONE the pager rebuilds every
 * page with the new settings. release drops references and empties the image list, after which
 * getCount reports 0.
 */
package cn.qualelor.cartoon.imagepages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.mine.SoftwareSettingsActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;

import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	/**
	 * Held as the caller passed it, not copied, so release clears the caller's list too.
	 */
	private List<BookImageInfo> images;
	private PagerActionListener listener = null;
	/**
	 * 2 makes pages CENTER_CROP; 1 or any other value keeps PhotoView's default scale type.
	 */
	private int displayMode;
	private DisplayImageOptions displayOptions;
	private String urlPrefix;
	/**
	 * Passed to CartoonHelper.getImageVariantPath to pick the remote image path; it has no effect
	 * on local files.
	 */
	private int picQuality;
	private AppContext appContext;
	private SharedPreferences preferences;

	public interface PagerActionListener {
		public void onTap(View view, float x, float y);
		public boolean onLongClick(View v);
		public void onPageChanged();
		public void onLoadFailed();
		public void onLoadComplete(String imageUri, View view, Bitmap loadedImage);
	}

	ImagePagerAdapter(Context context, List<BookImageInfo> images, int displayMode, String urlPrefix, int picQuality, PagerActionListener listener) {
		inflater = AppUtils.getLayoutInflater(context);
		this.images = images;
		this.displayMode = displayMode;
		this.displayOptions = AppContext.getDisplayOptions(context);
		this.urlPrefix = urlPrefix;
		this.picQuality = picQuality;
		this.listener = listener;
		this.appContext = AppContext.getInstance();
		if(this.preferences == null) {
			preferences = AppConstants.getSharedPreferences(context);
		}
	}

	public void setPicQuality(int picQuality) {
		// Notifies only on a real change, since each notify rebuilds every page.
		if(this.picQuality != picQuality) {
			this.picQuality = picQuality;
			this.notifyDataSetChanged();
		}
	}

	public void setDisplayMode(int displayMode) {
		if(this.displayMode != displayMode) {
			this.displayMode = displayMode;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		// Clears the bitmap before removal so the discarded view no longer holds the image.
		if (PhotoView.class.isInstance(object)) {
			((PhotoView) object).setImageBitmap(null);
		}
		view.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged
		// instead of reusing them.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Reports 0 after release has set images to null.
		return images != null ? images.size() : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// Built on the application context rather than the container's activity.
		PhotoView imageView = new PhotoView(appContext);
		imageView.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				if(listener != null) {
					listener.onTap(view, x, y);
				}
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(listener != null)
					return listener.onLongClick(v);
				return false;
			}
		});
		// PhotoView 要求中间缩放比例小于最大比例, 它默认的中间比例正是 1.75
		imageView.setMediumScale(1.25f);
		imageView.setMaximumScale(1.75f);

		// Case 1 breaks with no change, the same as any unlisted mode.
		switch (displayMode) {
		case 1:
			break;
		case 2:
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			break;
		}

		// position must be below images.size(); images.get throws otherwise.
		BookImageInfo info = images.get(position);
		final String image = info.getImage();
		Log.d("img", "id:" + info.getId());
		// Prefer a locally stored copy of the image, else load it from the server
		ArrayList<String> paths = SoftwareSettingsActivity.getWritableStoragePaths(appContext);
		ArrayList<String> roots = new ArrayList<String>();
		for (String path : paths) {
			// Each writable path gets a ksPhone subfolder, so a root "/sdcard" is searched as
			// "/sdcard/ksPhone/".
			roots.add(path + File.separator + "ksPhone" + File.separator);
		}
		// The app's own image save path is added after the storage roots.
		roots.add(AppConstants.IMAGE_SAVE_PATH);
		String filename = FileUtils.findExistingFile(roots, image);
		String url;
		// A local hit is loaded through LOCAL_FILE_PREFIX and ignores picQuality.
		if(filename != null)
			url = ApiUrls.LOCAL_FILE_PREFIX + filename;
		else {
			String path = CartoonHelper.getImageVariantPath(image, picQuality);
			url = urlPrefix + path;
		}

		Log.d("ImagePager", "pic url:" + url);
		final AppContext app = AppContext.getInstance();
		app.getImageLoader().displayImage(url, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingFailed(String url, View view, FailReason reason) {
				// The switch has only a default branch, so every failure reason gets the same
				// toast and onLoadFailed callback.
				switch (reason.getType()) {
				default:
					System.out.println("加载失败了");
					Toast.makeText(app, "加载失败了", Toast.LENGTH_SHORT).show();
					if(listener != null)
						listener.onLoadFailed();
					break;
				}
			}
			
			@Override
			public void onLoadingStarted(String url, View view) {
				
			}
			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
				if(listener != null) {
					listener.onLoadComplete(url, view, loadedImage);
				}
			}
		});
		// Inserted at index 0 of the container; the view itself is returned as the page key.
		view.addView(imageView, 0);

		return imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key is its own view, so identity matching is enough.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	/**
	 * After this, listener callbacks stop, and instantiateItem would fail because images is null.
	 */
	public void release() {
		if(listener != null) {
			listener = null;
		}
		if(displayOptions != null) {
			displayOptions = null;
		}
		if(images != null) {
			// Clears the shared list before dropping it, emptying the caller's copy too.
			images.clear();
			images = null;
		}
		if(preferences != null) {
			preferences = null;
		}
	}

}
