package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图: 按网址显示图片, 每 3 秒自动翻到下一张, 点击回调位置。
 */
public class FlyBanner extends RelativeLayout {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface PageSelectListener {
		void pageSelect(int position);
	}

	private static final long INTERVAL = 3000L;

	private final ViewPager pager;
	private final List<String> urls = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnItemClickListener itemClickListener;
	private PageSelectListener pageSelectListener;

	private final Runnable autoPlay = new Runnable() {
		@Override
		public void run() {
			if (urls.size() > 1) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % urls.size(), true);
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public FlyBanner(Context context) {
		this(context, null);
	}

	public FlyBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				SimpleDraweeView image = new SimpleDraweeView(getContext());
				image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
				image.setImageURI(Uri.parse(urls.get(position)));
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (itemClickListener != null) {
							itemClickListener.onItemClick(position);
						}
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (pageSelectListener != null) {
					pageSelectListener.pageSelect(position);
				}
			}
		});
	}

	public void setImagesUrl(List<String> list) {
		urls.clear();
		if (list != null) {
			urls.addAll(list);
		}
		pager.getAdapter().notifyDataSetChanged();
		pager.setCurrentItem(0, false);
		handler.removeCallbacks(autoPlay);
		handler.postDelayed(autoPlay, INTERVAL);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		itemClickListener = l;
	}

	public void setPageSelectListener(PageSelectListener l) {
		pageSelectListener = l;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.removeCallbacks(autoPlay);
		handler.postDelayed(autoPlay, INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(autoPlay);
	}
}
