// Stand-in for the image viewer's TransferConfig (com.transferee), which no registry serves: what
// the viewer shows (image URLs, thumbnails, on-screen origin views) and how.
package com.transferee.transfer;

import android.widget.ImageView;

import com.transferee.loader.UniversalImageLoader;
import com.transferee.style.index.NumberIndexIndicator;
import com.transferee.style.progress.ProgressPieIndicator;

import java.util.ArrayList;
import java.util.List;

public class TransferConfig {
	UniversalImageLoader imageLoader;
	List<String> sourceImageList = new ArrayList<String>();
	List<String> thumbnailImageList = new ArrayList<String>();
	List<ImageView> originImageList = new ArrayList<ImageView>();
	int nowThumbnailIndex;
	int startIndex;
	int missPlaceHolder;
	int errorPlaceHolder;
	boolean thumbnailEnabled = true;
	boolean justLoadHitImage;
	ProgressPieIndicator progressIndicator;
	NumberIndexIndicator indexIndicator;

	public static Builder build() {
		return new Builder();
	}

	public static class Builder {
		private final TransferConfig config = new TransferConfig();

		public Builder setImageLoader(UniversalImageLoader loader) {
			config.imageLoader = loader;
			return this;
		}

		/** The image shown large, in page order. */
		public Builder setSourceImageList(List<String> urls) {
			config.sourceImageList = urls != null ? urls : new ArrayList<String>();
			return this;
		}

		/** Smaller images shown in a page while its source image loads. */
		public Builder setThumbnailImageList(List<String> urls) {
			config.thumbnailImageList = urls != null ? urls : new ArrayList<String>();
			return this;
		}

		public Builder setThumbnailEnabled(boolean enabled) {
			config.thumbnailEnabled = enabled;
			return this;
		}

		/** The image views on screen, in page order; their pictures stand in while pages load. */
		public Builder setOriginImageList(List<ImageView> views) {
			config.originImageList = views != null ? views : new ArrayList<ImageView>();
			return this;
		}

		/** The origin view that was tapped. */
		public Builder setNowThumbnailIndex(int index) {
			config.nowThumbnailIndex = index;
			return this;
		}

		/** The page the viewer opens at. */
		public Builder setStartIndex(int index) {
			config.startIndex = index;
			return this;
		}

		public Builder setMissPlaceHolder(int drawableRes) {
			config.missPlaceHolder = drawableRes;
			return this;
		}

		public Builder setErrorPlaceHolder(int drawableRes) {
			config.errorPlaceHolder = drawableRes;
			return this;
		}

		/** When true, a page's source image is loaded only once the page is shown. */
		public Builder setJustLoadHitImage(boolean justLoadHitImage) {
			config.justLoadHitImage = justLoadHitImage;
			return this;
		}

		public Builder setProgressIndicator(ProgressPieIndicator indicator) {
			config.progressIndicator = indicator;
			return this;
		}

		public Builder setIndexIndicator(NumberIndexIndicator indicator) {
			config.indexIndicator = indicator;
			return this;
		}

		public TransferConfig create() {
			return config;
		}
	}
}
