/*
 * Shows a list of image paths full-screen, one per page, starting at the position given in
 * "curPos". initPager reads the extras and attaches ImagePagerAdapter only when "paths" is
 * present. The adapter builds a zoomable PhotoView for each page and loads it through the app's
 * image loader, and tapping any page closes the activity.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

public class EditorCompleteImagesActivity extends BaseActivity
{

  private ViewPager viewPager;
  private ImagePagerAdapter pagerAdapter;
  private List<String> imagePaths;
  private Boolean isLocal;
  private int startPos;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_editor_complete_images);
    initPager();
  }

  private void initPager()
  {
    imagePaths = getIntent().getStringArrayListExtra("paths");
    isLocal = getIntent().getBooleanExtra("isLocal", false);
    // Callers that pass no "curPos" start on the first image.
    startPos = getIntent().getIntExtra("curPos", 0);
    if (imagePaths != null)
    {
      viewPager = (ViewPager) findViewById(R.id.vp_editor_complete);
      pagerAdapter = new ImagePagerAdapter(this);
      viewPager.setAdapter(pagerAdapter);
      viewPager.setCurrentItem(startPos);
    }
  }

  class ImagePagerAdapter extends PagerAdapter
  {

    private Context context;

    public ImagePagerAdapter(Context ctx)
    {
      context = ctx;
    }

    @Override
    public int getCount()
    {
      return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1)
    {
      // A page is identified by its own view, because instantiateItem returns the PhotoView it
      // adds.
      return view == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
      uk.co.senab.photoview.PhotoView image = new uk.co.senab.photoview.PhotoView(EditorCompleteImagesActivity.this);
      image.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener()
      {

          @Override
          public void onViewTap(View view, float x, float y)
          {
            finish();
          }
      });
      String url = isLocal ? "file://" + imagePaths.get(position) : imagePaths.get(position);
      com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = AppContext.getDisplayOptions(context);

      AppContext appContext = AppUtils.getAppContext(EditorCompleteImagesActivity.this);
      // The listener's callbacks are empty; display is left entirely to the image loader and its
      // options.
      appContext.getImageLoader().displayImage(url, image, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener()
      {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {

        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
        {

        }
      });
      // The view is added to the container before it is returned; destroyItem removes the same
      // view.
      container.addView(image);
      return image;
    }

  }



}
