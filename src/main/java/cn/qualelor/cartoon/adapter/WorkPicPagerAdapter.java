/*
 * Serves a ViewPager with one zoomable ScaleImageView per WorkPic; pages are built in
 * instantiateItem and removed in destroyItem. Each page's thumbnail path is made into a full
 * address (image host plus IMAGE_DIR, urlPrefix, or left unchanged), resized for the picture's w
 * and h by ImageUrlUtils, and loaded through the app's image loader. Load failures and completions
 * are passed to an optional ImageLoadListener. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged makes the pager rebuild all its pages.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.gesture.ScaleImageView;

import java.util.ArrayList;

public class WorkPicPagerAdapter extends PagerAdapter {
    private ArrayList<WorkPic> pics;
    private Context context;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private LayoutInflater inflater;
    private String source;
    /**
     * Prepended to thumbnail paths that neither match IMAGE_DIR nor contain http; set it with
     * setUrlPrefix before pages are created.
     */
    private String urlPrefix;
    /**
     * Optional; each use checks it for null first.
     */
    private ImageLoadListener loadListener = null;
    public interface ImageLoadListener {
        void onImageStart();
        void onImageLoaded(String imageUri, View view, Bitmap loadedImage);
        void onImageFailed();
    }

    /**
     * A single 300 ms fade-in instance, started on every new page view.
     */
    private AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
    private AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);

    public WorkPicPagerAdapter(ArrayList<WorkPic> pics, String source, Context context, ImageLoadListener listener) {
        this.pics = pics;
        this.context = context;
        this.source = source;
        inflater = AppUtils.getInflater(context);
        displayOptions = AppContext.getDisplayOptions(context);
        this.loadListener = listener;
        fadeIn.setDuration(300);
        fadeOut.setDuration(300);
    }

    public void setUrlPrefix(String url) {
        this.urlPrefix = url;
    }
    @Override
    public int getCount() {
        // A null list yields zero pages.
        return pics != null ? pics.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so the key and the view compare
        // equal.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // For PhotoView views, the drawing-cache bitmap is recycled and the image cleared before the
        // view leaves the container.
        if (uk.co.senab.photoview.PhotoView.class.isInstance(object)) {
            uk.co.senab.photoview.PhotoView imageView = (uk.co.senab.photoview.PhotoView) object;
            imageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = imageView.getDrawingCache();
            if (bitmap != null) {
                bitmap.recycle();
            }
            imageView.setDrawingCacheEnabled(false);
            imageView.setImageBitmap(null);
        }
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and recreate each page on
        // notifyDataSetChanged instead of keeping old views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final ScaleImageView imageView = new ScaleImageView(context);
        imageView.startAnimation(fadeIn);
        imageView.reset();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = pics.get(position).getThumb();
        pics.get(position).getW();
        pics.get(position).getH();

        // Paths matching IMAGE_DIR get the image host and that directory prepended. Otherwise, any
        // path without http anywhere in it gets urlPrefix, and the rest are used unchanged.
        if(FileUtils.matchPath(AppConstants.IMAGE_DIR, url)) {
            url = ApiUrls.IMAGE_HOST + AppConstants.IMAGE_DIR + url;
        } else if(!url.contains("http")) {
            url = this.urlPrefix + url;
        }

        url = ImageUrlUtils.getResizedUrl(url, pics.get(position).getW(),
                pics.get(position).getH());

        AppUtils.getAppContext(context).getImageLoader().displayImage(url, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // The switch has only a default case, so every failure type prints, shows a toast
                // and notifies the listener in the same way.
                switch (failReason.getType()) {
                    default:
                        System.out.println("加载失败了");
                        Toast.makeText(context, "加载失败了", Toast.LENGTH_SHORT).show();
                        if (loadListener != null) loadListener.onImageFailed();
                        break;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadListener != null) {
                    loadListener.onImageLoaded(imageUri, view, loadedImage);
                }
            }
        });

        // The view is added at index 0 of the container and returned as the page key.
        container.addView(imageView, 0);
        return imageView;
    }
}
