/*
 * Builds an image carousel from an inflated banner layout and feeds it one of two kinds of ad
 * list. Each setter rebuilds the shared URL list from the ads' thumbnails, hands it to the
 * FlyBanner and installs a click handler that indexes back into the same ad list by position.
 * Square ads are forwarded to the registered OnAdClickListener, while plaza ads are recorded as an
 * event and then open a screen chosen by their type. The listener is read at click time, so it may
 * be set before or after a setter.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.PlazaAdBean;
import cn.qualelor.cartoon.bean.SquareAdvertise;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.widget.FlyBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告轮播控件，根据不同的数据类型创建View
 */
public class AdBannerView {

    private OnAdClickListener clickListener;
    /**
     * Root of the inflated layout, returned by getView so callers can add it themselves when no
     * container was given.
     */
    View bannerView;
    private FlyBanner banner;
    // 广告图片集
    private List<String> imageUrls;
    private View bottomLine;
    private Context context;

    /**
     * 构造轮播控件，container不为空时加入其中
     * @param context
     * @param container
     */
    public AdBannerView(Context context, ViewGroup container) {
        this.context = context;
        initView(container);
    }

    private void initView(ViewGroup container) {
        // Inflated with a null parent, so the container supplies the layout params when the view
        // is added.
        bannerView = LayoutInflater.from(context).inflate(R.layout.fly_banner, null);
        banner = (FlyBanner) bannerView.findViewById(R.id.banner);
        bottomLine = bannerView.findViewById(R.id.banner_bottom_line);
        bottomLine.setVisibility(View.GONE);
        if (container != null) {
            container.addView(bannerView);
        }
    }

    public View getView() {

        return bannerView;
    }

    public void setSquareAdvertises(final List<SquareAdvertise> advertises) {
        // One list is reused across calls and cleared first, so the carousel shows only the new
        // ads; thumbnail order matches the ad list, which keeps click positions aligned.
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        } else {
            imageUrls.clear();
        }
        for (int i = 0;i<advertises.size();i++){
            imageUrls.add(advertises.get(i).getThumb());
        }
        banner.setImagesUrl(imageUrls);
        banner.setOnItemClickListener(new FlyBanner.OnItemClickListener(){

            @Override
            public void onItemClick(int position) {
                SquareAdvertise ad = advertises.get(position);
                int type = ad.getType();
                // Only square ads reach the listener; with none registered a click does nothing.
                if (clickListener != null) {
                    clickListener.onAdClick(ad, type);
                }
            }
        });
    }

    public void setPlazaAdvertises(final List<PlazaAdBean> items) {
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        } else {
            imageUrls.clear();
        }
        for (int i = 0;i<items.size();i++){

            imageUrls.add(items.get(i).getThumb());
        }
        banner.setImagesUrl(imageUrls);
        banner.setOnItemClickListener(new FlyBanner.OnItemClickListener(){

            @Override
            public void onItemClick(int position) {

                //-  监听广场热门页廣告位点击量
                if(items!=null){
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The value joins id, title and position with underscores; an ad with id 12
                    // and title "A" at position 0 yields "广场_热门页_轮播图_12_A_0".
                    map.put("广场_热门页_轮播图", "广场_热门页_轮播图_"+items.get(position).getId() + "_"+items.get(position).getTitle()+"_"+position);
                    EventTracker.trackEvent(context, map, "event_plaza_circle_hot_banner_pv", "event_plaza_circle_hot_banner_uv", 267);

                }

                // Type picks the target: 0 card detail, 1 web page, 2 and 3 two book detail
                // screens, 4 novel detail; any other type only records the event. Each screen
                // expects its own extra key and value type.
                if (items.get(position).getType() == 0){
                    String idString = items.get(position).getMan_id();
                    Intent intent = new Intent(context, CardDetailActivity.class);
                    // StringUtils.toInt converts the id here, while types 2 and 3 use
                    // Integer.parseInt, which throws NumberFormatException on a non-numeric id.
                    intent.putExtra("work_id", StringUtils.toInt(idString));
                    intent.putExtra("show_circle", true);
                    context.startActivity(intent);
                } else if (items.get(position).getType() == 1){
                    String uriString = items.get(position).getMan_id();
                    if (uriString != null) {
                        Intent intent = new Intent(context, AdvertiseWebActivity.class);
                        intent.putExtra("url", uriString);
                        context.startActivity(intent);
                    }
                }else if (items.get(position).getType() == 2){
                    String uriString = items.get(position).getMan_id();
                    if (uriString != null) {
                        int book_id = Integer.parseInt(uriString);
                        Intent intent = new Intent(context, CartoonDetailsActivity.class);
                        intent.putExtra("BookId", book_id);
                        context.startActivity(intent);
                    }
                }else if(items.get(position).getType() == 3){
                    String uriString = items.get(position).getMan_id();
                    if (uriString != null) {
                        int book_id = Integer.parseInt(uriString);
                        Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
                        intent.putExtra("bookid", book_id);
                        context.startActivity(intent);
                    }
                }else if(items.get(position).getType() == 4){
                    String uriString = items.get(position).getMan_id();
                    // Unlike the other types, the id is passed on as a string and without a null
                    // check.
                    Intent intent = new Intent(context, NovelNewDetailActivity.class);
                    intent.putExtra("bookid", uriString);
                    context.startActivity(intent);
                }

            }
        });
    }

    /** 设置banner高度 */
    public void setBannerHeight(float height) {
        // The cast requires the banner's parent in the layout to be a RelativeLayout; the float is
        // truncated, so 180.9 becomes 180.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        layoutParams.height = (int) height;
        banner.setLayoutParams(layoutParams);
    }

    public void setOnAdClickListener(OnAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 广告点击事件监听器
     */
    public interface OnAdClickListener {
        /**
         * Receives the clicked SquareAdvertise and its getType value; plaza ads never call it.
         */
        void onAdClick(SquareAdvertise ad, int type);
    }
}
