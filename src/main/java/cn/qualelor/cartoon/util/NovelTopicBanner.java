/*
 * Creates a ScrollImage that fills the given container and attaches a NovelBannerController to it.
 * Each setTopics call loads the topics through a NovelTopicAdapter, and autoplay is started once.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.adapter.NovelTopicAdapter;
import cn.qualelor.cartoon.qcbean.NovelTopicInfo;
import cn.qualelor.cartoon.widget.ScrollImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 小说推荐页顶部的轮播图：在给定的容器里放一个 ScrollImage，点击由 NovelBannerController 处理
 */
public class NovelTopicBanner {

	/**
	 * Passed to ScrollImage.start as the autoplay interval.
	 */
	private static final int INTERVAL = 5000;

	private final Context context;
	private final ScrollImage banner;

	public NovelTopicBanner(Context context, FrameLayout container) {
		this.context = context;
		banner = new ScrollImage(context, null);
		container.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		new NovelBannerController(context, banner);
	}

	public void setTopics(List<NovelTopicInfo> topics) {
		List<Object> items = new ArrayList<Object>(topics);
		banner.setImageDataList(items, context, new NovelTopicAdapter(items, context, 0));
		// Starts only when not already running, so later setTopics calls swap the data without
		// restarting the timer.
		if (!banner.IsGalleryStart()) {
			banner.start(INTERVAL);
		}
	}
}
