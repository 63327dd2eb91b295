/*
 * Adds a full-size FlyBanner to a container and keeps the list of ads it shows.
 * setSquareAdvertises replaces that list and gives the banner each ad's thumb url. A banner click
 * looks up the ad at the same position and passes it, with its type, to the listener.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.bean.SquareAdvertise;
import cn.qualelor.cartoon.widget.FlyBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * 广场首页的广告轮播, 放进给定的容器; 点一张广告时按它的类型回调
 */
public class AdvertiseView {

    public interface OnAdClickListener {
        void onAdClick(SquareAdvertise ad, int type);
    }

    private final FlyBanner banner;
    /**
     * Holds the ads in the order of the last list given, which is also banner order, so click
     * positions index it directly.
     */
    private final List<SquareAdvertise> ads = new ArrayList<SquareAdvertise>();
    private OnAdClickListener listener;

    public AdvertiseView(Context context, FrameLayout container) {
        banner = new FlyBanner(context);
        container.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        banner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Clicks are dropped when no listener is set, before any ads are given, or past
                // the end of the list.
                if (listener != null && position < ads.size()) {
                    listener.onAdClick(ads.get(position), ads.get(position).getType());
                }
            }
        });
    }

    public void setOnAdClickListener(OnAdClickListener listener) {
        this.listener = listener;
    }

    public void setSquareAdvertises(List<SquareAdvertise> list) {
        ads.clear();
        // A null list clears the ads, and the banner then receives an empty url list.
        if (list != null) {
            ads.addAll(list);
        }
        List<String> urls = new ArrayList<String>();
        for (SquareAdvertise ad : ads) {
            urls.add(ad.getThumb());
        }
        banner.setImagesUrl(urls);
    }
}
