// Stand-in for the image viewer's Universal-Image-Loader adapter (com.transferee), which no
// registry serves: loads a viewer page's image with UIL (served), reporting progress.
package com.transferee.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * Wraps the shared UIL ImageLoader: init stores display options for every later showImage call,
 * which starts UIL with defaults if needed, layers the placeholder and any non-zero error drawable
 * over those options, and reports finish and whole-number percent progress to the Callback (512 of
 * 2048 bytes gives 25).
 */
public class UniversalImageLoader {
	private static DisplayImageOptions defaultOptions;
	private final Context context;

	public interface Callback {
		void onProgress(int percent);

		void onFinish(boolean success);
	}

	private UniversalImageLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static UniversalImageLoader with(Context context) {
		return new UniversalImageLoader(context);
	}

	/** The display options the viewer loads with from now on; UIL is set up if nobody has yet. */
	public static void init(Context context, DisplayImageOptions options) {
		defaultOptions = options;
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext() != null ? context.getApplicationContext() : context));
		}
	}

	public void showImage(String url, ImageView imageView, Drawable placeholder, int errorRes,
			final Callback callback) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context));
		}
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
		if (defaultOptions != null) {
			builder.cloneFrom(defaultOptions);
		}
		builder.showImageOnLoading(placeholder).showImageForEmptyUri(placeholder);
		if (errorRes != 0) {
			builder.showImageOnFail(errorRes);
		}
		loader.displayImage(url, imageView, builder.build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				callback.onFinish(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				callback.onFinish(false);
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				if (total > 0) {
					callback.onProgress(current * 100 / total);
				}
			}
		});
	}
}
