package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.event.ReadTimeRecorder;
import cn.qualelor.cartoon.event.ShareRefreshEvent;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.dialog.CoinPayDialog;
import cn.qualelor.cartoon.dialog.CollectDialog;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.dialog.FontDialog;
import cn.qualelor.cartoon.dialog.GoodsPayDialog;
import cn.qualelor.cartoon.dialog.MenuDialog;
import cn.qualelor.cartoon.dialog.ScreenShotDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.reader.CacheManager;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.service.DownloadReceiver;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.util2.BookDataHelper;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.ui.cartoon.ReadFinishdActivity;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
		TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {
	public static final String IMAGES_KEY = "images";

	/**
	 * This flag is static, so it is shared by every instance, and it is reset on each resume.
	 */
	private static boolean isAutoPlaying;

	int bookId = -1;
	int chapterId = -1;
	int lastChapterId = -1;
	protected boolean dialogCancelable;
	private CartoonBookDetailInfo bookDetail;

	protected String bookName;
	protected String bookDesc;
	protected String authorName;

	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;

	private TouchViewPager imagePager;
	TextView bookNameView;

	TextView chapterNameView2;

	TextView pageCountView;

	TextView chapterTitleView;

	TextView danmaCountTextBottom;

	RadioGroup modeGroup;

	private boolean historyLoaded =true;

	protected int displayMode = 2;

	private Handler autoPlayHandler = null;

	private boolean autoPlayPaused = false;

	private boolean isAutoLoop = true;

	private boolean isSwitching = false;

	PageAdapter autoPlayController;

	CacheManager cacheManager;

	RequestQueue requestQueue;

	enum FlyState {
		Fly_Idle, Fly_Open, Fly_Close
	}

	FlyState flyState = FlyState.Fly_Idle;

	private int readMode = 0;

	private AppContext appContext;

	protected String logTag = "ImagePagerActivity";

	private ScreenShotDialog bottomDialog;

	EditText barrageInput;

	boolean barrageShown;

	String sourceTag;

	private String extraInfo;

	private long lastClickTime;

	private GoodsPayDialog goodsPayDialog;

	protected View[] bottomViews = new View[6];

	LoadingAnimDialog loadingDialog = null;

	private MenuDialog menuDialog;

	private FontDialog fontDialog;

	private CheckBox autoPlayCheck;
	private CheckBox collectCheckBoxBottom;
	boolean isLoadingChapter;

	View contentView2;
	View contentView;

	int pageNumber;
	int pageHeight;
	int lastPosition = -1;
	int chapterPage = 1;
	long scrollDelay = 100L;

	boolean isLoading = false;
	ViewPager.OnPageChangeListener pageChangeListener;

	ConfirmDialog confirmDialog;

	CollectDialog collectDialog;
	private boolean canFinish =true;

	private CoinPayDialog coinPayDialog;
	protected Activity activity;

	private ShareDialog shareDialog;

	private BookDataHelper bookDataHelper;
	private ReadTimeRecorder downloadHelper;
	private DownloadReceiver downloadReceiver;
	private ShareRuleInfo shareRule;
	private int chapterId2;
	private boolean loading;

	private List<BookImageInfo> imageList = new ArrayList<>();
	private int currentIndex = 0;
	BookImageInfo currentImage;
	private int currentImageIndex = 0;

	private ChapterAdapter chapterAdapter;

	public class ChapterIndexAscComparator implements
			Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) lhs;
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) rhs;
			// Ascending by chapterIndex. The subtraction cannot overflow because indexes are small
			// positive positions, such as 1 to n.
			return p1.getChapterIndex() - p2.getChapterIndex();
		}

	}

	public class ChapterIndexDescComparator implements
			Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) lhs;
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) rhs;
			// The operands are swapped, which gives descending order: chapter 5 sorts before
			// chapter 2.
			return p2.getChapterIndex() - p1.getChapterIndex();
		}

	}

	private class BarrageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			HashMap<String, String> map = new HashMap<>();
			map.put("\u6f2b\u753b\u9605\u8bfb\u9875_\u5f39\u5e55\u6309\u94ae",
					"\u6f2b\u753b\u9605\u8bfb\u9875_\u5f39\u5e55\u6309\u94ae");
			EventTracker.onEvent(ImagePagerActivity.this, map, "event_cartoon_details_barrage_pv",
					"event_cartoon_details_barrage_uv", 222);
			if (barrageShown) {
				hideBarrage();
			} else {
				showBarrage();
			}
		}
	}

	protected void loadChapterList2() {
		if (bookDetail == null) {
			bookDetail = new CartoonBookDetailInfo();
			if (bookId != -1)
				bookDetail.setBookid(bookId);
		}
		bookDetail.setView_type(0);
		final HashMap<String, Object> map = new HashMap<>();
		int userId = appContext.getUserId();
		HttpRequest2 obtain = new HttpRequest2(this, CartoonChapterObj.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object msg) {
						CartoonChapterObj bookChapter = (CartoonChapterObj) msg;
						if (bookChapter != null) {
							ArrayList<CartoonBookChapterInfo> mChapterList = bookChapter.getData();
							// A null or empty reply leaves the previously loaded chapters and UI
							// untouched.
							if (bookDetail != null && mChapterList != null
									&& mChapterList.size() != 0) {
								bookDetail.getChapterList().clear();
								bookDetail
										.setChapterList((ArrayList<CartoonBookChapterInfo>) mChapterList);
								chapterList.clear();
								chapterList.addAll(mChapterList);
								for (int i = 0; i < chapterList.size(); i++) {
									// chapterIndex is reassigned as the 1-based position in server
									// order; the third chapter returned gets 3. The comparators
									// and loadChapter rely on these values.
									chapterList.get(i).setChapterIndex(i + 1);
								}
								if (chapterAdapter != null) {
									List<CartoonBookChapterInfo> ids = new ArrayList<CartoonBookChapterInfo>();
									ids.addAll(chapterList);
									// A sorted copy goes to the adapter, newest first, so
									// chapterList itself keeps server order for findChapterIndex
									// and the prev/next lookups.
									Collections.sort(ids,new ChapterIndexDescComparator());
									chapterAdapter.setChapters(ids);
									chapterAdapter.notifyDataSetChanged();
								}
								refreshUi();
							}
						}
					}
				});

		obtain.setOnErrorListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onError(String msg) {
			}
		});
		obtain.setUrl(ApiUrls.CHAPTER_LIST_URL);
		obtain.addParam("id", bookId);
		obtain.addParam("userid", userId);
		obtain.addParam("view_type", 0);
		obtain.addParam("ui", 0);
		obtain.addParam("ui_id", 0);


		map.put("id", bookId);
		map.put("userid", userId);
		map.put("view_type", 0);
		map.put("ui", 0);
		map.put("ui_id", 0);


		// The signature is built from this map, so it must hold exactly the same five parameters
		// as the request above. A parameter added to or changed in only one of them gives a
		// mismatched sign.
		String sign = QuickAsy.getSign(map,"get_chapter_list240");
		obtain.addParam("sign", sign);
		obtain.execute();
	}




	ArrayList<CartoonBookChapterInfo> chapterList=null;

	private TextView prizeView;



	private void share() {
		// currentImage must be set before sharing, because its index is read without a null check.
		ShareContent shareContent = ShareContentFactory.create(bookDetail, chapterId+"", this, currentImage.getIndex()+"");
		if(shareDialog==null){
			// The dialog is built once, so later shares reuse the shareRule it was first built
			// with. Only the content is replaced on each call.
			shareDialog = new ShareDialog(this, new ShareAction(this),shareRule);
			shareDialog.setOnShareListener(new UMShareListener() {

				@Override
				public void onStart(SHARE_MEDIA arg0) {
				}

				@Override
				public void onResult(SHARE_MEDIA arg0) {
					AppUtils.showToast(ImagePagerActivity.this, "分享成功");
					requestShareReward(arg0.toString());
				}

				@Override
				public void onError(SHARE_MEDIA arg0, Throwable arg1) {
					AppUtils.showToast(ImagePagerActivity.this, "分享失败");
				}

				@Override
				public void onCancel(SHARE_MEDIA arg0) {
					AppUtils.showToast(ImagePagerActivity.this, "取消分享");
				}
			});
		}
		shareDialog.setUmengContent(shareContent);
		shareDialog.show();

	}

	private void requestShareReward(String platform) {
		// Rewards are requested only for logged-in users; otherwise sharing ends after the toast.
		if(AppUtils.getAppContext(this).isUserLogged()){
			int userId = AppUtils.getAppContext(this).getUserId();
			HttpRequest2 obtain = new HttpRequest2(this, null, new HttpRequest2.SuccessCallback() {
				@Override
				public void onSuccess(Object msg) {
					String result = (String)msg;
					try {
						JSONObject json = new JSONObject(result);
						if(json.has("data")){
							JSONObject jo = json.getJSONObject("data");
							// Coins default to 0 when the reply omits them. The reward is shown
							// only when get_score is present.
							int get_coins = 0;
							if(jo.has("get_coins")){
								get_coins = jo.getInt("get_coins");
							}
							if(jo.has("get_score")){
								JSONObject get_score = jo.getJSONObject("get_score");
								GetScoreInfo info = new GetScoreInfo();
								info.parseJson(get_score);
								if(info!=null){
									AppUtils.showScoreReward(info,get_coins,activity);
									appContext.updateVipLevel(info.getExp_lv_id());
									prizeView.setVisibility(View.GONE);
									EventBus.getDefault().post(new ShareRefreshEvent());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			obtain.setUrl(ApiUrls.SHARE_REWARD_URL);
			obtain.setPost(true);
			obtain.addParam("userid", userId);
			obtain.addParam("bid", bookId);
			obtain.addParam("platform", platform);
			obtain.setSigned(true);
			obtain.execute();
		}
	}

	private void initSlidingMenu(){

		setBehindContentView(R.layout.dialog);
		setSlidingActionBarEnabled(false);

		SlidingMenu sliding = getSlidingMenu();
		// right-side menu
		sliding.setMode(1);
		sliding.setFadeDegree(0.35f);
		// no touch gesture above the content
		sliding.setTouchModeAbove(2);

		updateMenuOffset(true);
		setupMenu();
	}

	/**
	 * The offset is a share of the display width. On a 1080-pixel screen it is 540 in dialog mode
	 * and 720 otherwise.
	 */
	private void updateMenuOffset(boolean isDialog) {
		int width = AppUtils.getDisplay(this).getWidth();

		int x = width;
		if (isDialog) {
			x = x / 2;
		} else {
			x = x * 2 / 3;
		}
		getSlidingMenu().setBehindOffset(x);
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (!isAutoLoop){
			autoPlayPaused = true;
		}
	    // Read mode 1 does not survive a pause; it is turned back to 0.
	    if (readMode == 1) {
			readMode=0;
			applyReadMode(readMode, false);
        }

		allowScreenOff();


		// Read time is counted in whole seconds since onResume set lastClickTime. For 59,999 ms
		// integer division gives 59, and a stay under one second gives 0 and is not saved.
		long now = System.currentTimeMillis();
		long diff = (now - lastClickTime) / 1000;
		if (downloadHelper != null && bookId > 0) {
			if (diff > 0)
				downloadHelper.saveReadTime(bookId, diff);
		}

		UmengPageStats.onPause(activity, logTag);
		UmengEventStats.onPause(activity, logTag);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		flushCache();
		allowScreenOff();
	}



	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void allowScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void releaseAndSave(){
		if(autoPlayController!=null){
			autoPlayController.stop();
		}
		saveReadingRecord();
		saveReadingProgress();
		flushCache();
	}
	private void saveReadingRecord(){
		// Progress is written only while historyLoaded is false.
		if(!historyLoaded){
			int userId = appContext.getUserId();
			int readChapter = ReadStateHelper.getLastReadChapter(appContext, userId);
			// Once the stored last-read chapter exceeds 80, the stored state is cleared before the
			// new progress is saved.
			if(readChapter>80){
				ReadStateHelper.clearReadState(appContext, userId);
			}
			String cName = "";
			if(chapterList!=null&&chapterList.size()!=0){
				for(CartoonBookChapterInfo ci:chapterList){
					// The last chapter whose cid matches wins. The name stays empty when nothing
					// matches.
					cName = chapterId == ci.getCid()?ci.getName():cName;
				}
			}
			if(currentImage!=null){

				if(bookDetail != null && bookDetail.getChapterList() != null && bookDetail.getChapterList().size() > 0){
					//更新阅读进度
					ReadStateHelper.saveBookProgress(appContext, userId, bookId, chapterId, getChapterPosition(chapterId), bookName, bookDesc,
							0, cName, false,currentImageIndex,bookDetail.getChapterList().size());
				}else{
					//更新阅读进度
					ReadStateHelper.saveBookProgress(appContext, userId, bookId, chapterId, getChapterPosition(chapterId), bookName, bookDesc,
							0, cName, false,currentImageIndex,0);
				}
			}
		}
	}

	/**
	 * Returns a 1-based position in bookDetail's list, not chapterList, or 0 when the id is
	 * absent. If ids repeat, the last match wins.
	 */
	private int getChapterPosition(int chapterId){
		int position = 0;
		if(bookDetail!=null&&bookDetail.getChapterList()!=null&&bookDetail.getChapterList().size()>0){
			int size = bookDetail.getChapterList().size();
			for(int i=0;i<size;i++){
				position = chapterId == ((CartoonBookChapterInfo)bookDetail.getChapterList().get(i)).getCid()?i+1:position;
			}
		}
		return position;
	}

	private void saveReadingProgress(){
		if(!historyLoaded){
			int userId = appContext.getUserId();
			//提交阅读进度
			ReadStateHelper.saveReadRecord(appContext, userId, bookId, chapterId, bookName, bookDesc, false);
		}
	}

	private void flushCache(){
		AppUtils.getAppContext(this).getImageLoader().clearMemoryCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appContext = AppContext.getInstance();

		isAutoPlaying = false;

		UmengPageStats.onResume(activity, logTag);

		UmengEventStats.onResume(activity, logTag);
		autoPlayPaused = false;
		//当前是否在加载数据
		if(!isSwitching&&isLoading){
			hideControls();
		}else{
			isSwitching = false;
		}

		loadReadSettings();
		loadCollectState(bookId);
		if(downloadHelper!=null){
			downloadHelper.start();
		}
		lastClickTime = System.currentTimeMillis();

		// When canFinish is false, one resume skips the dialog check below and canFinish is reset
		// to true.
		if(canFinish){
			if(appContext.isUserLogged()){
				// chapterPage decides which dialog pair is checked. After a logged-in return, the
				// open dialog is dismissed and the chapter is reloaded. chapterId2 here is the
				// direction code, not a chapter id.
				if(chapterPage == 1){
					if(goodsPayDialog!=null&&goodsPayDialog.isShowing()){
						dismissDialog(goodsPayDialog);
						loadChapter(chapterId2,false,false,0);
					}else if(menuDialog!=null&&menuDialog.isShowing()){
						dismissDialog(menuDialog);
						loadChapter(chapterId2,false,false,0);
					}
				}else{
					if(coinPayDialog!=null&&coinPayDialog.isShowing()){
						dismissDialog(coinPayDialog);
						loadChapter(chapterId2,false,false,0);
					}else if(fontDialog!=null&&fontDialog.isShowing()){
						dismissDialog(fontDialog);
						loadChapter(chapterId2,false,false,0);
					}
				}
			}
		}else{
			canFinish = true;
		}
		updatePageEndHint();
	}

	/**
	 * An exception from dismiss is swallowed, and cancel is still called afterwards.
	 */
	private void dismissDialog(Dialog dialog){
		if(dialog!=null){
			try{
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}catch (Exception e){
			}

			dialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if(autoPlayHandler!=null)autoPlayHandler = null;
		if(bookDataHelper!=null){
			bookDataHelper.setActive(false);
			bookDataHelper = null;
		}
		stopAutoTimer();
		hideLoading();
		AppUtils.onActivityDestroyed(this);
		imageList.clear();


		// The receiver is unregistered once and then nulled, so a repeated cleanup does not
		// unregister it twice.
		if(downloadReceiver!=null){
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(autoPlayController!=null){
			autoPlayController.stop();
			autoPlayController = null;
		}


		if(pagerAdapter!=null){
			pagerAdapter.release();
			pagerAdapter = null;
		}
		dismissDialog(shareDialog);
		dismissDialog(goodsPayDialog);
		dismissDialog(coinPayDialog);
		dismissDialog(menuDialog);
		dismissDialog(fontDialog);
		dismissDialog(confirmDialog);
		dismissDialog(collectDialog);
		dismissDialog(bottomDialog);

		ActivityStack.getInstance().removeActivity(this);
		if(requestQueue!=null){
			requestQueue.cancelAll();
			requestQueue.stop();
			requestQueue = null;
		}
		if(cacheManager!=null){
			cacheManager.release();
		}
		System.gc();
	}

	int pageOffset = 0;
	CartoonInnerChapterLoader chapterLoader;
	ImagePagerAdapter pagerAdapter;

	public void refreshPage(){
		if(chapterAdapter!=null){
			chapterAdapter.setCurrentCid(chapterId);
		}
		// An out-of-range index, such as any index on an empty list, leaves the previous
		// currentImage in place.
		if(currentIndex>=0&&currentIndex<imageList.size()){
			currentImage = imageList.get(currentIndex);
		}
		// The page counter is updated only while historyLoaded is false.
		if(currentImage!=null&&!historyLoaded){
			updatePageIndex(currentImage.getPage(), currentImage.getTotal());
		}

		if(pageOffset==imageList.size()){

		}
		onPageLoaded();
		refreshUi();
	}

	protected void refreshUi(){
		if (bookName != null) {
			bookNameView.setText(bookName);
		}
		updateChapterInfo();
		saveReadingProgress();
		loadHistory();
	}
	protected void onPageLoaded(){if (currentImage == null) {return;}}

	private void loadDanmaCount(){
		
		HashMap params = new HashMap<>();
		if(currentImage!=null){
			params.put("cid",""+currentImage.getId());
		}
		HttpClient.get()
			.url(params)
				.url(ApiUrls.DANMA_COUNT_URL)
				.sign(true,null)
				.build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						parseDanmaCount((String)response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {

					}

					public void parseDanmaCount(String response, int id) {
						if (!TextUtils.isEmpty(response)) {
							JsonUtils jsonUtils = new JsonUtils();
							int code = jsonUtils.getJsonIntValue(response, "code");
							if (code == 0) {
								int data = jsonUtils.getRowSum(response);
								String s = data + "";
								if (currentImage != null) {
									if (currentImage.getId() == currentImage.getId()) {
										currentImage.setDanmaCount(data);
									}
								}
							}
						}
					}
				});
	}

	
	/**
	 * Only the current pager index is stored, under STATE_POSITION.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("STATE_POSITION", currentIndex);
	}

	private int chapterLoadState;


	// chapterId2: -1 previous chapter, 0 current chapter, 1 next chapter
	private int getTargetChapterIndex() {
		int chapterIndex = 0;
		switch (chapterId2) {
		case -1:
			chapterIndex = getPrevChapterIndex();
			break;
		case 0:
			chapterIndex = findChapterIndex(chapterId);
			break;
		case 1:
			chapterIndex = getNextChapterIndex();
			break;
		default:
			chapterIndex = findChapterIndex(chapterId);
			break;
		}
		return chapterIndex;
	}

	/**
	 * Returns the 0-based index in chapterList, or -1 for an empty list, an id of -1, or an
	 * unknown id. chapterList must not be null.
	 */
	protected int findChapterIndex(int currentChapterId2) {
		if (chapterList.size() <= 0 || currentChapterId2 == -1) {
			return -1;
		}
		for (int i = 0; i < chapterList.size(); i++) {
			if (currentChapterId2 == chapterList.get(i).getCid()) {
				return i;
			}
		}
		return -1;
	}

	protected int getPrevChapterIndex() {
		int currentIndex = findChapterIndex(chapterId);
		// At index 0 there is no previous chapter, so the result is -1.
		if (currentIndex != -1 && currentIndex > 0) {
			return currentIndex - 1;
		} else {
			return -1;
		}
	}

	protected int getNextChapterIndex() {
		int totalChapterCount = chapterList.size();
		int currentIndex = findChapterIndex(chapterId);
		// With 10 chapters and a current index of 9, the result is -1, meaning this is the last
		// chapter.
		if (currentIndex != -1 && currentIndex + 1 < totalChapterCount) {
			return currentIndex + 1;
		} else {
			return -1;
		}
	}

	/**
	 * The loading flag rejects overlapping calls. This method clears it only when no previous or
	 * next chapter exists; on every other path it stays set. A null or empty chapterList is
	 * refused with a toast.
	 */
	protected boolean loadChapter(int chapterId2, boolean autoPlay, boolean hasPos, int currentChapterIndex) {
		if(loading||chapterList==null||chapterList.size()<=0){
			AppUtils.showToast(this,"请稍候再试",Toast.LENGTH_SHORT);
			return false;
		}
		loading = true;
		this.chapterId2 = chapterId2;
		int targetIndex;
		// With hasPos, currentChapterIndex is used directly as a 0-based chapterList index, and
		// the direction in chapterId2 is ignored when picking the chapter.
		if (hasPos) {
			targetIndex = currentChapterIndex;
		} else {
			targetIndex = getTargetChapterIndex();
		}
		if (targetIndex != -1) {

			chapterList.get(targetIndex).getLock_type();
			int newChapterId = chapterList.get(targetIndex).getCid();
			int newChapterIndex = chapterList.get(targetIndex).getChapterIndex();

			int resId = CartoonHelper.getDownloadStatusText(bookId,newChapterId,this);

			// Status 0 or "downloading" loads from the network, but only when connected and the
			// loader is idle. A finished download loads locally and switches chapterId at once.
			// Any other status loads nothing.
			if(resId == 0 || resId==R.string.DOWN_LOADING){
				if (appContext.isNetworkConnected()) {
					if(!chapterLoader.isLoading()){
						chapterLoader.startLoad(bookId,newChapterId,newChapterIndex,this.chapterId2,autoPlay,false);
					}
				}
				loadingDialog.setIsfromdown(false);
			}else{
				//本地加载
				if(resId ==R.string.Have_down_loaded){
					chapterId = newChapterId;
					chapterLoader.loadChapterImages(bookId, newChapterId, newChapterIndex, this.chapterId2, autoPlay, false);
					loadingDialog.setIsfromdown(true);
				}
			}

		}
		if (this.chapterId2 == 1) {
			if (targetIndex == -1) {
				AppUtils.showToast(this, "已经是最后页了");
				openReadFinish();
				loading = false;
				return false;
			}
		} else if (this.chapterId2 == -1) {
			if (targetIndex == -1) {
				loading = false;
				AppUtils.showToast(this,"已经是最前页了");
				return false;
			}
		}
		// True whenever a target chapter exists, even if no load was started, for example when
		// offline.
		return targetIndex != -1;
	}
	public void openReadFinish(){
		// Without bookDetail the finish screen is never opened.
		if (bookDetail==null){
			return;
		}
	
		Intent intent = new Intent(this, ReadFinishdActivity.class);
		int orientation = getRequestedOrientation();
		boolean push_set = false;
		if(bookDetail!=null){

			// Which checkbox supplies push_set depends on chapterPage.
			if (chapterPage == 1) {
				push_set = autoPlayCheck.isChecked();
			} else {
				push_set = collectCheckBoxBottom.isChecked();
			}
			if (chapterList != null && chapterList.size() > 0) {
				// chapterList replaces bookDetail's chapters only when bookDetail already has
				// some.
				if (bookDetail.getChapterList().size() > 0) {
					bookDetail.setChapterList(chapterList);
				}
			}
			intent.putExtra("CartoonBookDetailInfo", bookDetail);

			intent.putExtra("push_set", push_set);
			intent.putExtra("orientation", orientation);
			intent.putExtra("chapter_id", chapterId);
			intent.putExtra("chaptername", chapterNameView2.getText().toString());
			if(authorName!=null){
				intent.putExtra("author", authorName);
			}
			
			AppUtils.startActivity(this, ReadFinishdActivity.class, intent);
		}
	}
	private boolean scrollPage(int offset) {
		boolean result = true;
		if (offset < 0) {
			// At the first page a backward step switches to the previous chapter. The record is
			// saved first so the leaving chapter keeps its progress.
			if(imagePager.getCurrentItem()==0){
				chapterLoadState = -1;
				saveReadingRecord();
				result = loadChapter(-1,false, false, 0) && result;
			}else{
				// The target is relative to currentIndex; with currentIndex 4 and offset -1 it is
				// page 3.
				int page = currentIndex + offset;
				imagePager.setCurrentItem(page,true);
				pagerAdapter.notifyDataSetChanged();
			}
		} else {
			// At the last image a forward step switches to the next chapter, again saving the
			// record first.
			if (currentIndex == imageList.size() - 1) {
				chapterLoadState = 1;
				saveReadingRecord();
				result = loadChapter(1,false,false, 0) && result;
			}else{
				int page = currentIndex + offset;
				imagePager.setCurrentItem(page,true);
				pagerAdapter.notifyDataSetChanged();
			}
		}
		return result;
	}
	
	private void showLoading() {
		if(loadingDialog!=null){
			loadingDialog.show();
		}
		isLoadingChapter = true;
	}
	private void hideLoading(){
		if(loadingDialog!=null){
			if(loadingDialog.isShowing()){
				loadingDialog.disdialog();
			}			
			// isLoadingChapter is cleared only when a loading dialog exists.
			isLoadingChapter = false;
		}
	}

}
