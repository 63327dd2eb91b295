/*
 * Inflates a FlyBanner into a parent view, shows bound BannerItem images and opens the right
 * screen when a slide is tapped. bind keeps only items with an image URL, so imageUrls and works
 * stay index-aligned and a banner position indexes works directly. Each tap logs analytics, counts
 * a click when both ids are non-zero, and opens one of four screens. Book items open a novel or
 * tiaoman detail by book type, and other items open a web page (link type 1) or a card detail
 * (link type 3).
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.FlyBanner;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图
 * 
 */
public class BannerHolder {
	private FlyBanner banner;
	private Context context;
	private int type;
	private ArrayList<BannerItem> works;
	private List<String> imageUrls;

	public BannerHolder(Context context, ViewGroup parent) {
		this.context = context;
		inflateBanner(parent);
	}

	/**
	 * Inflating with a null root means the layout's own layout_ attributes are not applied; the
	 * parent's defaults are used when it is added.
	 */
	private void inflateBanner(ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.fly_banner,
				null);
		banner = (FlyBanner) view.findViewById(R.id.banner);
		parent.addView(view);
	}

	public FlyBanner getBanner() {
		return banner;
	}

	/** The bound items that have a picture, in the order the banner shows them. */
	public ArrayList<BannerItem> getWorks() {
		return works;
	}

	public void bind(final List<BannerItem> items, int type) {
		this.type = type;
		// imageUrls is reused and cleared. works is a new list on each bind, so a list returned
		// earlier by getWorks is not changed by rebinding.
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		} else {
			imageUrls.clear();
		}
		works = new ArrayList<BannerItem>();
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.isEmpty(items.get(i).getImageUrl())) {
				imageUrls.add(items.get(i).getImageUrl());
				works.add(items.get(i));
			}
		}
		banner.setImagesUrl(imageUrls);
		banner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				MobclickAgent.onEvent(context,
						"event_homepage_cartoon_banner");
				EventTracker.trackEvent(context,
						"event_homepage_cartoon_banner", 0,null);
				BannerItem work = works.get(position);
				if (work != null) {
					// Clicks are counted only when both newId and tieId are non-zero.
					if (work.getNewId() != 0 && work.getTieId() != 0) {
						incrementClickCount(work.getNewId(), work.getTieId(), work.getNovelId());
					}
				}
				if(work.isBook()){
					// Book type 0 opens the novel detail. Any other book type opens
					// TiaomanNewDetailActivity with the target id as "bookid".
					if (work.getBookType() == 0) {
						CartoonHelper.openNovelDetail(context, work.getTargetId(), null);
					}else{
						Intent intent = new Intent(context,
								TiaomanNewDetailActivity.class);
						intent.putExtra("bookid", work.getTargetId());
						AppUtils.startActivity(context, TiaomanNewDetailActivity.class, intent);
					}
					
				}else{
					// Link type 1 opens the link URL in the web screen. Type 3 opens the card
					// detail with its circle shown. Other link types only log the tap.
					if (work.getLinkType() == 1) {
						Intent intent = new Intent(context,
								AdvertiseWebActivity.class);
						intent.putExtra("url", work.getLinkUrl());
						AppUtils.startActivity(context, AdvertiseWebActivity.class,intent);
					} else if (work.getLinkType() == 3) {//圈子
						Intent intent = new Intent(context,
								CardDetailActivity.class);
						intent.putExtra("work_id", work.getTargetId());
						intent.putExtra("show_circle", true);
						AppUtils.startActivity(context, CardDetailActivity.class,intent);
					}
				}
				
			}
		});
	}
	/**
	 * 点击次数加一
	 */
	private void incrementClickCount(int newId, int tieId, int novelId) {
		// Reads the stored count for these ids with kind 2, adds one and writes it back: a stored
		// 4 becomes 5.
		AppContext ac = AppUtils.getAppContext(context);
		int current = ac.getApiClient().getClickCount(tieId, newId, novelId, 2) + 1;
		ac.getApiClient().setClickCount(tieId, newId, novelId, current, 2);
	}
}
