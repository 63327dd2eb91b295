/*
 * Shows a book's illustrations full screen in a pager, starting at the index passed in the Intent,
 * with an "n/total" counter. Tapping a photo closes the screen. "See all" opens ChapterActivity on
 * its illustration page for the current image's book. The position field is shared by the scroll
 * callback and onClick, so it always holds the page last reported by the pager.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.BookImageBean;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.viewpagerindicator.TouchViewPager;

import java.util.ArrayList;

/**
 * 插图大图查看Activity
 */
public class QcBigImageActivity extends BaseActivity implements View.OnClickListener {
	TouchViewPager viewPager;
	BigImageAdapter imageAdapter;
	/**
	 * Comes from the serializable "list" extra; it must be present, because size() and get() are
	 * called on it.
	 */
	private ArrayList<BookImageBean> imageList;

	TextView seeAllText, pageNumText;
	String bookName, bookThumb;
	int position;

	DisplayMetrics displayMetrics;
    String pageName = "QcBigImageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_qcbigimage);
		setPageName(pageName);
		
		initViews();
		
		Intent intent = getIntent();
		// The starting image index, 0 when the extra is absent.
		position = intent.getIntExtra("position", 0);
		imageList = (ArrayList<BookImageBean>) intent.getSerializableExtra("list");
		String host=intent.getStringExtra("host");
		bookName = intent.getStringExtra("bookname");
		bookThumb = intent.getStringExtra("bookthumb");
		
		// The adapter gets the image list plus the host string from the Intent; a tap on a photo
		// finishes the activity.
		imageAdapter = new BigImageAdapter(this, imageList, host, new BigImageAdapter.OnImageTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int height = displayMetrics.heightPixels;
                                int width = displayMetrics.widthPixels;
                                
                                finish();
                            }
                            @Override
                            public void onOutsidePhotoTap() {
                            }
                            @Override
                            public void onViewTap() {}
                        });
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int selectedPosition) {

			}

			@Override
			public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {
				// 更新页码显示
			    position = scrolledPosition;
				// The counter is 1-based: at page 0 of 5 images it shows "1/5". Position is
				// updated here, while scrolling, not in onPageSelected.
				pageNumText.setText(scrolledPosition+1+"/"+imageList.size());

			}

			@Override
			public void onPageScrollStateChanged(int state) {
                
            }
		});

		viewPager.setOffscreenPageLimit(2);
		// The adapter must be set before setCurrentItem, so the pager has pages to jump to.
		viewPager.setAdapter(imageAdapter);
		viewPager.setCurrentItem(position);
		imageAdapter.notifyDataSetChanged();

	}

	/** 初始化控件 */
	private void initViews() {
		viewPager = (TouchViewPager) findViewById(R.id.touchviewpager);

		pageNumText = (TextView) findViewById(R.id.tv_num);

		seeAllText = (TextView) findViewById(R.id.tv_seeall);

		seeAllText.setOnClickListener(this);

		displayMetrics = new DisplayMetrics();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_seeall:// 查看全部
			Intent intent = new Intent(QcBigImageActivity.this, ChapterActivity.class);
			// The book id is turned into a String by concatenation because ChapterActivity reads
			// "id" with getStringExtra. No "collected" extra is sent, so that flag defaults to
			// false there.
			intent.putExtra("id", "" + imageList.get(position).getBookid());
			intent.putExtra("name", bookName);
			intent.putExtra("thumb", bookThumb);
			intent.putExtra("position", 2);
			startActivity(intent);
			// Finishing means Back from the chapter screen does not return to this viewer.
			finish();
			break;

		}

	}

	/** 上一页、下一页切换 */
	private void turnPage(int offset) {
		if (offset < 0) { // 上一页
			if (viewPager.getCurrentItem() == 0) {
				Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
			} else {
				viewPager.setCurrentItem(position + offset, true);
			}
		} else { // 下一页
			if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
				Toast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
			} else {
				viewPager.setCurrentItem(position + offset, true);
			}
		}
	}
}
