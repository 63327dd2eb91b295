/*
 * Shows a swipeable gallery of a work's pictures, passed in through the launching Intent, with a
 * scrolling comment (danmaku) layer drawn over the pictures. onCreate reads the list, start index,
 * CDN host and work info, then builds the pager and the comment controls. Each page change
 * rewrites currentPosition, workPicId and imageUrl, reloads comments and refreshes the count, so
 * those fields follow the visible page. Taps and the menu key toggle a mode flagged isFullscreen,
 * in which the header and comment controls show and scrolling pauses. Comments typed in the editor
 * go to the server through the PageAdapter, and Save downloads the current picture on a background
 * task.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.WorkPicPagerAdapter;
import cn.qualelor.cartoon.adapter.WorkPicPagerAdapter.ImageLoadListener;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.danmu.PageAdapter.DanmuUrlBuilder;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.request.DanmuCountRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.LoadingDialog.DismissListener;

import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles clicks on back, save and the tip image, and also the keyboard's send action
 * from the comment field.
 */
public class SquareBigImageActivity extends BaseActivity implements OnClickListener,OnEditorActionListener{
	
	/**
	 * What-code for a delayed comment send; messageHandler passes msg.obj, a String, to sendDanmu.
	 */
	private final static int MSG_SEND_DANMU = 0x1;
	
	DisplayMetrics displayMetrics;
	private AppContext appContext;
	TouchViewPager viewPager;
	WorkPicPagerAdapter adapter;
	ArrayList<WorkPic> workPicList;
	/**
	 * Index into workPicList of the visible page; switchPage adds its step to this value, so it
	 * must match the pager.
	 */
	int currentPosition;
	int userId;
	/**
	 * Id of the picture at currentPosition; used as cid in the comment list URL, in sends and in
	 * the count request.
	 */
	int workPicId;
	String cdnHost;
	SquareNewstInfo workInfo;
	
	RelativeLayout headLayout;	
	RelativeLayout backLayout;
	TextView titleText;
	TextView progressText;
	TextView progressNumText;
	RelativeLayout progressLayout;
	ViewGroup detailLayout;
	ImageView overlayImage ;
	
	private Animation showAnimation, hideAnimation;
	/**
	 * True between enterFullscreen and exitFullscreen; taps, back, menu, long press, resume and
	 * page changes all check it first.
	 */
	boolean isFullscreen;
	
	int screenWidth;
	int screenHeight;
	
	EditText danmuEdit;
	TextView danmuCountText;
	RelativeLayout danmuEditLayout;
	
	/**
	 * Set by tryOpenEditor and cleared by hideEditorIfShown; it is separate from isEditing, which
	 * tracks the edit layout itself.
	 */
	boolean editorVisible;
	boolean danmuShowing;
	
	protected int pendingColor;
	/**
	 * -1 until selectColor runs; getSelectedColor treats -1 as index 0.
	 */
	protected int selectedColorIndex;
	protected LinearLayout colorLayout;
	
	boolean isEditing;
	boolean isPageSwitching;
	
	View danmuOpNumLayout;
	View danmuOpLayout;
	/**
	 * Most recent bitmap the adapter reported as loaded; it is not tied to a page index.
	 */
	private Bitmap currentBitmap = null;
	LoadingDialog optionsDialog = null;
	
	private boolean danmuEnabled=false;
	private Handler messageHandler = null;
	/**
	 * The header becomes visible when the show animation starts and gone only when the hide
	 * animation ends, so it stays on screen for both animations.
	 */
	private final AnimationListener animationListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			if(animation == showAnimation){
				
				headLayout.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			if(animation == hideAnimation) {
				
				headLayout.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.mPageName = "SquareBigImageActivity";
		
		displayMetrics = new DisplayMetrics();
		
		appContext = AppUtils.getAppContext(this);
		
		this.userId = appContext.getUserId();
		
		appContext.initImageLoader(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(appContext));
		
		Intent intent = this.getIntent();
		
		// The list and position extras are required: a null list or a position outside it throws
		// at get.
		workPicList = (ArrayList<WorkPic>)intent.getSerializableExtra("workpiclist");
		currentPosition = intent.getIntExtra("position", 0);
		workPicId =  workPicList.get(currentPosition).getId();
		
		this.cdnHost= intent.getStringExtra("cdn");
		
		this.workInfo = (SquareNewstInfo) intent.getSerializableExtra("workinfo");
		
		this.setContentView(R.layout.ac_square_image_pager);
		
		this.initViews(); 
		
		this.initDanmuControls();
		
		this.showAnimation = AnimationUtils.loadAnimation(this.appContext, R.anim.push_bottom_in);
		this.showAnimation.setAnimationListener(this.animationListener);
		this.hideAnimation = AnimationUtils.loadAnimation(this.appContext, R.anim.push_bottom_out);
		this.hideAnimation.setAnimationListener(this.animationListener);
		
		// Must run after initViews and initDanmuControls, because it uses the pager, the adapter
		// and danmuManager.
		this.resetPage();
		
		// Tapping this image removes it from detailLayout.
		overlayImage=new ImageView(this);
        overlayImage.setOnClickListener(new OnClickListener(){
            
            @Override
            public void onClick(View arg0) {
                detailLayout.removeView(overlayImage);
            }
            
        });
        
        // Resolves imageUrl for the first page so Save works before any swipe.
        loadImageUrl(currentPosition);
		
	}

	String imageUrl = null;
	/**
	 * Prefers a cached copy: if thumb path "a/b.jpg" exists under IMAGE_DIR, the result is
	 * LOCAL_FILE_PREFIX + IMAGE_DIR + "a/b.jpg", otherwise cdnHost + "a/b.jpg". The result goes
	 * into the imageUrl field that saveImage reads.
	 */
	private void loadImageUrl(int position){
		String imageurl = workPicList.get(position).getThumb();
		boolean isExist = FileUtils.exists(AppConstants.IMAGE_DIR, imageurl);
		
		if(isExist)
			imageUrl = ApiUrls2.LOCAL_FILE_PREFIX+AppConstants.IMAGE_DIR+imageurl;
		
		else
			imageUrl = cdnHost +imageurl;
	}
	
	ImageView tipImage;
	
    private void initViews() {
		
    	tipImage = (ImageView)this.findViewById(R.id.iv_jc);
    	tipImage.setOnClickListener(this);
    	
		detailLayout = (ViewGroup) this.findViewById(R.id.rl_squaredetial);
		
		viewPager = (TouchViewPager)this.findViewById(R.id.touchviewpager);
		
		headLayout = (RelativeLayout) this.findViewById(R.id.rl_head);
	
	    titleText = (TextView) this.findViewById(R.id.title_txt);
		
		String title = this.getIntent().getStringExtra("title");
		titleText.setText(title);
		
		backLayout = (RelativeLayout) this.findViewById(R.id.back_layout);
		
		backLayout.setOnClickListener(this);
		
		this.saveButton = (Button) this.findViewById(R.id.btn_save_image);
		
		this.saveButton.setOnClickListener(this);
		
		progressLayout = (RelativeLayout) this.findViewById(R.id.Layout_progress);
		
		progressText = (TextView) this.findViewById(R.id.progress_txt);
		
		progressText.setText(title);
		
		progressNumText = (TextView) this.findViewById(R.id.progress_num);
		
		// The counter is one-based: position 0 in a list of 12 shows "1/12".
		progressNumText.setText((currentPosition+1)+"/"+workPicList.size());
    	
		// Created on the UI thread, so delayed sends from submitDanmu run there and can touch
		// views.
		this.messageHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SquareBigImageActivity.MSG_SEND_DANMU:
					
					SquareBigImageActivity.this.sendDanmu((String) msg.obj);
					break;
				default:
					break;
				}
			}
			
		};
		
		this.optionsDialog = new LoadingDialog(this, true,false);
		
		// Dismissing the loading dialog clicks the back layout, which finishes the activity; the
		// dialog is then closed if it is still up.
		this.optionsDialog.setDismissListener(new DismissListener() {
			
			@Override
			public void onDismiss() {
				
				SquareBigImageActivity.this.backLayout.performClick();
				
				if(SquareBigImageActivity.this.optionsDialog.isShowing()){
					
					SquareBigImageActivity.this.optionsDialog.dismiss();
				}
			}
		});
		
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			// The position and id are updated first because loadImageUrl, the comment URL builder
			// and refreshDanmuCount all read them. loadDanmu(null) drops the previous picture's
			// comments.
			@Override
			public void onPageSelected(int position) {
				
				isPageSwitching = false;
				
				currentPosition = position;
				
				progressNumText.setText((position+1)+"/"+workPicList.size());
				
				workPicId =  workPicList.get(currentPosition).getId();
				
				loadImageUrl(position);
				
				// 关闭弹幕和弹幕编辑
				if(danmuManager!=null)
					danmuManager.loadDanmu(null);
				
				 SquareBigImageActivity.this.hideDanmuEditor(true, true);
				
				hideEditorIfShown();
				
				 SquareBigImageActivity.this.refreshDanmuCount();
				 
				 if(isFullscreen) {
		
					 SquareBigImageActivity.this.exitFullscreen();
				 }
				 
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// Keeps two pages alive on each side of the current one.
		viewPager.setOffscreenPageLimit(2);
		// onImageStart shows the loading dialog and onImageFailed hides it; onImageLoaded only
		// records the bitmap.
		adapter = new WorkPicPagerAdapter(workPicList,cdnHost,this,new ImageLoadListener() {
			@Override
			public void onImageStart() {
				SquareBigImageActivity.this.showOptionsDialog();
				
			}

			public boolean onLongClick(View view) {
				
				if(isFullscreen) {
					
					exitFullscreen();
				}
							
				return false;
			}

			@Override
			public void onImageLoaded(String imageUri, android.view.View view, Bitmap loadedImage) {
				
				currentBitmap = loadedImage;
			}

			@Override
			public void onImageFailed() {
				
				SquareBigImageActivity.this.hideOptionsDialog();
				
			}

			// Priority order: leave the header mode, else close the editor, else act on the tap
			// zone.
			public void onTap(View view, float x, float y) {
				
				if(isFullscreen) {
					
					exitFullscreen();
					
				}else if(isEditing) {
					
					hideDanmuEditor(true,false);
					
				}else {
					
					getWindowManager().getDefaultDisplay().getMetrics(SquareBigImageActivity.this.displayMetrics);
				
					int height = SquareBigImageActivity.this.displayMetrics.heightPixels;
					int width = SquareBigImageActivity.this.displayMetrics.widthPixels;
					
					// 左侧四分之一上一页，中间切换全屏，右侧下一页
					float backZoneEnd = width * 0.25f;
					
					
					float forwardZoneStart =  width * 0.75f;
					
					if(x > 0 && x < backZoneEnd)
						
						switchPage(-1);
					
					else if( x > backZoneEnd && x < forwardZoneStart)
							
						enterFullscreen();
						
					else
						
						switchPage(1);
				}
			}
		});
		
		viewPager.setAdapter(adapter);
		

	}
		
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Returning to the screen always restores the plain viewing mode.
		if(isFullscreen){
		
			exitFullscreen();
		}
		UmengPageStats.onPageResume(appContext, this.mPageName);
		// A zero id is read again on resume, so a login finished on LoginUI, which the count
		// button opens, applies to later sends and counts.
		if (userId == 0) {
			userId = appContext.getUserId();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		this.currentBitmap = null;
		ActivityStack.getInstance().removeActivity(this);
		
		if(this.messageHandler != null) {
			messageHandler = null;
			
		}
	}
	/**
	 * danmuShowing is set even when the dialog is null; hideOptionsDialog clears it only when the
	 * dialog exists.
	 */
	private void showOptionsDialog() {
		
		if(this.optionsDialog != null) {
			
			this.optionsDialog.show();
		}
		
		this.danmuShowing =true;
	}
	
	private void hideOptionsDialog() {
		
		if(this.optionsDialog != null) {
		
			if(this.optionsDialog.isShowing())
				
				this.optionsDialog.dismiss();
			
			this.danmuShowing =false;
		}
	}
	
	
	/**
	 * A negative step goes back, any other step goes forward, each from currentPosition. At the
	 * first or last page it shows a toast and stays put. It always returns true.
	 */
	private boolean switchPage(int foldOut) {
	
		if(foldOut < 0) {
		
			if(this.viewPager.getCurrentItem() == 0) {
				
				//该页已经是第一页
				Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
	
			}else {
				
				this.viewPager.setCurrentItem(this.currentPosition+foldOut, true);
			}
			
		}else {
		
			if(this.viewPager.getCurrentItem() == viewPager.getAdapter().getCount()-1) {
				
				Toast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
	
			}else {
				
				this.viewPager.setCurrentItem(this.currentPosition+foldOut, true);
			}
		}
		
		return true;
	}
	
	/**
	 * Hides the page counter, slides the header in, shows the comment controls, and closes the
	 * editor with its text cleared (resetDanmuInput). It then pauses scrolling.
	 */
	private void enterFullscreen() {
		
		this.progressLayout.setVisibility(View.INVISIBLE);
		this.isFullscreen = true;
		this.headLayout.startAnimation(this.showAnimation);
			
		this.hideEditorIfShown();
		this.setDanmuOpHidden(false);
		this.resetDanmuInput();
		this.stopDanmuScroll();
	}
	
	/**
	 * Reverses enterFullscreen and also hides the first-use tip image.
	 */
	private void exitFullscreen() {
		
		this.tipImage.setVisibility(View.GONE);
		this.progressLayout.setVisibility(View.VISIBLE);
		this.isFullscreen = false;
		this.headLayout.startAnimation(this.hideAnimation);
		this.setDanmuOpHidden(true);
		this.startDanmuScroll();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first leaves the header mode, else closes the editor, else stops comments and falls
		// through to default handling. finish() on the dialog branch does not return, so these
		// checks still run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(optionsDialog.isShowing()){
				
				this.finish();
			}
			
			if (this.isFullscreen) {
				
				this.exitFullscreen();
			} else if(isEditing){
				
				hideDanmuEditor(true,false);
				
			}else {
				
				this.stopDanmu();
				result = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys turn pages only when the app's page-by-volume setting is on: up goes
			// back, down goes forward, and the key is consumed. Otherwise volume works normally.
			if (appContext.isSaveValuePage()) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					this.switchPage(-1);
					Log.d("image", "onKeyDown:up");
					result = true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					this.switchPage(1);
					Log.d("image", "onKeyDown:down");
					result = true;
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU){
			if (isFullscreen) {		
				exitFullscreen();
			} else {
				enterFullscreen();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void stopDanmu(){
		if(this.danmuManager != null){
			this.danmuManager.stop();
		}
	}
	
	/**
	 * Needs danmuManager from initDanmuControls. Empty text is ignored, and the color comes from
	 * the current selection.
	 */
	protected void sendDanmu(String text){

		if(this.workPicList != null){
			
			if (!StringUtils.isEmpty(text)) {
				
				BaseDanmaku danmu = this.danmuManager.createDanmaku(text);
				
				if (danmu != null) {
					
					int color = getSelectedColor();
					danmu.textColor = color;
					
					int distance = (danmu.text.length()+2)*12;
					
					// 随机位置的计算结果目前未被使用
					if(this.currentBitmap != null){

						int height = this.currentBitmap.getHeight();
						int width = this.currentBitmap.getWidth();
						
						Random random = new Random(System.currentTimeMillis());	
						
						int x = random.nextInt(Math.max(width-100, 1))+50;
						int y = random.nextInt(Math.max(height-50, 1))+50;
					}
					
					this.danmuManager.sendDanmaku(danmu, this.workPicId, 0, this.userId, color, 0, 0, 0, 0, new PageAdapter.DanmuSendCallback() {
						
						@Override
						public void onResult(BaseDanmaku danmu, GetScoreInfo score, int status, String message) {
							// Only a status of 0 adds the comment to the local layer and refreshes
							// the count; any other result is dropped without a message.
							if (status != 0) {
								return;
							}
							SquareBigImageActivity.this.danmuManager.addDanmaku(danmu);
							SquareBigImageActivity.this.refreshDanmuCount();
						}
					});
				}
			}
		}
	}
	/**
	 * Index -1 becomes 0, the first color. Only selectColor sets the index, and it always uses 0
	 * to 4, so the array read stays in range.
	 */
	protected int getSelectedColor () {
		int c = this.selectedColorIndex;
		if (c < 0) {
			c = 0;
		}
		return this.colorValues[c];
	}
	/**
	 * Always hides the layer, but pauses scrolling only if the manager is prepared and still
	 * running; resumeDanmu mirrors this.
	 */
	protected void pauseDanmu(){
		if (this.danmuManager != null){
			this.danmuManager.hide();
			if(this.danmuManager.isPrepared() && !this.danmuManager.isPaused()){
				this.stopDanmuScroll();
			}
		}
	}
	
	
	protected void setDanmuOpHidden(boolean hidden){
		int visibility = hidden ? View.GONE : View.VISIBLE;
		this.danmuOpLayout.setVisibility(visibility);
	}
	
	
	protected void resumeDanmu(){
		if (this.danmuManager != null) {
			this.danmuManager.show();
			if (this.danmuManager.isPrepared() && this.danmuManager.isPaused()) {
				this.startDanmuScroll();
			}
		}
	}
	
	/**
	 * Before the manager is prepared this does nothing; stopDanmuScroll follows the same rule.
	 */
	protected void startDanmuScroll(){
		//弹幕管理器,是否启动,是否暂停
		if (this.danmuManager != null && this.danmuManager.isPrepared()) {
			this.danmuManager.resume();
		}
	}
	
	protected void stopDanmuScroll(){
		//弹幕管理器,是否启动,是否暂停
		if (this.danmuManager != null && this.danmuManager.isPrepared()) {
			this.danmuManager.pause();
		}
	}
	/**
	 * Each opening resets the color mark to the first color.
	 */
	protected void showDanmuEditor(){
		this.isEditing = true;
		this.danmuEditLayout.setVisibility(View.VISIBLE);
		this.selectColor(0);
	}
	
	/**
	 * Returns true only when editorVisible goes from false to true; a second call before
	 * hideEditorIfShown returns false.
	 */
	protected boolean tryOpenEditor(){
		boolean ret = false;
		if(editorVisible){
			ret = false;
		}
		else{
			this.prepareEditor();
			this.editorVisible = true;
			ret = true;
		}
		return ret;
	}
	
	protected void prepareEditor(){
		if (this.danmuManager == null) {
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_save_image:
			saveImage();
			break;
		case R.id.back_layout:
			
			this.finish();
			break;
			
		// The first tap stores isFirstShow=false in the "isFirstin" preferences and hides the tip.
		// Later taps find false and do nothing.
		case R.id.iv_jc:
			SharedPreferences getSharedPreferences = this.getSharedPreferences(
					"isFirstin", MODE_PRIVATE);
			boolean isFirst = getSharedPreferences.getBoolean("isFirstShow",
					true);
			if (isFirst) {
				Editor edit = getSharedPreferences.edit();
				edit.putBoolean("isFirstShow", false);
				edit.commit();
				tipImage.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The picture is fetched again by URL through the image loader, not taken from currentBitmap.
	 * An empty imageUrl shows the failure toast at once.
	 */
	private void saveImage() {
		if(TextUtils.isEmpty(imageUrl)){
			
			Toast.makeText(this.mThis,"获取图片失败,无法保存",Toast.LENGTH_SHORT).show();
		}else{
			
			//保存original图片
			new AsyncTask<Void, Void, Bitmap>(){

				@Override
				protected Bitmap doInBackground(Void... arg0) {
					return this.loadBitmap();
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					this.saveBitmap(result);
					
				}
				
				// loadImageSync blocks, which is why it runs in doInBackground.
				protected Bitmap loadBitmap(Void... params){	
					return SquareBigImageActivity.this.appContext.getImageLoader().loadImageSync(SquareBigImageActivity.this.imageUrl);
				}
				
				protected void saveBitmap(Bitmap bitmap){
					
					if(bitmap != null){
						
						// The file name is the last path segment, so a URL ending in /pics/42.jpg
						// is saved as 42.jpg inside the album folder, at quality 100.
						String[] parts = SquareBigImageActivity.this.imageUrl.split("/");
						
						CartoonHelper.saveBitmap("广场作品" + File.separator + parts[parts.length-1], bitmap, 100, SquareBigImageActivity.this.mThis);
						
					}else{
						
						Toast.makeText(SquareBigImageActivity.this.mThis,"获取图片失败,无法保存",Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}.execute();
			
		}
		
	}
		
	/**
	 * Milliseconds; used as the manager's delay and as the wait before a send that follows
	 * resumeDanmu.
	 */
	long messageDelay = 100;
	int danmuTextSize = 15;
	PageAdapter danmuManager;
	/**
	 * Parallel arrays indexed 0 to 4: the button, its selection mark and its text color.
	 */
	protected View[] colorButtons = new View[5];
	protected View[] colorMarks = new View[5];
	protected int[] colorValues = new int[5];
	Button saveButton;
	
	/**
	 * Builds the comment manager, binds the comment views, applies the saved show and clip
	 * settings, then wires the five color buttons.
	 */
	protected void initDanmuControls(){
	
		PageAdapter.DanmuOptions danmuConfig = new PageAdapter.DanmuOptions(false);
		danmuConfig.url = ApiUrls2.DANMU_LIST_URL;
		danmuConfig.pageSize = 20;
		danmuConfig.delayMillis = this.messageDelay;
		// Each load asks for 20 comments for the current picture starting at 0, for example
		// url?userid=7&cid=31&start=0&ui=SquareBigImageActivity&ui_id=0. If there is no list it
		// returns an empty URL.
		danmuConfig.urlBuilder = new DanmuUrlBuilder(){

			@Override
			public String buildUrl(String url,int pageId, PageAdapter manager) {
				
				if(workPicList == null)
					
					return "";
				System.out.println("========="+url+"?userid="+userId+"&cid="+workPicId+"&start="+"0"+"&ui="+mPageName+"&ui_id="+0);
				
				return url+"?userid="+userId+"&cid="+workPicId+"&start="+"0"+"&ui="+mPageName+"&ui_id="+0;
			}
			
		};
		this.danmuManager = new PageAdapter(this, false, danmuConfig);
		
		// 点击事件返回父控件处理
		this.danmuManager.getDanmakuView().getSelfView().setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return viewPager.dispatchTouchEvent(event);
			}
		});
		
		Display display = this.getWindowManager().getDefaultDisplay(); 	
		this.screenWidth = display.getWidth();  
		this.screenHeight = display.getHeight();
		
		this.danmuOpLayout = findViewById(R.id.danma_op_layout);
		this.danmuOpNumLayout = findViewById(R.id.danma_op_num_layout);
		this.danmuCountText = (TextView)findViewById(R.id.danma_op_num_text);
		this.danmuEditLayout = (RelativeLayout) findViewById(R.id.danma_edit_layout);
		this.danmuEdit = (EditText)findViewById(R.id.danma_edit);
		this.resetDanmuInput();

		// 关闭弹幕输入
		this.findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SquareBigImageActivity.this.hideDanmuEditor(true,true);			
			}
		});
		
		this.danmuEdit.setOnEditorActionListener(this); 
		this.findViewById(R.id.confirm_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SquareBigImageActivity.this.submitDanmu();			
			}
		});

		this.hideDanmuInput();
		// The count button toggles the editor flag. Users who are not logged in are sent to
		// LoginUI instead.
		this.danmuOpNumLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SquareBigImageActivity.this.editorVisible) {									
					SquareBigImageActivity.this.hideEditorIfShown();		 				
				}else {				
					if(!(appContext.isUserLogged())) {						
						AppUtils.startActivity(SquareBigImageActivity.this, LoginUI.class);					
					}else  {					
						SquareBigImageActivity.this.tryOpenEditor();							
					}
				}
			}
		});
		
		// The saved preference decides whether the layer starts shown or hidden.
		if(this.appContext.isSaveDanmaShow() == true){
			this.resumeDanmu();
		}else{
			this.pauseDanmu();
		}		
		this.danmuEnabled = appContext.isClipDanmaColor();
		
		if( this.danmuManager != null)
			this.danmuManager.setClipEnabled(this.danmuEnabled);
		
		

		ColorButtonListener listener = new ColorButtonListener();
		Resources res = this.getResources();
		
		this.colorButtons[0] = this.findViewById(R.id.color_btn1);
		this.colorMarks[0] = this.findViewById(R.id.color_k1);

		this.colorValues[0] = res.getColor(R.color.white);
		this.colorButtons[0].setOnClickListener(listener);
		
		this.colorButtons[1] = this.findViewById(R.id.color_btn2);
		this.colorMarks[1] = this.findViewById(R.id.color_k2);

		this.colorValues[1] = res.getColor(R.color.blue_danmu);
		this.colorButtons[1].setOnClickListener(listener);
		
		this.colorButtons[2] = this.findViewById(R.id.color_btn3);
		this.colorMarks[2] = this.findViewById(R.id.color_k3);
		this.colorValues[2] = res.getColor(R.color.gree_danmu);
		this.colorButtons[2].setOnClickListener(listener);
		
		this.colorButtons[3] = this.findViewById(R.id.color_btn4);
		this.colorMarks[3] = this.findViewById(R.id.color_k4);
		this.colorValues[3] = res.getColor(R.color.yellow_danmu);
		this.colorButtons[3].setOnClickListener(listener);
		
		this.colorButtons[4] = this.findViewById(R.id.color_btn5);
		this.colorMarks[4] = this.findViewById(R.id.color_k5);
		this.colorValues[4] = res.getColor(R.color.red_danmu);
		this.colorButtons[4].setOnClickListener(listener);		
		// The -1 sentinels make the first selectColor(0) differ from the current index, so the
		// marks are updated.
		this.pendingColor = -1;
		this.selectedColorIndex = -1;
		
		this.colorLayout = (LinearLayout) findViewById(R.id.color_layout);
	}
	
	/**
	 * Clears comments, jumps to currentPosition without animation, refreshes the pages and reloads
	 * the comment count.
	 */
	public void resetPage() {
		
		if (this.danmuManager != null) {
			this.danmuManager.loadDanmu(null);
		}
		this.viewPager.setCurrentItem(this.currentPosition, false);
		this.adapter.notifyDataSetChanged();
		this.refreshDanmuCount();
	}	
	
	protected void hideDanmuInput(){
		
		this.refreshDanmuState(true, true);
	}
	protected void updateDanmuInput(boolean visible){
		
		this.refreshDanmuState(visible, false);
	}
	
	/**
	 * With forced set it does nothing. Otherwise it clears the editor flag and wipes the comments
	 * drawn on the view.
	 */
	protected void refreshDanmuState(boolean visible, boolean forced){
		
		if (!forced) {
			
			this.hideEditorIfShown();
			if(this.danmuManager != null){
				this.danmuManager.getDanmakuView().clear();
			}
		}
	}

	
	/**
	 * If the layer is hidden, it is shown first and the send is posted messageDelay ms later so
	 * the layer can start. The text is read before hideDanmuEditor clears the field.
	 */
	protected void submitDanmu() {
		String danmuText = this.danmuEdit.getText().toString();
		boolean needDelayed = !this.danmuManager.isShown();
		if (needDelayed) {
			this.resumeDanmu();
			danmuText = new String(danmuText);
			Message msg = this.messageHandler.obtainMessage(MSG_SEND_DANMU, danmuText);
			this.messageHandler.sendMessageDelayed(msg, this.messageDelay);
		}
		else {
			this.sendDanmu(danmuText);
		}
		// 关闭弹幕输入
		this.hideDanmuEditor(true,true); 
	}
	
	protected void resetDanmuInput(){
		this.hideDanmuEditor(false,true); 
	}
	/**
	 * The keyboard and edit layout always close. showing also hides the comment controls, isSubmit
	 * also clears the typed text, and isEditing is reset.
	 */
	protected void hideDanmuEditor(boolean showing,boolean isSubmit){
		
		// 关闭键盘
		AppUtils.hideSoftInput(SquareBigImageActivity.this);
		
		this.danmuEditLayout.setVisibility(View.GONE);
		if(isSubmit)
			this.danmuEdit.setText("");
		
		if (showing) {
			this.setDanmuOpHidden(true); 
		}
		this.isEditing = false;
	}
	
	protected boolean hideEditorIfShown(){
		boolean result = false;
		if (this.editorVisible){
			this.editorVisible = false;
			result = true;
		}
		return result;
	}
		
	/**
	 * Asks the server for the current picture's comment count and shows it in danmuCountText.
	 */
	protected void refreshDanmuCount(){
		
		if(workPicList!=null) {
			
			DanmuCountRequest dds = new DanmuCountRequest(SquareBigImageActivity.this, this.userId,this.workPicId);		
			dds.setCallback(new RequestTask.ResultCallback2() {
	
			
				@Override
				public void onFinished() {
					
				}
			
				@Override
				public void onResponse(RequestError error, Map<String, Object> files,Map<String, File> mapFiles) {

				}
			
				@Override
				public void onError(ApiException error, Map<String, Object> files,Map<String, File> mapFiles) {
					
				}
			
				@Override
				public void onResult(Object data, Map<String, Object> files,Map<String, File> mapFiles) {
					
					// A missing or null danmu_count, or a JSON error, shows "0". Counts over 99
					// get a plus sign, so 150 shows as "150+".
					JSONObject json = (JSONObject) data;
					String danmu = ""+0;
					int count = 0;
					
					try {
							
						if(!json.isNull("danmu_count")){
							
							count =  json.getInt("danmu_count");
							
							danmu = count + "";
						}
												
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(count > 99){
						
						danmu = danmu+"+";
					}
					
					SquareBigImageActivity.this.danmuCountText.setText(danmu);
				}
			});
			
			dds.start();
		}		
	}
	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware Enter submits on key up only; key down is consumed without sending. An IME
		// action arrives with a null event and submits once. Every event is consumed.
		if (event != null) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					this.submitDanmu();
				}
			}
		} else {
			this.submitDanmu();
		}
		return true;
	}

	
	protected class ColorButtonListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.color_btn1:
				SquareBigImageActivity.this.selectColor(0);
				break;
				
			case R.id.color_btn2:
				SquareBigImageActivity.this.selectColor(1);
				break;
			
			case R.id.color_btn3:
				SquareBigImageActivity.this.selectColor(2);
				break;
				
			case R.id.color_btn4:
				SquareBigImageActivity.this.selectColor(3);
				break;
				
			case R.id.color_btn5:
				SquareBigImageActivity.this.selectColor(4);
				break;
			}
		}
	}
	
	/**
	 * Does nothing if the index is already selected. Otherwise only the chosen mark is shown:
	 * index 2 makes mark 2 visible and hides marks 0, 1, 3 and 4.
	 */
	protected void selectColor(int index){
		if(this.selectedColorIndex != index){
			this.selectedColorIndex = index;
			int i = 0;
			int visibility = View.INVISIBLE;
			for(int j = this.colorMarks.length; i < j; i++){
				visibility = i==index ? View.VISIBLE : View.INVISIBLE;
				this.colorMarks[i].setVisibility(visibility);
			}
		}
	}
	
	
}
