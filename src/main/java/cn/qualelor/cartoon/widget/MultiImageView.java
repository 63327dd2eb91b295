/*
 * Lays out a list of WorkPic thumbnails as a vertical stack of rows. A single picture gets a
 * larger box sized from its own width and height, two or four pictures go two per row, and other
 * counts go three per row. Cell sizes come from the static MAX_WIDTH; the first onMeasure fills it
 * from the screen width and rebuilds through setList. Each cell is inflated from an item layout,
 * and actual loading is handed to OnLoadTransfereeImgL with the computed pixel size. Taps reach
 * OnItemClickListener with the picture's index.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MediaMimeType;

public class MultiImageView extends LinearLayout {

	/**
	 * This field is static, so once it is non-zero, later instances skip the onMeasure lookup and
	 * size their cells in setList straight away.
	 */
	public static int MAX_WIDTH = 0;
	private List<WorkPic> imagesList;
	private List<ImageView> imgViewList=new ArrayList<>();
	/**
	 * Side of one square grid cell, in pixels. It stays 0 until setList runs with a known
	 * MAX_WIDTH.
	 */
	private int pxMoreWandH = 0 ;
	private int pxOneMaxWandH;
	
	private int pxImagePadding = dip2px(getContext(), 3);

	private int pxPadding = dip2px(getContext(), 12);
	/**
	 * initView resets this for each list. createImageView also uses it to find the first cell of a
	 * row.
	 */
	private int MAX_PER_ROW_COUNT = 3;

	private OnItemClickListener mOnItemClickListener;
	private LayoutParams onePicPara;
	private RelativeLayout.LayoutParams moreParaColumnFirst;
	private RelativeLayout.LayoutParams morePara;
	private LayoutParams rowPara;
	private OnLoadTransfereeImgL mLoadImgListener;
	
	public MultiImageView(Context context) {
		super(context);
	}

	public MultiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	/**
	 * A null list throws. An empty list returns before initView, so children from an earlier list
	 * stay on screen. The ImageView list is cleared first so that it holds only the cells being
	 * built now.
	 */
	public void setList(List<WorkPic> list) throws IllegalArgumentException {
		if (imgViewList!=null&&imgViewList.size()>0) {
			imgViewList.clear();
		}
		
		this.imagesList = list;
		if (imagesList == null) {
			throw new IllegalArgumentException("imageList is null...");
		}
		if (imagesList.size() == 0) {
			return;
		}
		if (MAX_WIDTH > 0) {
			
			// Three cells, two gaps and the side padding share the width. For example, at 1080 px
			// and density 3, the padding is 9 and 36, so (1080 - 18 - 72) / 3 = 330.
			pxMoreWandH = (MAX_WIDTH - pxImagePadding * 2 - pxPadding * 2) / 3;
			pxOneMaxWandH = MAX_WIDTH;
			// Layout params exist only once the width is known; before that, initView adds a
			// placeholder view instead of cells.
			initImageLayoutParams();
		}
		initView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This runs before the first layout, so children can be rebuilt with real sizes. setList
		// reruns only if a non-empty list was already given.
		if (MAX_WIDTH == 0) {
			int screenwidth =  (int) ScreenUtils.getScreenWidth(getContext());
			if (screenwidth > 0) {
				MAX_WIDTH = screenwidth;
				if (imagesList != null && imagesList.size() > 0) {
					setList(imagesList);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		} else {
			result = 0;
		}
		return result;
	}
	
	private void initImageLayoutParams() {
		onePicPara=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		moreParaColumnFirst = new RelativeLayout.LayoutParams(pxMoreWandH,
				pxMoreWandH);
		morePara = new RelativeLayout.LayoutParams(pxMoreWandH, pxMoreWandH);
		// Every cell except the first in a row gets a left margin of one gap, so three cells take
		// three widths plus two gaps.
		morePara.setMargins(pxImagePadding, 0, 0, 0);
		rowPara = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	private void initView() {
		this.setOrientation(VERTICAL);
		// Removing the old children first lets setList run again without stacking rows.
		this.removeAllViews();
		if (MAX_WIDTH == 0) {
			// Without a width, a bare View is added until onMeasure sets MAX_WIDTH and calls
			// setList again.
			addView(new View(getContext()));
			return;
		}
		if (imagesList==null||imagesList.size()==0) {
			return ;
		}else if(imagesList.size()==1){
			addView(createImageView(0, false,1));
			return ;
		}
		int imageCount = imagesList.size();
		if (imageCount == 2||imageCount == 4) {
			MAX_PER_ROW_COUNT =2;
		} else {
			MAX_PER_ROW_COUNT =3;
		}
		// This is ceiling division. For 5 pictures at 3 per row it gives 1 + 1 = 2 rows; for 4
		// pictures at 2 per row it gives 2.
		int rowCount =imageCount/MAX_PER_ROW_COUNT+(imageCount%MAX_PER_ROW_COUNT>0?1:0);
		for (int i = 0; i < rowCount; i++) {
			LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(rowPara);
			if (i != 0) {
				// Rows after the first are pushed down by one gap.
				rowLayout.setPadding(0, pxImagePadding, 0, 0);
			}
			int columnCount;
			// Earlier rows are always full, and the last row takes the remainder, or a full row
			// when the count divides evenly. For 5 pictures, row 0 has 3 and row 1 has 5 % 3 = 2.
			if(imageCount%MAX_PER_ROW_COUNT==0){
				columnCount=MAX_PER_ROW_COUNT;
			}else{
				columnCount= imageCount%MAX_PER_ROW_COUNT;
			}
			if(i!=rowCount-1){
				columnCount=MAX_PER_ROW_COUNT;
			}
			addView(rowLayout);
			int rowOffset = i * MAX_PER_ROW_COUNT;
			for (int j = 0; j < columnCount; j++) {
				final int position = j + rowOffset;
				rowLayout.addView(createImageView(position, true,columnCount));
			}
		}
	}

	private View createImageView(int position, boolean isMultiImage,final int columnCount) {
		WorkPic workPic = imagesList.get(position);
		 LayoutInflater mInflater = LayoutInflater.from(getContext());
		View view = mInflater.inflate(R.layout.item_multi_image,null);
		 ImageView imageView =(ImageView) view.findViewById(R.id.multiImagView);
		TextView tv_isGif =(TextView) view.findViewById(R.id.tv_isGif);
		 ImageView bg_img=(ImageView) view.findViewById(R.id.bg_img);
		imageView.setBackgroundResource(R.drawable.icon_circle_default_cover);
		if (MediaMimeType.isGifPath(workPic.getThumb())){
			tv_isGif.setVisibility(View.VISIBLE);
		}else{
			tv_isGif.setVisibility(View.GONE);
		}
		// Every built ImageView is appended, and this growing list is passed to the loader
		// callback.
		imgViewList.add(imageView);
		// The listener is attached only if it was set before setList, so setting it later does not
		// reach existing cells.
		if (mOnItemClickListener != null) {
			imageView.setOnClickListener(new ImageOnClickListener(position));
		}
		int w=0;
		int h=0;
		if (!isMultiImage) {
			 // The box starts as two grid cells plus their gap. At 1080 px with padding 36 and gap
			 // 9: (1080 - 72 + 9) / 3 - 9 = 330, doubled to 660. oneMaxW is (1080 - 72) / 2 = 504.
			 w=(pxOneMaxWandH-pxPadding*2+pxImagePadding)/3-pxImagePadding;
			 w=w*2;
			 h=w;
			 int oneMaxW=(pxOneMaxWandH-pxPadding*2)/2;
			float sw=(float)(w);
		     float sh=(float)(h);
		     float asw=(float)(imagesList.get(0).getW());
		     float ash=(float)(imagesList.get(0).getH());
		     // For a tall picture, the width scales by the aspect ratio but never drops below
		     // oneMaxW; otherwise the height shrinks. A 600x1200 source gives 330, raised to 504,
		     // so the box is 504x660. A 1200x600 source gives 660x330.
		     if(asw<ash){
		            sw=asw/ash*sw;
		            if(sw<oneMaxW){
		            	sw=oneMaxW;
		            }
		            w=(int) sw;
		          }else{
		              sh=ash/asw*sh;
		              h=(int) sh;
		          }
			
		}else if(columnCount==2){
			 w=pxMoreWandH;
			 h=pxMoreWandH;
		}else{
			w=pxMoreWandH;
			h=pxMoreWandH;
		}
		if (isMultiImage) {
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			// A position divisible by the per-row count is a row's first cell and gets no left
			// margin. The background and the image share the same params object.
			bg_img.setLayoutParams(position % MAX_PER_ROW_COUNT == 0 ? moreParaColumnFirst
					: morePara);
			imageView.setLayoutParams(position % MAX_PER_ROW_COUNT == 0 ? moreParaColumnFirst
					: morePara);
			if(mLoadImgListener !=null)mLoadImgListener.loadImg(imageView, position, imagesList,w,h,imgViewList);
		} else {
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			// The single picture gets fresh params at its computed size.
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(w,h));
			bg_img.setLayoutParams(new RelativeLayout.LayoutParams(w,h));
			if(mLoadImgListener !=null)mLoadImgListener.loadImg(imageView, position, imagesList,w,h,imgViewList);
		}
		return view;
	}

	/**
	 * Each instance keeps the index it was built with, so every cell reports its own position.
	 */
	private class ImageOnClickListener implements OnClickListener {
		private int position;

		public ImageOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(v, position);
			}
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	
	public void setOnLoadTransfereeImgL(OnLoadTransfereeImgL mLoadImgListener) {
		this.mLoadImgListener = mLoadImgListener;
	}
	
	/**
	 * Receives the view to fill, its index, the full list, the target size in pixels, and the
	 * ImageViews built so far.
	 */
	public interface OnLoadTransfereeImgL {
		public void loadImg(ImageView view, int position, List<WorkPic> list,int w,int h,List<ImageView> videoBtnList);
	}

	/**
	 * Adding 0.5 before truncation rounds positive results to the nearest pixel. For example, 3 dp
	 * at density 2.75 gives 8.25 + 0.5, which becomes 8.
	 */
	public static int dip2px(Context context, float dip_value) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip_value * scale + 0.5f);
	}

	public static int px2dip(Context context, float px_value) {

		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px_value / scale + 0.5f);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
