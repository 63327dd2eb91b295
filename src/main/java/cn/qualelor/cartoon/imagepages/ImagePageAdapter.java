/*
 * Supplies one row per page image of a chapter and loads that image into the row. For each row it
 * builds a search list of writable storage folders plus the app image path and looks for a local
 * copy. If none is found it builds a remote URL from baseUrl and the variant path for the current
 * quality. Universal Image Loader displays the result with shared display options; on success the
 * image is scaled to the screen width and the view height is set to match, and ImageLoadListener
 * hears about both success and failure. setQuality and setDisplayMode rebind rows only when their
 * value actually changes.
 */
package cn.qualelor.cartoon.imagepages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.mine.SoftwareSettingsActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePageAdapter extends BaseAdapter {
	/**
	 * Within this adapter, onFinished is called after both a failed and a successful load, and on
	 * success onImageLoaded comes first.
	 */
	public interface ImageLoadListener {

		void onFinished();

		void onImageLoaded(String imageUri, View view, Bitmap loadedImage);

		void onLoadingStarted();
	}

	private ImageLoadListener listener = null;
	/**
	 * Reused buffer filled from the display in the constructor and again on each display mode
	 * change; only its widthPixels is read, into screenWidth.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	private List<BookImageInfo> images;
	private LayoutInflater inflater;
	private int displayMode;
	private String baseUrl;
	private int quality;
	private Context context;
	private DisplayImageOptions displayOptions;
	private AppContext appContext;
	private int screenWidth;

    public ImagePageAdapter(Context context, List<BookImageInfo> images,
                            int displayMode, String baseUrl, int quality, ImageLoadListener l) {
        this.context = context;
        this.inflater = AppUtils.getLayoutInflater(this.context);
        this.images = images;
        this.displayMode = displayMode;
        this.baseUrl = baseUrl;
        this.quality = quality;
        AppUtils.getDisplay(this.context).getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        displayOptions = AppContext.getDisplayOptions(this.context);
        appContext = AppContext.getInstance();
        listener = l;
    }

	/**
	 * Quality picks the remote variant path for rows that have no local file. The rows are rebound
	 * only on a real change, so setting the same value does not restart every load.
	 */
	public void setQuality(int q) {
		if (quality != q) {
			quality = q;
			notifyDataSetChanged();
		}
	}

	/**
	 * The screen width is read again before the rows are rebound, so the scaling in
	 * onLoadingComplete uses the current width.
	 */
	public void setDisplayMode(int mode) {
		if (displayMode != mode) {
			displayMode = mode;
			AppUtils.getDisplay(this.context).getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int pos) {
		return images.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Uses the image's own id, unlike getItem, which is keyed by position.
		return images.get(pos).getId();
	}

	private class ViewHolder {
		public ImageView image;
		public ImageView textImage;
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating against the parent without attaching lets the list's layout params apply
			// to the row.
			view = inflater.inflate(R.layout.item_listview_image, parent, false);
			holder.textImage = (ImageView) view.findViewById(R.id.imageTxt);
			holder.image = (ImageView) view.findViewById(R.id.image);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		String uri = images.get(pos).getImage();
		// The search list is rebuilt on every bind. It holds each writable path with a "ksPhone"
		// subfolder, then IMAGE_SAVE_PATH last.
		ArrayList<String> folderPaths = SoftwareSettingsActivity
				.getWritableStoragePaths(appContext);
		ArrayList<String> searchPaths = new ArrayList<String>();
		for (String path : folderPaths) {
			searchPaths.add(path + File.separator + "ksPhone" + File.separator);
		}
		searchPaths.add(AppConstants.IMAGE_SAVE_PATH);
		// Prefer a locally stored copy of the image over the remote one
		String filename = FileUtils.findFile(searchPaths, uri);
		if (filename != null) {
			// The local prefix turns the found path into a URI the image loader reads from disk.
			uri = ApiUrls.LOCAL_FILE_PREFIX + filename;
		} else {
			String uriHead = CartoonHelper.getImageVariantPath(uri, quality);
			// Remote form is baseUrl followed by the variant path derived from the stored image
			// path and quality.
			uri = baseUrl + uriHead;
		}
		ImageLoader imageLoader = AppUtils.getAppContext(context).getImageLoader();

		// The load goes into holder.image, so a recycled row receives the image for its new
		// position.
		imageLoader.displayImage(uri, holder.image, displayOptions,new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

				// The default message covers any failure type not matched by the cases below.
				String message = "加载失败了";
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case DECODING_ERROR:
					message = "Image can't be decoded";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case UNKNOWN:
					message = "Unknown error";
					break;
				}
				AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
				// Failure still ends with onFinished, so the caller sees an end for every load it
				// started.
				if(listener !=null)
				    listener.onFinished();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
										  Bitmap loadedImage) {
				ImageView imageView = (ImageView) view;

				// Scale the image to the screen width and resize the view to fit
				Matrix matrix = imageView.getImageMatrix();
				// The sizes come from the drawable the loader just set, not from the Bitmap
				// argument.
				float imageWidth = imageView.getDrawable()
						.getIntrinsicWidth();
				float imageHeight = imageView.getDrawable()
						.getIntrinsicHeight();
				int paddingLeft = imageView.getPaddingLeft();
				int paddingRight = imageView.getPaddingRight();
				// Example: screenWidth 1080, no padding and a 720 by 1280 image give a scale of
				// 1.5. The same factor is used on both axes from the top-left corner, so the
				// aspect ratio is kept.
				float scaleWidth = (float) (screenWidth - paddingLeft - paddingRight) / imageWidth;
				float scaleHeight = (float) (imageView.getHeight()) / imageHeight;
				matrix.setScale(scaleWidth, scaleWidth, 0, 0);
				imageView.setImageMatrix(matrix);

				android.view.ViewGroup.LayoutParams params = imageView
						.getLayoutParams();
				// Continuing the example, the height becomes 1280 times 1.5, which is 1920, so the
				// whole scaled image fits the view.
				params.height = (int) (imageHeight * scaleWidth);
				imageView.setLayoutParams(params);
				if(listener != null) {
                    listener.onImageLoaded(imageUri,view,loadedImage);
                    listener.onFinished();
                }
			}

		});

		return view;
	}
}
