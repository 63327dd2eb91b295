// Stand-in for the image viewer Transferee (com.transferee), which no registry serves: shows the
// images of the applied TransferConfig full screen, one page each, starting at the chosen one.
// Swiping changes pages, a tap closes the viewer.
package com.transferee.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.transferee.loader.UniversalImageLoader;

/**
 * Shows the applied config in a full-screen dialog holding a ViewPager, with one FrameLayout page
 * per source URL; show does nothing without a config or URLs, and closes any open dialog first. A
 * tap on a page's ImageView dismisses the dialog. load tags the page and adds the progress view,
 * then shows the on-screen origin picture, or the thumbnail if there is none, before the source
 * image. With justLoadHitImage, off-screen pages keep their placeholder until onPageSelected finds
 * them untagged. The start page is clamped to the URL range: startIndex 7 with 5 URLs opens page
 * 4.
 */
public class Transferee {
	private final Context context;
	private TransferConfig config;
	private Dialog dialog;

	private Transferee(Context context) {
		this.context = context;
	}

	public static Transferee getDefault(Context context) {
		return new Transferee(context);
	}

	public Transferee apply(TransferConfig config) {
		this.config = config;
		return this;
	}

	public void show() {
		if (config == null || config.sourceImageList.isEmpty()) {
			return;
		}
		dismiss();
		final TransferConfig cfg = config;
		final int count = cfg.sourceImageList.size();
		final UniversalImageLoader loader = cfg.imageLoader != null ? cfg.imageLoader : UniversalImageLoader.with(context);
		FrameLayout root = new FrameLayout(context);
		root.setBackgroundColor(Color.BLACK);
		final ViewPager pager = new ViewPager(context);
		final SparseArray<FrameLayout> pages = new SparseArray<FrameLayout>();
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return count;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				FrameLayout page = new FrameLayout(context);
				ImageView image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				container.addView(page);
				pages.put(position, page);
				if (!cfg.justLoadHitImage || position == pager.getCurrentItem()) {
					load(cfg, loader, page, position);
				} else {
					image.setImageDrawable(placeholder(cfg, position));
				}
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
				pages.remove(position);
			}
		});
		root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (cfg.indexIndicator != null) {
			cfg.indexIndicator.attach(root);
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (cfg.indexIndicator != null) {
					cfg.indexIndicator.onShow(position, count);
				}
				FrameLayout page = pages.get(position);
				if (cfg.justLoadHitImage && page != null && page.getTag() == null) {
					load(cfg, loader, page, position);
				}
			}
		});
		int start = Math.max(0, Math.min(cfg.startIndex, count - 1));
		pager.setCurrentItem(start, false);
		if (cfg.indexIndicator != null) {
			cfg.indexIndicator.onShow(start, count);
		}
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(root);
		dialog.show();
	}

	// The picture of the on-screen view that stands for this page: the tapped view for the start
	// page, its neighbours for the pages beside it.
	private Drawable placeholder(TransferConfig cfg, int position) {
		int viewIndex = position - cfg.startIndex + cfg.nowThumbnailIndex;
		ImageView origin = viewIndex >= 0 && viewIndex < cfg.originImageList.size() ? cfg.originImageList.get(viewIndex) : null;
		if (origin != null && origin.getDrawable() != null && origin.getDrawable().getConstantState() != null) {
			return origin.getDrawable().getConstantState().newDrawable();
		}
		return cfg.missPlaceHolder != 0 ? context.getResources().getDrawable(cfg.missPlaceHolder) : null;
	}

	private void load(final TransferConfig cfg, final UniversalImageLoader loader, FrameLayout page, final int position) {
		final ImageView image = (ImageView) page.getChildAt(0);
		// Marks the page as loading, so it is not loaded twice.
		page.setTag(position);
		final View progress = cfg.progressIndicator != null ? cfg.progressIndicator.attach(page) : null;
		Drawable holder = placeholder(cfg, position);
		if (cfg.thumbnailEnabled && position < cfg.thumbnailImageList.size() && holder == null) {
			// No picture on screen for this page: the thumbnail stands in first.
			loader.showImage(cfg.thumbnailImageList.get(position), image, null, 0, new UniversalImageLoader.Callback() {
				@Override
				public void onProgress(int percent) {
				}

				@Override
				public void onFinish(boolean success) {
					loadSource(cfg, loader, image, image.getDrawable(), progress, position);
				}
			});
		} else {
			loadSource(cfg, loader, image, holder, progress, position);
		}
	}

	private void loadSource(final TransferConfig cfg, UniversalImageLoader loader, ImageView image, Drawable holder,
			final View progress, int position) {
		loader.showImage(cfg.sourceImageList.get(position), image, holder, cfg.errorPlaceHolder,
				new UniversalImageLoader.Callback() {
					@Override
					public void onProgress(int percent) {
						if (progress != null) {
							cfg.progressIndicator.onProgress(progress, percent);
						}
					}

					@Override
					public void onFinish(boolean success) {
						if (progress != null) {
							cfg.progressIndicator.onFinish(progress);
						}
					}
				});
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void destroy() {
		dismiss();
		config = null;
	}
}
