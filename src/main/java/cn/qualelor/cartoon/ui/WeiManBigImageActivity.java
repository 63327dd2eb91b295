/*
 * Shows one image full screen: it loads the "url" intent extra into the layout's image view
 * through FinalBitmap, and closes with a zoom transition on back press or on any touch that
 * reaches the activity.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;
import net.tsz.afinal.FinalBitmap;

/**
 * 微漫点图片之后进行的全屏显示
 */
public class WeiManBigImageActivity extends BaseActivity {


	protected FinalBitmap bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("WeiManBigImageActivity");
		setContentView(R.layout.weiman_content_img);

		bitmapUtils = FinalBitmap.create(this);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// If the extra is missing or empty, no load is started and the image view shows only what
		// the layout gives it.
		if (url != null && !url.isEmpty()) {
			ImageView iv = (ImageView) findViewById(R.id.weiman_img);

			bitmapUtils.display(iv, url);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		// This runs after finish() so the exit animation replaces the default one for this close.
		overridePendingTransition(R.anim.translucent_zoom_out,
				R.anim.translucent_zoom_exit);
		return super.onTouchEvent(event);
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translucent_zoom_out,
				R.anim.translucent_zoom_exit);
	}	
}
