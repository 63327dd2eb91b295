/*
 * Creates one view per reader page for a ViewPager. Text pages are drawn by the shared
 * ReadManager, image pages load a local file into a drawee view, and placeholder pages show the
 * chapter name and a reload button. getCount reads the list set by updateData, and the redraw flag
 * decides whether existing views survive a data change.
 */
package cn.qualelor.cartoon.qcRead;

import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.PageBean;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * 阅读器的页：文字页由 ReadManager 绘制，插图页显示章节目录里的图片，占位页（章节没能下载）
 * 提供“重新加载”，交给 PageLoadListener 加载该章并回到这一页。
 * pages 就是阅读器的页列表本身（updateData 传入），redraw 时 notifyDataSetChanged 重建全部页。
 */
public class ReadPageAdapter extends PagerAdapter {

	/**
	 * Called from a placeholder's reload button with that page and its position, so the listener
	 * can load the chapter and return to the same index.
	 */
	public interface PageLoadListener {
		void loadChapterForPage(PageBean currentPage, int targetPageIndex);
	}

	/** 缓存章节里插图的相对路径前缀（见 ReadActivity.loadChapterContent） */
	private static final String CACHE_PREFIX = "cache/books/";

	/**
	 * Holds the list passed to updateData by reference, so size changes show up in getCount.
	 */
	public List<PageBean> pages;
	private final ReadActivity activity;
	private final int width;
	private final int height;
	private final PageLoadListener listener;
	private boolean night;
	/**
	 * While true, getItemPosition returns POSITION_NONE, so every page view is destroyed and
	 * rebuilt on the next data change; the flag stays set until setRedraw or updateData changes
	 * it.
	 */
	private boolean redraw;

	public ReadPageAdapter(ReadActivity activity, int width, int height, PageLoadListener listener) {
		this.activity = activity;
		this.width = width;
		this.height = height;
		this.listener = listener;
	}

	public void updateData(List<PageBean> pages, boolean redraw) {
		this.pages = pages;
		this.redraw = redraw;
	}

	public void setNight(boolean night) {
		this.night = night;
	}

	public void setRedraw(boolean redraw) {
		this.redraw = redraw;
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return redraw ? POSITION_NONE : POSITION_UNCHANGED;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final PageBean page = pages.get(position);
		View view;
		if (page.getType() == 1) {
			SimpleDraweeView image = new SimpleDraweeView(activity);
			image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
			image.setBackgroundColor(activity.reader.getBackgroundColor());
			// The file comes from imagePath, and the view's background follows the reader's
			// background colour.
			image.setImageURI(Uri.fromFile(new File(imagePath(page.getImage()))));
			view = image;
		} else if (page.getType() == 2) {
			view = placeholder(page, position);
		} else {
			view = new PageView(page);
		}
		// Every page view gets the fixed width and height that were passed to the constructor.
		container.addView(view, new ViewGroup.LayoutParams(width, height));
		return view;
	}

	private View placeholder(final PageBean page, final int position) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(activity.reader.getBackgroundColor());
		TextView text = new TextView(activity);
		text.setText(page.getChapterName() + "\n" + activity.getString(R.string.novel_chapter_not_loaded));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(activity.getResources().getColor(night ? R.color.text_gray_1 : R.color.text_nomal));
		layout.addView(text);
		Button retry = new Button(activity);
		retry.setText(R.string.novel_chapter_reload);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured when the view is built and refers to the page's index
				// at that moment.
				listener.loadChapterForPage(page, position);
			}
		});
		layout.addView(retry);
		return layout;
	}

	/**
	 * 插图段落的路径相对于缓存目录（以 cache/books/ 开头）或下载目录
	 */
	private static String imagePath(String value) {
		// A value that starts with cache/books/ loses that prefix and is resolved under
		// BOOK_CACHE_DIR; any other value is appended to BOOK_DOWNLOAD_DIR. For example,
		// cache/books/12/a.jpg becomes BOOK_CACHE_DIR + 12/a.jpg.
		if (value.startsWith(CACHE_PREFIX)) {
			return AppConstants.BOOK_CACHE_DIR + value.substring(CACHE_PREFIX.length());
		}
		return AppConstants.BOOK_DOWNLOAD_DIR + value;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private class PageView extends View {
		private final PageBean page;

		PageView(PageBean page) {
			super(activity);
			this.page = page;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Drawing is handed to the reader so text pages use its current paints, metrics and
			// colours.
			activity.reader.drawPage(canvas, page);
		}
	}
}
