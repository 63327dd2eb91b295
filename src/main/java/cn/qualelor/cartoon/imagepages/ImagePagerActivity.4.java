package cn.qualelor.cartoon.imagepages;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.ShareDialog2;
import cn.qualelor.cartoon.dialog.PayLockDialog;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.util.TouchDragDetector;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.danmu.DownloadRecordWriter;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.AutoListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
        TextWatcher, ViewTreeObserver.OnGlobalLayoutListener,
        TextView.OnEditorActionListener {

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static boolean isBarrageOn;

    public static final String IMAGES_KEY = "images";

	LinearLayout bottomMenu;

	BookImageInfo currentImage;

	int pendingPage;

	protected String bookName;

	ImagePagerAdapter pagerAdapter;

	String sourceTag;

	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;

	DownloadRecordWriter cacheManager;

	RequestQueue requestQueue;

	private View normalReadLayout;

	private View bottomBarView;

	private AutoListView chapterListView;

	private ImagePageAdapter listAdapter;

	private TouchViewPager imagePager;

	private Animation commentOutAnim;

	private AppContext appContext;

	private TextView commentBadge;

	private ShareDialog2 menuDialog;

	private PayLockDialog goodsPayDialog;

	private BuyDialog fontDialog;

	private CoinDialog coinPayDialog;

	private CartoonBookDetailInfo cartoonBookDetailInfo;

	private int loadOffset;

	private TextView endHintText;

	private ChapterAdapter chapterAdapter;

	ViewPager.OnPageChangeListener pageChangeListener;

	PageAdapter autoPlayController;

	View contentView2;

	TextView danmaCountTextBottom;

	TextView progressText;

	TextView chapterNameView2;

	RadioGroup modeGroup;

	RadioButton modeButton;

	boolean barrageShown2;

	int pageNum;

	private List<BookImageInfo> imageList = new ArrayList<BookImageInfo>();

	private int readMode = 0;

	private int loadDirection = 1;

	/**
	 * Starts at -1 so the first chapter shown with a different cid requests its comment count.
	 */
	int currentChapterId = -1;

	int chapterPage = 1;

	long delayMillis = 100L;

	boolean isLoading = false;

	boolean isEditing = false;

	private int currentIndex = 0;

	int pageOffset = 0;

	int bookId = -1;

    int chapterId = -1;

	ArrayList<CartoonBookChapterInfo> chapterList = null;

	protected String logTag = "ImagePagerActivity";

	protected View[] pageViews = new View[6];

	protected View[] bottomViews = new View[6];

	protected int displayMode = 2;

	DisplayMetrics displayMetrics = new DisplayMetrics();

	private boolean isHintShown = false;

	/**
	 * Orders chapters by ascending chapter index. Every element must be a CartoonBookChapterInfo,
	 * or the cast throws ClassCastException.
	 */
	public class ChapterIndexAscComparator implements
	        java.util.Comparator<Object> {
		public int compare(Object object1, Object object2) {// 实现接口中的方法
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) object1; // 强制转换
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) object2;
			return p1.getChapterIndex() - p2.getChapterIndex();
		}
	}

	/**
	 * Same as above but descending. loadChapterList uses it for the chapter adapter.
	 */
	public class ChapterIndexDescComparator implements
	        java.util.Comparator<Object> {
		public int compare(Object object1, Object object2) {// 实现接口中的方法
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) object1; // 强制转换
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) object2;
			return p2.getChapterIndex() - p1.getChapterIndex();
		}
	}

	private class BarrageClickListener implements View.OnClickListener {
		public void onClick(View v) {
			HashMap<String, String> eventValues = new HashMap<String, String>();
			eventValues.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");

			EventTracker.onEvent(
			        ImagePagerActivity.this,
			        eventValues,
			        "event_cartoon_details_barrage_pv",
			        "event_cartoon_details_barrage_uv",
			        222);
			// Toggles on barrageShown2; the click event is recorded before either branch runs.
			if (barrageShown2) {
				hideBarrageInput();

			} else {
				showBarrageInput();

			}
		}
	}

	enum FlyState {
		Fly_Idle, Fly_Open, Fly_Close;
	}

	private void initViewPager() {
		normalReadLayout = findViewById(R.id.normal_readmode_layout);
		imagePager = (TouchViewPager) findViewById(R.id.pager);
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				currentIndex = position;
				if ((imageList != null) && (imageList.size() != 0)) {
					currentImage = ((BookImageInfo) imageList
							.get(currentIndex));
					currentImage.getIndex();
					updatePageIndex(currentImage.getPage(),
							currentImage.getTotal());

					chapterId = currentImage.getCarid();
					if (chapterAdapter != null) {
						chapterAdapter.setCurrentCid(chapterId);
					}
					updateChapterInfo();

					hideInputAndClear(false, false);
					hideBarrageInput();
					onPageLoaded();
					if (isLoading) {
						hideControls();

					}
					updatePageEndHint();
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
				// ViewPager scroll states: 0 idle, 1 dragging, 2 settling. When idle, the current
				// image's entry is loaded into autoPlayController.
				if (arg0 == 0) {
					if ((currentImage != null) && (autoPlayController != null)) {
						cacheManager.load(bookId, chapterId,
								currentImage.getId(), autoPlayController, null);
					}
				} else if (arg0 == 1) {
					if (endHintText.getVisibility() == View.VISIBLE) {
						endHintText.startAnimation(commentOutAnim);
					}
					// Dragging resets the end-of-chapter hint so updatePageEndHint can decide
					// again once the pager settles.
					isHintShown = false;
				} else if (arg0 == 2) {
					updatePageEndHint();
				}

			}
		};
		imagePager.addOnPageChangeListener(pageChangeListener);
		imagePager
				.setOnScorllImageListener(new TouchViewPager.OnScrollImageListener() {

					@Override
					public void onScrollImage(TouchDragDetector detector) {
						// Single-finger drags past either end turn into page moves. Direction 2 on
						// the last item calls scrollPage(1). Direction 3 on item 0 calls
						// scrollPage(-1). Any other drag returns with no action.
						if ((detector.isDragging())
								&& (!detector.hasMultiplePointers())) {
							if (detector.getDirection() == 2) {
								if (imagePager.getCurrentItem() == -1
										+ imagePager.getAdapter().getCount()) {
									scrollPage(1);
								}
							} else {
								if ((detector.getDirection() != 3)
										|| (imagePager.getCurrentItem() != 0)) {
									return;
								}
								scrollPage(-1);
							}

						}
					}
				});
		// Keeps two pages on each side of the current one alive.
		imagePager.setOffscreenPageLimit(2);
		pagerAdapter = new ImagePagerAdapter(this, imageList, chapterPage,
				sourceTag, displayMode,
				new ImagePagerAdapter.PagerActionListener() {

					@Override
                    public boolean onLongClick2(View view) {
						// Returning false leaves the long press unconsumed.
						if (isLoading) {
							hideControls();
						}
						return false;
					}

					@Override
                    public void onTap(View view, float x, float y) {
						if (isLoading) {
							hideControls();
						} else if (isEditing) {
							hideInputAndClear(true, false);
						} else {
							Log.d("ViewTapPos:", "x:" + x + ",y:" + y);
							// displayMetrics starts as an empty DisplayMetrics, so these zones
							// only make sense once it holds the screen size.
							int scrnHeight = displayMetrics.heightPixels;
							int scrnWidth = displayMetrics.widthPixels;
							int orientation = ImagePagerActivity.this
									.getRequestedOrientation();
							// tap zones: previous page, controls, next page
							if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
								if ((x > 0) && (x < scrnWidth * 0.25)) {
									scrollPage(-1);
								} else if ((x > scrnWidth * 0.25)
										&& (x < scrnWidth * 0.75)) {
									showControls();
								} else {
									scrollPage(1);
								}
							} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
								// Landscape splits x into thirds of heightPixels. At 1920 that
								// gives 639 and 1278. x at or below 0, or exactly on a boundary,
								// does nothing.
								if ((x > 0) && (x < scrnHeight * 0.333)) {
									scrollPage(-1);
								} else if ((x > scrnHeight * 0.333)
										&& (x < scrnHeight * 0.666)) {
									showControls();
								} else if (x > scrnHeight * 0.666) {
									scrollPage(1);
								}
							}

						}
					}

					@Override
                    public void onLoadComplete(String imageUri,
							View view, Bitmap arg2) {

					}

					@Override
                    public void onPageChanged() {
						// The pager reports a page change before its image arrives, so the loading
						// state is shown here. onLoadFailed clears it again.
						showLoading();
					}

					@Override
                    public void onLoadFailed() {
						hideLoading();
					}
				});
		imagePager.setAdapter(pagerAdapter);
	}

	private void initListView() {
		bottomBarView = findViewById(R.id.stock_readmode_layout);
		chapterListView = (AutoListView) findViewById(R.id.listviewer);
		chapterListView.setOnScrollPagerListener(new AutoListView.OnScrollPagerListener() {

			public void onScroll(AbsListView view) {
				int action = (int) (displayMetrics.heightPixels * 0.5);
				int start = view.getChildCount();
				int i = 0;
				// find the child crossing the vertical middle of the screen
				while (true) {
					if (i > start) {
						i = -1;
						break;
					}
					View itemView = view.getChildAt(i);
					if (itemView != null) {
						int top = itemView.getTop();
						int bottom = itemView.getBottom();
						if ((top <= action) && (bottom >= action)) {
							break;
						}
					}
					i++;
				}
				// goToPage is 1-based, so list position 0 is never passed on, and position 1
				// selects imageList index 0.
				if (i != -1) {
					View itemView = view.getChildAt(i);

					int pos = -1;
					if (itemView != null) {
						pos = view.getPositionForView(itemView);
					}
					if (pos != -1) {
						goToPage(pos);
					}
				}
			}
		});

		chapterListView.setOnViewTapListener(new AutoListView.OnViewTapListener() {

			public boolean onSingleTapConfirmed(MotionEvent e) {
				float x = e.getRawX();
				float y = e.getRawY();
				if (isLoading) {
					hideControls();
				} else if (isEditing) {
					hideInputAndClear(true, false);
				} else {
					Log.d("ViewTapPos:", "x:" + x + ",y:" + y);
					int height = displayMetrics.heightPixels;
					int width = displayMetrics.widthPixels;
					int orientation = ImagePagerActivity.this
							.getRequestedOrientation();
					// The portrait centre box (middle half of the width, middle third of the
					// height) shows the controls. Taps elsewhere scroll half a screen up or down
					// over 1000 ms, depending on which half of the screen was tapped.
					if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						if ((x > width * 0.25) && (x < width * 0.75)
								&& (y > height * 0.333)
								&& (y < height * 0.666)) {
							showControls();
						} else if (y < height * 0.5) {
							chapterListView.smoothScrollBy(
									-(int) (height * 0.5), 1000);
						} else if (y > height * 0.5) {
							chapterListView
									.smoothScrollBy((int) (height * 0.5), 1000);
						}
					} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						// Landscape compares raw y against thirds of widthPixels and scrolls by
						// half the width.
						if ((y > 0) && (y < width * 0.333)) {
							chapterListView.smoothScrollBy(-(int) (width * 0.5),
									1000);
						} else if ((y > width * 0.333) && (y < width * 0.666)) {
							showControls();
						} else if (y > width * 0.666) {
							chapterListView
									.smoothScrollBy((int) (width * 0.5), 1000);
						}
					}
				}
				return false;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if (isLoading) {
					hideControls();
				}
				return false;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onLongPress(MotionEvent e) {
			}
		});
		chapterListView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			public void onRefresh() {
				// Pull-to-refresh only acts in readMode 1 and asks for the previous chapter. If
				// loadChapter refuses, the refresh is ended here so the header does not stay
				// spinning.
				if (readMode == 1) {
					loadDirection = 0;
					loadOffset = -1;
					if (!loadChapter(-1, false, false, 0)) {
						chapterListView.onRefreshComplete();
					}
				}
			}
		});
		chapterListView.setOnLoadListener(new AutoListView.OnLoadListener() {
			public void onLoad() {
				if (readMode == 1) {
					loadDirection = 1;
					loadOffset = 0;
					// The reading record is saved before moving on to the next chapter. When
					// nothing is loaded, setResultSize(0) ends the footer with an empty result.
					saveReadingRecord();
					if (!loadChapter(1, false, false, 0)) {
						chapterListView.onLoadComplete();
						chapterListView.setResultSize(0);

					}
				}
			}
		});

		listAdapter = new ImagePageAdapter(this, imageList,
				chapterPage, sourceTag, displayMode,
				new ImagePageAdapter.ImageLoadListener() {
					public void onImageLoaded(String imageUri, View view,
							Bitmap loadedImage) {
					}

					public void onFinished() {
						hideLoading();

					}

					public void onLoadingStarted() {
						showLoading();
					}
				});
		chapterListView.setAdapter(listAdapter);
	}

   /**
    * pageNo is 1-based: page 3 selects imageList index 2. Zero, negatives and numbers past the
    * list end are ignored. Selecting the current page again skips the update but still hides the
    * controls while loading.
    */
   public void goToPage(int pageNo) {
		if (pageNo > 0) {
			if (currentIndex != pageNo - 1) {
				if (pageNo - 1 >= imageList.size()) {
					return;
				}
				currentIndex = (pageNo - 1);
				currentImage = ((BookImageInfo) imageList.get(currentIndex));
				currentImage.getIndex();
				chapterId = currentImage.getCarid();
				if (chapterAdapter != null) {
					chapterAdapter.setCurrentCid(chapterId);
				}
				pageOffset = currentImage.getTotal();
				updatePageIndex(currentImage.getPage(),
						currentImage.getTotal());
				updateChapterInfo();
				if ((currentImage != null) && (autoPlayController != null)) {
					cacheManager.load(bookId, chapterId,
							currentImage.getId(), autoPlayController, null);
				}
				hideInputAndClear(true, false);
				hideBarrageInput();
				onPageLoaded();
			}
			if (isLoading) {
				hideControls();

			}
		}
	}

	/**
	 * chapterList is created here because loadChapterList clears it unconditionally. The local
	 * download data is used when isBarrageOn is set or there is no network; otherwise the chapter
	 * list comes from loadChapterList2.
	 */
	public void loadChapters() {
		if (chapterList == null) {
			chapterList = new ArrayList<CartoonBookChapterInfo>();
		}
		if (isBarrageOn) {
			loadChapterList();
        }else {
            if(appContext.isNetworkConnected()){
            loadChapterList2();
            }else{
	        	loadChapterList();
            }
		}
	}

	private void updateChapterInfo() {
		if ((chapterList == null) || (chapterList.size() == 0)) {
			return;
		}
		int idx = findChapterIndex(chapterId);
		if (idx > -1) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) chapterList
					.get(idx);
			info.getLock_type();
			if (info != null) {
				chapterNameView2.setText(info.getName());
				progressText.setText(info.getChaper_nameOmit());
				showCommentCount(info.getComment_nums());
			}
			// A comment count request is sent only when this chapter's cid differs from
			// currentChapterId.
			if (currentChapterId != info.getCid()) {
				loadCommentCount(info);
			}
		}
	}

	private void loadCommentCount(final CartoonBookChapterInfo info) {
		int user_id = AppUtils.getInstance(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, null,
				new HttpRequest2.SuccessCallback() {

					@Override
	                public void onSuccess(Object rsp) {
						String jsonStr = (String) rsp;
						JSONObject rspJson;
						try {
							rspJson = new JSONObject(jsonStr);
							if (rspJson.has("data")) {
								JSONObject dataJson = rspJson.getJSONObject("data");
								if (dataJson.has("comment_num")) {
									int count = 0;
									// A comment_num that is not an integer is treated as 0, which
									// hides the badge and shows the no-comment hint.
									try {
										count = Integer.parseInt(dataJson
												.getString("comment_num"));
									} catch (Exception localException) {
									}
									// The count is cached on the chapter, so updateChapterInfo can
									// show it later without a new request.
									if (info != null) {
										info.setComment_nums(count);
									}
									showCommentCount(count);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
            public void onError(HttpResponse rsp) {
				commentBadge.setVisibility(View.GONE);
			}

		});
		// The request uses the chapterId field at call time, not info's cid.
		request.setUrl(ApiUrls.COMMENT_COUNT);
		request.addParam("userid", Integer.valueOf(user_id));
		request.addParam("bookid", Integer.valueOf(bookId));
		request.addParam("chapterid", Integer.valueOf(chapterId));
		request.execute();
	}

	/**
	 * A negative count hides the badge. Zero hides it and shows the no-comment hint. Above 99 the
	 * text is capped, e.g. 150 becomes "99+". Only the first showing dialog, checked in the order
	 * below, receives the text.
	 */
	private void showCommentCount(int count) {
		if (count >= 0) {
			commentBadge.setVisibility(View.VISIBLE);
			String text = count > 99 ? "99+" : String.valueOf(count);
			if (count == 0) {
				if (commentBadge.getVisibility() == View.VISIBLE) {
					commentBadge.setVisibility(View.GONE);
				}
				endHintText.setText("本章暂无评论，快去组成评论吧");
			} else {
				if (commentBadge.getVisibility() == View.GONE) {
					commentBadge.setVisibility(View.VISIBLE);
				}
				endHintText.setText(Html
				        .fromHtml("本章完，去看看 <font color='#FFC107'>" + text
				                + "</font> 条评论吧"));
			}
			commentBadge.setText(text);
			if (menuDialog != null && menuDialog.isShowing()) {
				menuDialog.setCommentCount(text);
			} else if (fontDialog != null && fontDialog.isShowing()) {
				fontDialog.setCommentCount(text);
			} else if (goodsPayDialog != null && goodsPayDialog.isShowing()) {
				goodsPayDialog.setCommentCount(text);
			} else if (coinPayDialog != null && coinPayDialog.isShowing()) {
				coinPayDialog.setCommentCount(text);
			}
		} else {
			commentBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches on getChapterIndex(), not on the cid, despite the parameter name. Returns the list
	 * position of the first match, or -1 when nothing matches or chapterList is null.
	 */
	private int indexOfChapter(int chapterId) {
		int idx = -1;
		if (chapterList != null) {
			for (int i = 0; i < chapterList.size(); i++) {
				CartoonBookChapterInfo info = (CartoonBookChapterInfo) chapterList
						.get(i);
				int chapterIdx = info.getChapterIndex();
				if (chapterIdx == chapterId) {
					return i;
				}
			}
		}
		return idx;
	}

	/**
	 * The reply's get_coin is parsed but not kept. A missing key makes getString throw
	 * JSONException, and a non-numeric value makes parseInt throw NumberFormatException out of the
	 * callback.
	 */
	private void claimReadCoin(Context context) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userid", appContext.getUserId());
		params.put("bookid", bookId);
		params.put("ui", 0);
		params.put("ui_id", 0);

		RequestBuilder requestBuilder = new RequestBuilder(context);
		requestBuilder.setPost(false);
		requestBuilder.setUrl(ApiUrls.GET_COIN);
		requestBuilder.setParams(params);

		RequestCallback callback = new RequestCallback() {
			@Override
			protected HttpResponse parseResponse(String data,
			        HttpResponse httpResponse) throws Exception {
				String dataStr = new JSONObject(data).getString("data");
				if (dataStr != null) {
					String coinStr = new JSONObject(dataStr).getString("get_coin");
					if (coinStr != null) {
						Integer.parseInt(coinStr);
					}
				}
				return null;
			}

			@Override
			public void onStart(RequestError call) {
			}

			@Override
			public void onSuccess(Object result, RequestError call) {
			}

			@Override
			public void onFailure(HttpResponse httpResponse, RequestError call) {
			}

			@Override
			public void onError(HttpResponse httpResponse, RequestError call) {
			}

			@Override
			public void onFinish(boolean flag, RequestError call) {
			}
		};
		requestQueue.add(requestBuilder, callback);
		requestQueue.start();
	}

	/**
	 * Rebuilds chapterList from the download queue: primary group first, then secondary group,
	 * skipping excluded tasks. chapterList must already exist.
	 */
	protected void loadChapterList() {
		chapterList.clear();
		if (cartoonBookDetailInfo != null) {
			cartoonBookDetailInfo.getChapterList().clear();
		}
		CartoonDownloadData downloadData = DownCartoonWaitQueue
				.getInstance().getBookData(bookId, this);

		int count = downloadData.getPrimaryGroup().size();
		DownloadTask task = null;
		for (int i = 0; i < count; i++) {
			task = downloadData.getPrimaryGroup().get(i);
			if (!task.isExcluded()) {
				CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
				chapterInfo.setCid(task.getCid());
				chapterInfo.setName(task.getName());
				chapterInfo.setTotal(task.getTotal());
				chapterInfo.setChapterIndex(task.getChapterIndex());
				chapterList.add(chapterInfo);

			}

		}
		count = downloadData.getSecondaryGroup().size();
		for (int i = 0; i < count; i++) {
			task = downloadData.getSecondaryGroup().get(i);
			if (!task.isExcluded()) {
				CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
				chapterInfo.setCid(task.getCid());
				chapterInfo.setName(task.getName());
				chapterInfo.setTotal(task.getTotal());
				chapterInfo.setChapterIndex(task.getChapterIndex());
				chapterList.add(chapterInfo);

			}

		}
		if (cartoonBookDetailInfo != null) {
			cartoonBookDetailInfo.setChapterList(chapterList);
		}
		if (chapterAdapter != null) {
			// The adapter gets a descending-sorted copy, so chapterList keeps its group order.
			List<CartoonBookChapterInfo> list = new ArrayList<CartoonBookChapterInfo>();
			list.addAll(chapterList);
			Collections.sort(list, new ChapterIndexDescComparator());
			chapterAdapter.setChapters(list);
			chapterAdapter.notifyDataSetChanged();
		}
		refreshUi();
	}
}
