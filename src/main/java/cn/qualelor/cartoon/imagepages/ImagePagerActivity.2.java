package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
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
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ReadedChapterRecordBean;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.danmu.DanmuController;
import cn.qualelor.cartoon.danmu.DownloadRecordWriter;
import cn.qualelor.cartoon.dialog.CollectRemindDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.service.BrightnessReceiver;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ScreenBrightness;
import cn.qualelor.cartoon.widget.AutoListView;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import com.netlib.http.core.RequestQueue;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.JsonResponseCallback;

public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
		TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {

	private static final int NO_POSITION = -1;
	public static final String EXTRA_IMAGES = "images";

	LinearLayout menuLayout;
	LinearLayout toolLayout;
	BookImageInfo   currentImage;
	View          contentView;
	int          carId;

	protected String bookName;
	protected String bookDesc;
	protected String authorName;
	protected boolean dialogCancelable;

	ImagePageLoader chapterLoader;
	ImagePagerAdapter pagerAdapter;
	String sourceTag;

	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;

	DownloadRecordWriter cacheManager;
	PayDialogBean payBean;
	RequestQueue requestQueue;

	private AutoListView chapterListView;
	private ImageListAdapter listAdapter;
	private TouchViewPager imagePager;

	CollectRemindDialog collectDialog;
	protected Activity activity;
	protected int pageIndex;
	protected String[] pageNames;
	TextView chapterNameView;
	PushPermissionDialog confirmDialog;

	private int brightnessValue;
	private int lastBrightness;
	private TextView prizeView;//免费分享提示
	private ShareRuleInfo shareRule;
	private EventTracker2 chapterInfoHelper;
	private ScreenBrightness bookDataHelper;
	private StatsReporter downloadHelper;
	private BrightnessReceiver downloadReceiver;
	private PublishCooldown dataHelper;
	private AppContext appContext;
	private TextView commentBadge;
	private CartoonBookDetailInfo bookDetail;
	private int chapterId2;
	private int chapterLoadState;
	private boolean loading;

	ViewPager.OnPageChangeListener pageChangeListener;
	DanmuController danmuController;
	Button actionButton;
	TextView labelView;
	TextView hintView;
	int x;
	int y;

	private List<BookImageInfo> imageList = new ArrayList<BookImageInfo>();
	private int readMode = 0;
	private int loadDirection = 1;
	int currentChapterId = -1;
	int loadCount = 15;
	int inputMode = 0;
	long refreshDelay = 100L;
	boolean isLoading = false;
	boolean isEditing = false;

	private int currentIndex = 0;
	int pageOffset = 0;
	int bookId = -1, chapterId = -1, chapterSortIndex = -1;
	private boolean historyLoaded = true;

	LoadingAnimDialog loadingDialog = null;

	FlyState flyState = FlyState.Fly_Idle;

	protected int displayMode = 2;
	protected String lightKey = "light_key",
			readModeKey = "readmode_key";

	private int autoPlayDelay = 5000;
	private int autoPlayPeriod = 5000;

	DisplayMetrics displayMetrics = new DisplayMetrics();

	ArrayList<CartoonBookChapterInfo> chapterInfos = new ArrayList<CartoonBookChapterInfo>();

	private int currentImageIndex = 0;

	/** Orders chapters by ascending chapter index. */
	public class ChapterIndexComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o2;
			// Negative when o1 has the lower index. Both arguments must be CartoonBookChapterInfo,
			// or the cast throws ClassCastException.
			return info.getChapterIndex() - info1.getChapterIndex();
		}
	}

	/** Orders chapters by descending chapter index. */
	public class ChapterIndexReverseComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) o1;
			// Operands are swapped, so higher chapter indices come first.
			return ((CartoonBookChapterInfo) o2).getChapterIndex() - info.getChapterIndex();
		}
	}

	private class BarrageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			HashMap<String, String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackPvUv(ImagePagerActivity.this, eventMap, "event_cartoon_details_barrage_pv",
					"event_cartoon_details_barrage_uv", 222);
			// Each click toggles the barrage input between shown and hidden.
			if (barrageShown) {
				hideBarrageInput();
			} else {
				showBarrageInput();
			}
		}
	}

	enum FlyState {
		Fly_Idle,
		Fly_Open,
		Fly_Close
	}

	@Override
	public void onCreate(Bundle saveBundle) {

		super.onCreate(saveBundle);
		activity = this;
		setContentView(R.layout.ac_image_pager);
		requestQueue = new RequestQueue(this);
		imageLoader = AppContext.getDisplayOptions(this);
		ActivityStack.getInstance().addActivity(this);
		
		appContext = AppUtils.getAppContext((Context) this);
		BrightnessHelper.getInstance(appContext);
		// The saved auto-page value is in seconds, so 5 becomes 5000 ms.
		autoPlayDelay = appContext.getSaveAutoPage()*1000;
		autoPlayPeriod = autoPlayDelay;
		chapterInfoHelper = new EventTracker2(this);	
		downloadHelper = new StatsReporter(this);
		dataHelper = new PublishCooldown();
		dataHelper.setIntervalMillis(500L);
		
		EventBus.getDefault().register(this);
		
		HashMap<String, String> eventMap = new HashMap<>();
		eventMap.put("进入漫画阅读页", "进入漫画阅读页");
		EventTracker.trackPvUv(this,eventMap,"event_cartoon_details_pv", "event_cartoon_details_uv", 215);
		
		MobclickAgent.onEvent(this, "event_cartoon_details");
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		inputMode = appContext.getOrientationCount();
		
		LinearLayout bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom2);
		// mutate() keeps the alpha change off the drawable state shared with other views that use
		// the same background. 216 of 255 is about 85% opaque.
		bottomMenu.getBackground().mutate().setAlpha(216);  
		bottomLayout.getBackground().mutate().setAlpha(216);
		
		chapterNameView = (TextView) findViewById(R.id.ibtn_share);
		commentBadge = (TextView) findViewById(R.id.tv_comment_num);
		chapterNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HashMap<String, String> eventMap = new HashMap<>();
				eventMap.put("漫画阅读页_分享按钮", "漫画阅读页_分享按钮");
				EventTracker.trackPvUv(ImagePagerActivity.this,eventMap,"event_cartoon_details_share_pv", "event_cartoon_details_share_uv", 223);
				
				share();
			}
		});
		// Must run before the loaders below, which use bookId, chapterId and chapterSortIndex.
		readIntentExtras();
			
		// A saved STATE_POSITION overrides the "cpos" extra read just before.
		if (saveBundle != null) {
			chapterSortIndex = saveBundle.getInt("STATE_POSITION");
		}

		confirmDialog = new PushPermissionDialog(this);

		collectDialog = new CollectRemindDialog(this, new CollectRemindDialog.CollectRemindListener() {
			@Override
			public void onCollect() {

				addToCollection(appContext.getUserId());
				ReadedChapterRecordBean bean = appContext.getApiClient().getReadedChapterRecord(bookId);
				// The dialog closes the activity after collecting only when a read record exists.
				// Cancelling always closes it.
				if(bean != null){
					int isshown3 = bean.getIsshown3();
					int isshown10 = bean.getIsshown10();
					if(isshown3==1 && isshown10==0) {
						MobclickAgent.onEvent(ImagePagerActivity.this, "event_collect_popup_3_button");
						EventTracker.trackEvent(ImagePagerActivity.this, "event_collect_popup_3_button",0,null);
					}
					if(isshown10==1) {
						MobclickAgent.onEvent(ImagePagerActivity.this, "event_collect_popup_10_button");
						EventTracker.trackEvent(ImagePagerActivity.this, "event_collect_popup_10_button",0,null);
					}
					finish();
				}

			}

			@Override
			public void onCancel() {
				finish();
			}
		});
		
		chapterLoader = new ImagePageLoader(appContext);
		setupPageListener();

		// When getNetworkType() returns 1 the Wi-Fi quality setting is used; otherwise the mobile
		// one is used.
		if (appContext.getNetworkType() == 1) {
			displayMode = appContext.getSaveWifiQuality();
		} else {
			displayMode = appContext.getSaveMobileQuality();
		}

		brightnessValue = getResources().getDisplayMetrics().heightPixels;
		lastBrightness = getResources().getDisplayMetrics().widthPixels;

		initViewPager();
		initListView();
		initViews();
		loadShareRule();//获取免费分享设置
		showContent();
		showLoading();
		initSlidingMenu();

		loadCollectState(bookId);
		
		// When the status is 0, images load from the network, and only while connected. Any other
		// status loads the chapter from local storage.
		if(CartoonHelper.getDownloadStatusText(bookId,chapterId,this)==0) {//没下载,读取网络图片
			if(appContext.isNetworkConnected()) {
				chapterLoader.startLoad(bookId, chapterId, chapterSortIndex, chapterId2, true, false);
				loadingDialog.setIsfromdown(false);
			}
		}else {
			chapterLoader.loadChapterImages(bookId, chapterId, chapterSortIndex ,chapterId2,true, false);
			loadingDialog.setIsfromdown(true);
		}
		
		
		// bookId comes from getInt("id"), which returns 0 when the extra is absent.
		if(bookId!=0) {
			loadReadProgress();
		}
		
		cacheManager = new DownloadRecordWriter(this);		
		
		bookDataHelper = new ScreenBrightness();
		bookDataHelper.apply(this, false, false);
		
		downloadReceiver = new BrightnessReceiver();
		// Every "changeBrightness" broadcast applies the window brightness again.
		downloadReceiver.setListener(new BrightnessReceiver.BrightnessListener(){			
			@Override
			public void onBrightnessChanged(int downloadSize) {				
				if(bookDataHelper!=null){					
					bookDataHelper.apply(activity, false, false);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("changeBrightness");
		registerReceiver(downloadReceiver,filter);
	}
	

	/** 获取免费分享赠送彩豆提醒 */
	private void loadShareRule() {
		
		((GetRequestBuilder) HttpClient.get().url(ApiUrls.SHARE_RULE_URL))
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.sign(true, null).build().execute(new JsonResponseCallback(activity,
				ShareRuleInfo.class) {

			@Override
			public void onResponse(Object response, int id) {
				showShareRule((ShareRuleInfo) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				super.onError(call, e, id);
			}

			public void showShareRule(ShareRuleInfo result, int id) {
				super.onResponse(result, id);
				if (result != null) {

					if(result.getPrize() == 1){//显示免费分享提醒
						prizeView.setVisibility(View.VISIBLE);
					}else{
						prizeView.setVisibility(View.GONE);
					}				
					
					shareRule = result;

				}
			}

		});

	}
	
	private void readIntentExtras() {		
		Bundle bundle = getIntent().getExtras();
		bookId = bundle.getInt("id");		
		chapterId = bundle.getInt("cid");
		 
		// When "cpos" is absent the sort index starts at 1.
		chapterSortIndex = bundle.getInt("cpos", 1);		
		if(bundle.getString("bookname")!=null){
			bookName = bundle.getString("bookname");
		}
		if(bundle.getString("bookthumb")!=null){
			bookDesc = bundle.getString("bookthumb");
		}
		if(bundle.getString("author")!=null){
			authorName = bundle.getString("author");
		}
		
		dialogCancelable =bundle.getBoolean("isfromdown",false);
		
		sourceTag = bundle.getString("images", ApiUrls.DEFAULT_IMAGES);
		
		// A serialized book detail overrides the name, thumb and author read from the single
		// extras.
		if(bundle.getSerializable("CartoonBookDetailInfo")!=null) {
			bookDetail = (CartoonBookDetailInfo) bundle.getSerializable("CartoonBookDetailInfo");					
			bookId = bookDetail.getBookid();
			bookName = bookDetail.getTitle();
			bookDesc = bookDetail.getThumb();
			authorName = bookDetail.getAuthor();
			CartoonBookReadStateInfo r = appContext.getApiClient().getReadState(appContext.getUserId(), bookDetail.getBookid());
			// The saved page is used only when it belongs to the requested chapter. chapterpage is
			// 1-based, so page 3 becomes index 2.
			if (r!=null&&r.getCid()>0 && r.getCid() == chapterId && r.getChapterpage()>0) {						
				currentImageIndex = r.getChapterpage()-1;									
			}else {
				currentImageIndex = 0;
			}
		}else {
			loadBookDetail();
		}
		
	}

	private void setupPageListener() {

		chapterLoader.setListener(new ImagePageLoader.LoadCallback() {
			@Override
			public void onLoaded(ImagePageLoader loader, JSONObject result,
					List<BookImageInfo> beans, int loadState,
					boolean clearImages) {

				renderImages(false, clearImages,
						beans, null, false, 0,loadState);

				// A danmu record is written only when both the current image and the danmu
				// controller are set.
				if (currentImage != null && danmuController!=null){
					cacheManager.write(bookId, chapterId, currentImage.getId(), danmuController, beans);
				}
				
			}

			@Override
			public void onNoData(ImagePageLoader loader) {
				loading = false;
				// Only list mode has pull states to finish. Direction 0 ends a pull-down refresh
				// and 1 ends a load-more.
				if (readMode == 1) {
					if (loadDirection == 0) {// 下拉
						chapterListView.onRefreshComplete();
					} else if (loadDirection == 1) { // 上拉
						chapterListView.onLoadComplete();
					}
				}
			}

			@Override
			public void onPayRequired(PayDialogBean payDialogBean,
					int imagePos, int loadState, boolean clearImages,
					boolean needReadStat) {
				payBean = payDialogBean;
				
				// When needReadStat is set the position moves back one, so imagePos 5 becomes 4.
				int position = needReadStat ? (imagePos - 1) : imagePos;
				if (payDialogBean != null
						&& payDialogBean.getLock_data() != null
						&& payDialogBean.getLock_data().getData() != null) {
					List<BookImageInfo> items = payDialogBean
							.getLock_data().getData();
					int multimode_pages = payDialogBean.getLock_data()
							.getPage();
					EncryptMD5CustomAES md5CustomAES = new EncryptMD5CustomAES();
					// Each locked image is decoded before it is rendered, and every item gets the
					// lock page count as its total. carId and chapterId end up holding the car id
					// of the last item.
					for (BookImageInfo item : items) {
						carId = item.getCarid();
						chapterId = item.getCarid();
						item.setTotal(multimode_pages);
						// 解密
						String istr = item.getImage();
						istr = md5CustomAES.decode(istr,
								"AES_KEY_PLACEHOLDER");
						item.setImage(istr);
					}
					renderImages(true, clearImages, items,
							payDialogBean, needReadStat, position,
							loadState);
					updateChapterInfo();
				}else{
					AppUtils.showToast(
							ImagePagerActivity.this, "出错啦，请更新至最新版本",
							Toast.LENGTH_SHORT);
					ImagePagerActivity.this.finish();
				}
				
			}
		});
	}

	private void renderImages(boolean history,
			boolean clear, List<BookImageInfo> items,
			PayDialogBean dialogBean, boolean isHistory, int pos, int loadState) {
		// The load state is kept in chapterId2 and picks the merge: -1 puts the batch in front, 0
		// merges it without duplicates, and 1 appends it.
		this.chapterId2 = loadState;
		this.historyLoaded = history;
		// A null or empty batch changes nothing, and in that case the loading flag is not cleared
		// here.
		if (items != null && items.size() > 0) {
			chapterId = items.get(0).getCarid();
			BookImageInfo aBean = null;
						
			if (clear)
				imageList.clear();

			if (readMode == 1) {
				if(history){
					if(chapterListView!=null){
						chapterListView.setNoScroll(true);
					}
				}else {
					loading = false;
					if(chapterListView!=null){
						chapterListView.setNoScroll(false);
					}
				}
			
				switch (chapterId2) {
				// Items go in at indices 0..size-1 so they keep their order ahead of the old ones:
				// [a,b] plus [x,y] gives [x,y,a,b].
				case -1:
					chapterListView.onRefreshComplete();
					int size = items.size();
					for (int i = 0; i < size; i++) {
						aBean = items.get(i);
						imageList.add(i, aBean);
					}
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();

					if (history) {
						chapterListView.setSelection(0);
						currentIndex = 0;						
					} else {
						// Selects the last item put in front, which is the image just before the
						// one that was first.
						chapterListView.setSelection(size - 1);
						currentIndex = size - 1;
					}
					break;
				case 0:
				{					
					size = items.size();
					for (int i = 0; i < size; i++) {
						// Duplicates are found by id with a linear scan of imageList for each
						// incoming item.
						boolean imageNotExists = true;
						aBean = items.get(i);
						for (BookImageInfo imageBean : imageList) {
							if (imageBean.getId() == aBean.getId()) {
								imageNotExists = false;
								break;
							}
						}
						if (imageNotExists) {
							// When chapterLoadState is -1, new items go in at their own batch
							// index; otherwise they are appended.
							switch (chapterLoadState) {
							case -1:
								imageList.add(i, aBean);
								break;
							default:
								imageList.add(aBean);
								break;
							}
						}
					}							
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();
					// Only when the list holds exactly this batch, as on a fresh load, does it
					// jump to the saved page.
					if (imageList.size() == items.size()) {						
						chapterListView.setSelection(currentImageIndex);
						currentIndex = currentImageIndex;
					}
					
				}
					break;
				case 1:
					chapterListView.onLoadComplete();
					int imageSize = imageList.size();
					imageList.addAll(items);
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();
					if (history) {
						// With 10 images already present, the selection goes to 11.
						imageSize = imageSize + 1;
						chapterListView.setSelection(imageSize);
						currentIndex = imageSize;
					}
					break;

				default:
					break;
				}

			} else if (readMode == 0) {
				if(history){
					if(imagePager!=null) {
						imagePager.setNoScroll(true);
					}
				}else{
					if(imagePager!=null) {						
						imagePager.setNoScroll(false);
					}
				}
				switch (chapterId2) {
				case -1:

					int size = items.size();
					for (int i = 0; i < size; i++) {
						aBean = items.get(i);
						imageList.add(i, aBean);
					}
					pagerAdapter.notifyDataSetChanged();					
					// This holds only when one item was put in front while at position 0.
					// setCurrentItem(0) would not fire onPageSelected for the page already shown,
					// so the listener is called directly.
					if (currentIndex + size - 1 == 0) {
						pageChangeListener.onPageSelected(0);
					} else {
						if (history){
							imagePager.setCurrentItem(0);
						}else {
							// With currentIndex 0 and 5 items put in front, this moves to 4, the
							// image just before the one shown before.
							imagePager.setCurrentItem((currentIndex + size - 1),false);
						}
					}
					break;
				case 0:
				{
					size = items.size();
					for (int i = 0; i < size; i++) {
						boolean imageNotExists = true;
						aBean = items.get(i);
						for (BookImageInfo imageBean : imageList) {
							if (imageBean.getId() == aBean.getId()) {
								imageNotExists = false;
								break;
							}
						}
						if (imageNotExists) {
							switch (chapterLoadState) {
							case -1:
								imageList.add(i, aBean);
								break;
							default:
								imageList.add(aBean);
								break;
							}
						}
					}
					pagerAdapter.notifyDataSetChanged();
					if (imageList.size() == items.size()) {						
						imagePager.setCurrentItem(currentImageIndex,false);
					}										
				}						
					break;
				case 1:
					imageList.addAll(items);
					pagerAdapter.notifyDataSetChanged();
					// A fresh list jumps to the saved page; otherwise the pager moves one page
					// past currentIndex.
					if (imageList.size() == items.size()) {						
						imagePager.setCurrentItem(currentImageIndex,false);	
					} else{						
						imagePager.setCurrentItem(currentIndex + 1,false);
					}
					break;

				default:
					break;
				}
			}

			if (history) {
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						pauseAutoPlay();
					}
				}, 1000);				
				// dialogBean is read here, so a history render needs pay data; onPayRequired only
				// passes history true after checking the lock data.
				pageOffset = dialogBean.getLock_data().getPage();
			} else {
				// When danmu are set to show, auto play resumes after 100 ms; otherwise it is
				// paused after 1 s.
				if (appContext.isSaveDanmaShow()) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							resumeAutoPlay();
						}
					}, 100);
				} else {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pauseAutoPlay();
						}
					}, 1000);
				}
				pageOffset = items.size();
			}

			refreshPage();

			// A locked batch goes on to payment; an open one fetches the score and clears the
			// loading flag.
			if (history)
				handlePayment(dialogBean, clear, isHistory, pos);
			else {
				fetchScore();
				loading = false;
			}
		}
	}
	
	/**
	 * Coins available are the base coin plus limit_coin. With a discount sale the bar is price
	 * times the discount, so price 100 at 0.8 needs 80, and 50 + 40 = 90 clears it. Enough coins
	 * lead to the unlock dialog when is_auto is 0 and to auto payment otherwise. Too few coins
	 * open the pay dialog for a logged-in user and the unlock dialog for anyone else.
	 */
	private void handlePayment(PayDialogBean dialogBean,boolean clear, boolean isHistory, int pos){
		int price = dialogBean.getPrice();
		int base = dialogBean.getCoin();
		int auto = dialogBean.getLimit_coin();
		auto += base;
		if (dialogBean.getDiscount_sale() > 0) {
			double discount_sale = dialogBean.getDiscount_sale();
			if (auto >= price * discount_sale) {
				if (dialogBean.getIs_auto() == 0) {
					showUnlockDialog(auto, discount_sale,
							clear, isHistory, pos);	
				}  else{
					fetchPayInfo(dialogBean.getIs_auto(), clear,
							isHistory, pos);
				}
			 } else {
				 if (appContext.isUserLogged()) {//已经登录
						showPayDialog(auto, clear, isHistory,
								pos,  discount_sale); // 有折扣支付
				}else{
						showUnlockDialog(auto, discount_sale,
								clear, isHistory, pos);
				}
			}
		} else { // 原价
			// With no discount sale the bar is the full price, but the plain discount is still
			// handed on to the dialogs.
			double discount = dialogBean.getDiscount();
			if (auto >= price) {				
				if(dialogBean.getIs_auto()==0){
					showUnlockDialog(auto, discount,
							clear, isHistory, pos);
				}else {
						fetchPayInfo(dialogBean.getIs_auto(),
								clear, isHistory, pos);
				}
			} else {
				if (appContext.isUserLogged()) {//已经登录
					showPayDialog(auto, clear, isHistory,
							pos, discount);
				} else{
					showUnlockDialog(auto, discount, clear,
							isHistory, pos);
				}
				
			}
		}
	}
}
