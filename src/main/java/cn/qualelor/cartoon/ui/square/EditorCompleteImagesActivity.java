/*
 * Full-screen pager for a list of image paths from the intent, each page a zoomable PhotoView
 * filled by the app's image loader. The intent also says whether the paths are local files, which
 * page to start on and where the call came from; coming from FROM_PUBLISH hides the title bar.
 * Tapping any image closes the screen. Without a path list no adapter is set and the pager stays
 * empty.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.List;

/**
 * 查看大图Activity
 *
 */
public class EditorCompleteImagesActivity extends BaseActivity {
	private ViewPager viewPager;
	
	private List<String> paths; 
	private PagerImageAdapter pagerAdapter;
	private Boolean isLocal;
	private int curPos; 
	/**
	 * Defaults to FROM_PUBLISH when the extra is absent, which hides the title bar.
	 */
	private int from; //来源
	
    private RelativeLayout titleLayout;
    private ImageView backIcon;
    private TextView photoNumText, finishText;
    
    public static final int FROM_PUBLISH = 1;
    public static final int FROM_OTHER   = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_complete_images);
        initViews();
    }
    
	private void initViews(){
			paths = getIntent().getStringArrayListExtra("paths");
			isLocal=getIntent().getBooleanExtra("isLocal", false);
			// ViewPager clamps an out-of-range start index to the nearest page.
			curPos = getIntent().getIntExtra("curPos", 0);
			from = getIntent().getIntExtra("from", FROM_PUBLISH);

            titleLayout = (RelativeLayout)findViewById(R.id.rl_album_title);
            if (from == FROM_PUBLISH) {
                titleLayout.setVisibility(View.GONE);
            } else {
                backIcon = (ImageView)findViewById(R.id.icon_back);
                photoNumText = (TextView)findViewById(R.id.tv_photo_num);
                finishText = (TextView)findViewById(R.id.tv_finish);
            }
		
			// The adapter reads paths directly in getCount, so it is only created when the list
			// exists.
			if (paths != null) {
				viewPager = (ViewPager) findViewById(R.id.vp_editor_complete);
				pagerAdapter = new PagerImageAdapter(this);
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(curPos);
			}
    }

    class PagerImageAdapter extends PagerAdapter{
    	 private Context context;
    	 public PagerImageAdapter(Context context){
    		 this.context = context;
    	 }
		@Override
		public int getCount() {
			return paths.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page's key object is its PhotoView itself.
			return view == obj;
		}
		
		@Override  
        public void destroyItem(ViewGroup view, int position, Object object) {  
            // Pages that leave the kept range are removed; instantiateItem builds a fresh
            // PhotoView when they come back.
            view.removeView((View)object);
        }
		
		@Override  
        public Object instantiateItem(ViewGroup view, int position) {
			 PhotoView photoView = new PhotoView(EditorCompleteImagesActivity.this);
			 photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					// A tap anywhere on the image closes the viewer.
					finish();
				}
			});
			 String uri = isLocal ? "file://" + paths.get(position) :paths.get(position);
			 DisplayImageOptions options = AppContext.getDisplayOptions(context);
			 AppUtils.getAppContext(EditorCompleteImagesActivity.this).getImageLoader().displayImage(uri, photoView, options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}
			});
			 view.addView(photoView);
	            return photoView;
		}
    	
    }

}
