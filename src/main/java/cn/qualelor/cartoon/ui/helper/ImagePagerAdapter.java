/*
 * A PagerAdapter that shows one LocalMedia per page. instantiateItem builds a new SimpleDraweeView
 * for each position. GIF-typed media are loaded with Fresco and everything else with Universal
 * Image Loader, and the view is added to the container. The view itself is the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package cn.qualelor.cartoon.ui.helper;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.AppContext;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import me.nereo.multi_image_selector.bean.LocalMedia;

public class ImagePagerAdapter extends PagerAdapter
{
    /**
     * These are the display options from AppContext, used for every image that is not a GIF.
     */
    private final com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
    private Context context;
    private boolean isLocal;
    private ArrayList<LocalMedia> medias;
    private PageClickListener pageClickListener;




    public ImagePagerAdapter(Context context , boolean isLocal , ArrayList<LocalMedia> medias, PageClickListener pageClickListener)
{
    this.imageLoader = AppContext.getDisplayOptions(context);
        this.context = context;
    this.isLocal = isLocal;
    this.medias = medias;
    this.pageClickListener = pageClickListener;
}

    @Override
    public int getCount()
    {
        // The page count follows the list size. If the list changes, notifyDataSetChanged must be
        // called before the pager sees the new count.
        return medias.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        SimpleDraweeView draweeView = new SimpleDraweeView(context);
        LocalMedia media = medias.get(position);

        String path ;
        if(isLocal){
             path = "file://"+media.getPath();
        }else{
             path = media.getPath();
        }

        // When this check on media.getPictureType() passes, Fresco loads the URI with animations auto-playing.
        // Otherwise the other loader draws into the same view.
        if(me.nereo.multi_image_selector.MediaMimeType.isGif(media.getPictureType())){
            Uri uri = UriUtil.parseUriOrNull(path);
            draweeView.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build());
        }else{
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(path,draweeView,imageLoader);
        }
        // The view has to be attached to the container before it is returned as the page key.
        container.addView(draweeView);
        return draweeView;
    }

    @Override
    public boolean isViewFromObject(View v, Object o)
    {
        return v == o;
    }

    @Override
    public void destroyItem(ViewGroup group, int position, Object object)
    {
        // This removes the same view that instantiateItem returned for the page.
        group.removeView((View) object);
    }



    public interface PageClickListener
    {
        void onPageClick();
    }

    public void setListener(PageClickListener listener)
    {
        this.pageClickListener = listener;
    }

    private PageClickListener listener;
}
