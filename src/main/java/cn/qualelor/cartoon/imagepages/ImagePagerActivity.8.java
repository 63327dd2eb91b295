package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.dialog.ReaderDialog;
import cn.qualelor.cartoon.player.PlaybackController;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.AutoListView;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;

import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements TextWatcher,
		ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {
	public static final String TAG = "ImagePagerActivity";
	public static final String IMAGES_KEY = "images";
	EditText barrageInput;
	EditText danmaEditLandscape;
	LinearLayout danmakuInputLayout;
	BookImageInfo currentImage;
	int totalPages;
	protected String bookName;
	ChapterLoader chapterLoader;
	ImagePagerAdapter pagerAdapter;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	private View normalReadLayout;
	private View bottomBarView;
	private AutoListView chapterListView;
	private ImageListAdapter listAdapter;
	private TouchViewPager imagePager;
	ReaderDialog readerDialog;
	protected Activity activity;
	protected int lastChapterIndex;
	protected int chapterIndex2;
	private int lightLevel;
	private LinearLayout barrageLayout;
	private LinearLayout bottomLayout;
	private RelativeLayout panelLayout2;
	private Animation barrageShowAnim;
	private Animation noteShowAnim;
	private Animation barrageHideAnim;
	private Animation noteHideAnim;
	private Animation panelHideAnim;
	private Animation commentInAnim;
	private Animation commentOutAnim;
	private AppContext appContext;
	private TextView autoPlayTextView;
	private TextView horizontalModeText;
	private int chapterLoadState;
	private TextView endHintText;
	private View headerView;
	private ListView barrageList;
	private TextView chapterInfoText;
	private RelativeLayout chapterSortLayout;
	private ImageView chapterSortImage;
	private TextView chapterSortText;
	private ChapterAdapter chapterAdapter;
	private CheckBox collectCheck;
	private ImageView backgroundImage;
	ViewPager.OnPageChangeListener pageChangeListener;
	PlaybackController autoPlayController;
	View contentView2;
	TextView chapterTitleText;
	RelativeLayout progressLayout;
	TextView progressText;
	TextView dayNightView;
	RadioButton danmuSwitch;
	RadioButton danmuSwitchLandscape;
	TextView danmaCountText;
	TextView danmaCountTextBottom;
	RadioGroup danmuSwitchGroup;
	RadioButton firstOptionButton;
	RadioButton secondOptionButton;
	boolean barrageShown2;
	int x;
	int y;
	private int scrollOffsetDp = 115;
	// 0 翻页模式  1 列表模式
	private int readMode = 0;
	int currentChapterId = -1;
	int autoSpeed = 15;
	// 1 竖屏  2 横屏
	int chapterPage = 1;
	int inputMode = 0;
	boolean isLoading = false;
	boolean isEditing = false;
	private int currentIndex = 0;
	int bookId = -1;
	int chapterId = -1;
	int chapterSortIndex = -1;
	ArrayList<CartoonBookChapterInfo> chapterList = null;
	LoadingAnimDialog loadingDialog = null;
	FlyState flyState = FlyState.Fly_Idle;
	protected String logTag = "ImagePagerActivity";
	protected View[] optionViews = new View[6];
	protected View[] optionIconViews = new View[6];
	protected int[] pageIds = new int[6];
	protected String readModeKey = "readmode_key";
	private int pendingIndex = -1;
	private boolean chapterSortDescending = true;
	private Handler autoPlayHandler = null;
	private Timer autoPlayTimer = null;
	private TimerTask autoPlayTask = null;
	private boolean autoPlayPaused = false;
	private int autoPlayDelay = 5000;
	private int autoPlayPeriod = 5000;
	private int currentImageIndex = 0;
	private boolean isHintShown = false;

	/**
	 * Offset between pendingIndex and the brightness value given to the window.
	 */
	private static final int BRIGHTNESS_MIN = 10;

	/**
	 * 描述：目录排序-正序
	 */
	public class ChapterIndexAscComparator implements Comparator<Object> {

		@Override
		public int compare(Object object1, Object object2) {

			// Orders by chapter index, smallest first.
			CartoonBookChapterInfo temp1 = (CartoonBookChapterInfo) object1;
			CartoonBookChapterInfo temp2 = (CartoonBookChapterInfo) object2;
			return (temp1.getChapterIndex() - temp2.getChapterIndex());
		}

	}

	/**
	 * 描述：目录排序-倒序
	 */
	public class ChapterIndexDescComparator implements Comparator<Object> {

		@Override
		public int compare(Object object1, Object object2) {
			// Orders by chapter index, largest first.
			CartoonBookChapterInfo t1 = (CartoonBookChapterInfo) object1;
			CartoonBookChapterInfo t2 = (CartoonBookChapterInfo) object2;
			return (t2.getChapterIndex() - t1.getChapterIndex());
		}
	}

	/**
	 * 弹幕按钮点击事件
	 */
	private class BarrageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			HashMap<String, String> arguments = new HashMap<String, String>();
			arguments.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackEvent(ImagePagerActivity.this, arguments,
					"event_cartoon_details_barrage_pv",
					"event_cartoon_details_barrage_uv", 222);
			if (barrageShown2) {
				hideBarrageInput();
			} else {
				showBarrageInput();
			}
		}

	}

	enum FlyState {
		Fly_Idle, Fly_Open, Fly_Close
	}

	protected int getCurrentPageId() {
		// A negative index falls back to slot 0. The index must stay below 6, the size of pageIds.
		int _chapterIndex = this.chapterIndex2 < 0 ? 0 : this.chapterIndex2;
		return this.pageIds[_chapterIndex];
	}

	/**
	 * Hides the controller and unchecks both switches. It then pauses a prepared, running
	 * controller through startPlayback.
	 */
	protected void pauseAutoPlay() {
		if (this.autoPlayController != null) {
			this.autoPlayController.hide();
			this.danmuSwitch.setChecked(false);
			this.danmuSwitchLandscape.setChecked(false);
			if (this.autoPlayController.isPrepared()
					&& !this.autoPlayController.isPaused()) {
				this.startPlayback();
			}
		}
	}

	/**
	 * Shows the controller, checks both switches and resumes it if it is paused.
	 */
	protected void resumeAutoPlay() {
		if (this.autoPlayController != null) {
			this.autoPlayController.show();
			this.danmuSwitch.setChecked(true);
			this.danmuSwitchLandscape.setChecked(true);
			if (this.autoPlayController.isPrepared()
					&& this.autoPlayController.isPaused()) {
				this.stopPlayback();
			}
		}
	}

	/**
	 * Pauses the controller, and only when it is prepared and running.
	 */
	protected void startPlayback() {
		if (this.autoPlayController != null) {
			if (this.autoPlayController.isPrepared()
					&& !this.autoPlayController.isPaused()) {
				this.autoPlayController.pause();
			}
		}
	}

	/**
	 * Resumes a prepared controller, whatever its paused state.
	 */
	protected void stopPlayback() {
		if (this.autoPlayController != null) {
			if (this.autoPlayController.isPrepared()) {
				this.autoPlayController.resume();
			}
		}
	}

	/**
	 * Keeps both danmaku switches in step with the controller's visibility.
	 */
	protected void refreshPlayCheckState() {
		if (this.autoPlayController != null) {
			if (this.autoPlayController.isShown()) {
				this.danmuSwitch.setChecked(true);
				this.danmuSwitchLandscape.setChecked(true);
			} else {
				this.danmuSwitch.setChecked(false);
				this.danmuSwitchLandscape.setChecked(false);
			}
		}
	}

	/**
	 * 显示弹幕输入框
	 */
	protected boolean showBarrageInput() {
		// Returns false when already shown, so callers can tell a real change.
		if (this.barrageShown2) {
			return false;
		} else {
			refreshPlayCheckState();
			barrageShown2 = true;
			return true;
		}
	}

	/**
	 * 隐藏弹幕输入框
	 */
	protected boolean hideBarrageInput() {
		if (this.barrageShown2) {
			barrageShown2 = false;
			return true;
		} else {
			return false;
		}
	}

	protected void hideLoadingView(boolean anim) {
		contentView2.setVisibility(View.GONE);
	}

	private void nextPage() {
		this.scrollPage(1);
	}

	/**
	 * 描述：启动定时器
	 */
	private void startAutoTimer() {
		if (this.autoPlayTimer == null) {
			this.autoPlayTimer = new Timer();
		}

		if (this.autoPlayTask == null) {
			this.autoPlayTask = new TimerTask() {

				@Override
				public void run() {
					// Runs on the Timer thread, so it posts a message instead of touching views.
					// Ticks are skipped while controls are shown.
					if (!autoPlayPaused) {
						sendPageMessage(0);
					}
				}
			};
		}

		// A TimerTask can be scheduled only once. Call stopAutoTimer before starting again, or
		// schedule throws IllegalStateException.
		if (this.autoPlayTimer != null && this.autoPlayTask != null) {
			// First tick after autoPlayDelay, then one every autoPlayPeriod (both 5000 ms).
			this.autoPlayTimer.schedule(this.autoPlayTask, autoPlayDelay,
					autoPlayPeriod);
		}
		showAutoPlayState();
	}

	/**
	 * 描述：停止定时器
	 */
	private void stopAutoTimer() {
		// Both objects are cancelled and nulled, so the next start builds fresh ones.
		if (this.autoPlayTimer != null) {
			this.autoPlayTimer.cancel();
			this.autoPlayTimer = null;
		}
		if (this.autoPlayTask != null) {
			this.autoPlayTask.cancel();
			this.autoPlayTask = null;
		}
		hideAutoPlayState();
	}

	/**
	 * 描述：发送消息到handler中
	 */
	public void sendPageMessage(int tp) {

		// Does nothing without a handler. tp becomes the message's what value.
		if (this.autoPlayHandler != null) {
			Message msg = Message.obtain(this.autoPlayHandler, tp);
			this.autoPlayHandler.sendMessage(msg);
		}
	}

	public void sortChapterList() {

		// Sorts a copy so chapterList keeps its original order.
		List<CartoonBookChapterInfo> newList = new ArrayList<CartoonBookChapterInfo>();
		newList.addAll(this.chapterList);
		int curPos = getChapterPosition(this.chapterId);
		if (this.chapterSortDescending) {
			Collections.sort(newList, new ChapterIndexDescComparator());
			this.chapterSortImage
					.setImageResource(R.drawable.icon_read_unorder);
			this.chapterSortText.setText("倒序");
			// Mirrors the position for the descending list, e.g. 10 chapters and curPos 3 give 13
			// - 5 = 8.
			curPos = newList.size() - curPos + 1;
		} else {
			Collections.sort(newList, new ChapterIndexAscComparator());
			this.chapterSortImage.setImageResource(R.drawable.icon_read_order);
			this.chapterSortText.setText("正序");
		}

		this.chapterAdapter.setChapters(newList);
		this.chapterAdapter.notifyDataSetChanged();
		// Scrolls the current chapter to 115 dp below the list top, converted to pixels.
		this.barrageList.setSelectionFromTop(curPos, (int) DensityUtils.dpToPx(this,
				this.scrollOffsetDp));
	}

	private void toggleChapterPopup() {
		if (!getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showMenu();
		} else {
			hideChapterPopup();
		}
	}

	private void hideChapterPopup() {
		getSlidingMenu().showContent();
	}

	/**
	 * 描述：弹出选择列表的Popup
	 */
	public void showChapterPopup() {
		// Views and listeners are built on the first call only. Later calls just refresh the
		// chapter count.
		if (this.chapterAdapter == null) {
			this.headerView = this.findViewById(R.id.pop_layout);
			// mutate() keeps the 216/255 alpha on this view's drawable alone.
			this.headerView.getBackground().mutate().setAlpha(216);
			this.barrageList = (ListView) this.headerView
					.findViewById(R.id.chapterListItem);
			this.chapterInfoText = (TextView) this.headerView
					.findViewById(R.id.chapterInfoTxt);
			String chaptertInfo = "当前共有" + chapterList.size() + "章";
			this.chapterInfoText.setText(chaptertInfo);
			this.chapterSortImage = (ImageView) this.headerView
					.findViewById(R.id.chapterSortImg);
			this.chapterSortText = (TextView) this.headerView
					.findViewById(R.id.chapterSortTxt);
			this.chapterSortImage.setImageResource(R.drawable.icon_read_unorder);
			this.chapterSortText.setText("倒序");
			this.chapterSortDescending = true;
			List<CartoonBookChapterInfo> newList = new ArrayList<CartoonBookChapterInfo>();
			newList.addAll(this.chapterList);
			// The adapter gets its own copy, so sorting never reorders chapterList.
			this.chapterAdapter = new ChapterAdapter(appContext, newList,
					this.bookId, this.chapterId);
			this.barrageList.setAdapter(this.chapterAdapter);
			this.chapterAdapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					switch (flyState) {
					default:
						flyState = FlyState.Fly_Idle;
					}
				}
			});

			this.chapterSortLayout = (RelativeLayout) this.headerView
					.findViewById(R.id.chapterSortLayout);
			this.chapterSortLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chapterSortDescending = !chapterSortDescending;
					sortChapterList();
				}
			});

			this.headerView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int left = headerView.findViewById(R.id.pop_layout)
							.getLeft();
					int x = (int) event.getX();

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// 点击列表左侧空白处时收起目录
						if (x < left) {
							hideChapterPopup();
						}
						break;
					}
					// Returns false so the touch still reaches child views.
					return false;
				}
			});
			this.barrageList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The loading view is shown before the chapter lookup, including when
							// the same chapter is picked.
							showLoading();
							CartoonBookChapterInfo selectedItem = (CartoonBookChapterInfo) barrageList
									.getAdapter().getItem(position);
							if (null == selectedItem) {
								hideChapterPopup();
								Log.d("Item", "Error  get Error");
							} else {
								int itemChapterId = selectedItem.getCid();
								if (itemChapterId == chapterId) {
									hideChapterPopup();

								} else {
									int pos = findChapterIndex(itemChapterId);
									int status = CartoonHelper
											.getDownloadStatusText(bookId,
													itemChapterId,
													ImagePagerActivity.this);
									chapterLoadState = 1;
									// Not downloaded or still downloading loads from the network,
									// and only when connected. Downloaded chapters load locally.
									if (status == 0
											|| status == R.string.DOWN_LOADING) {
										if (appContext.isNetworkConnected()) {
											chapterLoader.startLoad(bookId,
													itemChapterId, pos + 1, 1,
													true, true);
										}
										loadingDialog.setIsfromdown(false);
									} else if (status == R.string.Have_down_loaded) {
										chapterLoader.loadChapterImages(bookId,
												itemChapterId, pos + 1, 1,
												true, true);
										loadingDialog.setIsfromdown(true);
									}
									// Page indices reset even when the status matches neither
									// branch and nothing is loaded.
									currentIndex = 0;
									currentImageIndex = 0;
									flyState = FlyState.Fly_Close;
									hideControls();
									resetChapterView();
									chapterAdapter.notifyDataSetChanged();
									// chapterId changes after the adapter refresh above.
									chapterId = itemChapterId;

								}
							}
						}
					});
		} else {
			String chaptertInfo = "当前共有" + chapterList.size() + "章";
			this.chapterInfoText.setText(chaptertInfo);
		}

	}

	public void updatePageIndex(int page, int total) {
		this.currentImageIndex = page;
		// Shown as "page/total", e.g. "3/20".
		this.dayNightView.setText(page + "/" + total);
		updatePageEndHint();
	}

	private void updatePageEndHint() {
		if (null != this.currentImage) {
			// Page mode fades the end hint in on the last page. List mode hides it without
			// animation.
			if (this.readMode == 0) {
				this.endHintText.clearAnimation();
				if (this.currentImage.getPage() == this.currentImage.getTotal()) {
					this.endHintText.startAnimation(this.commentInAnim);
					isHintShown = true;
				} else {
					if (this.endHintText.getVisibility() == View.VISIBLE) {
						this.endHintText.startAnimation(this.commentOutAnim);
					}
					isHintShown = false;
				}
			} else {
				if (this.endHintText.getVisibility() == View.VISIBLE) {
					this.endHintText.setVisibility(View.GONE);
				}
				isHintShown = false;
			}
		}
	}

	private void saveReadModeType(int mode) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// Stored under "readmode_type", apart from readModeKey.
		editor.putInt("readmode_type", mode);
		editor.commit();
	}

	public void applyReadMode(int mode, boolean isSaveType) {
		if (isSaveType) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt(this.readModeKey, mode);
			editor.commit();
		}
		// Layout follows the current readMode field, not the mode argument. The argument is only
		// persisted.
		if (this.readMode == 0) {
			autoPlayTextView.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			horizontalModeText.setTextColor(getResources().getColor(
					R.color.ks_yellow));
			normalReadLayout.setVisibility(View.VISIBLE);
			bottomBarView.setVisibility(View.GONE);
			this.pagerAdapter.notifyDataSetChanged();
			imagePager.setCurrentItem(this.currentIndex);
		} else if (this.readMode == 1) {
			autoPlayTextView.setTextColor(getResources().getColor(
					R.color.ks_yellow));
			horizontalModeText.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			bottomBarView.setVisibility(View.VISIBLE);
			normalReadLayout.setVisibility(View.GONE);
			// List mode selects the row one past currentIndex.
			chapterListView.setSelection(this.currentIndex + 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横竖屏切换
			if (this.chapterPage == 2) {

			} else {
				ViewGroup group = (ViewGroup) findViewById(R.id.ac_image_page_id);
				if (this.readMode == 0) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.landscape);
					backgroundImage.setImageBitmap(bitmap);
				} else if (this.readMode == 1) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.landscape02);
					backgroundImage.setImageBitmap(bitmap);
				}
				// Only the first two orientation switches re-add the background view. inputMode
				// stops at 2 and is shared with appContext.
				if (inputMode >= 2) {

				} else {
					// addView appends the background as the last child, so it is drawn above its
					// siblings.
					group.removeView(backgroundImage);
					group.addView(backgroundImage,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					inputMode++;
					this.appContext.setOrientationCount(inputMode);
				}
				this.a(false);
				updateMenuOffset(false);

			}

			this.chapterPage = 2;
		} else {
			if (this.chapterPage == 1) {

			} else {
				ViewGroup group = (ViewGroup) findViewById(R.id.ac_image_page_id);
				if (this.readMode == 0) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.portrait);
					backgroundImage.setImageBitmap(bitmap);
				} else if (this.readMode == 1) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.portrait02);
					backgroundImage.setImageBitmap(bitmap);
				}
				if (inputMode >= 2) {

				} else {
					group.removeView(backgroundImage);
					group.addView(backgroundImage,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					inputMode++;
					this.appContext.setOrientationCount(inputMode);
				}

				this.a(true);
				updateMenuOffset(true);
			}

			this.chapterPage = 1;
		}

		// Adapters pick up the new orientation before super handles the change.
		this.pagerAdapter.setDisplayMode(this.chapterPage);
		this.listAdapter.setDisplayMode(this.chapterPage);
		super.onConfigurationChanged(newConfig);
	}

	private void setBottomBarVisible(boolean isShow) {
		// Stops running animations before changing visibility. Passing false does nothing else.
		this.barrageLayout.clearAnimation();
		this.bottomLayout.clearAnimation();
		if (isShow) {
			this.barrageLayout.setVisibility(View.VISIBLE);
			// chapterPage 1 (portrait) uses bottomLayout, landscape uses panelLayout2.
			if (this.chapterPage == 1) {
				this.bottomLayout.setVisibility(View.VISIBLE);
			} else {
				this.panelLayout2.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showControls() {
		this.progressLayout.setVisibility(View.INVISIBLE);
		// isLoading marks the controls as shown. The back and menu keys check it.
		isLoading = true;
		// Pauses auto-page ticks while controls are shown.
		autoPlayPaused = true;
		setBottomBarVisible(true);
		this.barrageLayout.startAnimation(this.barrageShowAnim);
		if (this.chapterPage == 1) {
			this.bottomLayout.startAnimation(this.noteShowAnim);
		} else {
			this.panelLayout2.startAnimation(this.noteShowAnim);
		}
		hideBarrageInput();
		hideLoadingView(true);
		showEditPanel(false);
		showChapterPopup();
		startPlayback();
		if (this.endHintText.getVisibility() == View.VISIBLE) {
			this.endHintText.startAnimation(this.commentOutAnim);
			isHintShown = false;
		}
	}

	private void hideControls() {
		hideControlsAnimated(true);
	}

	private void hideControlsAnimated(boolean doTapPlay) {
		// The progressLayout check turns a second hide into a no-op.
		if (this.progressLayout.getVisibility() != View.VISIBLE) {
			this.progressLayout.setVisibility(View.VISIBLE);
			isLoading = false;
			autoPlayPaused = false;
			setBottomBarVisible(false);
			this.barrageLayout.startAnimation(this.barrageHideAnim);
			if (this.chapterPage == 1) {
				if (this.bottomLayout.getVisibility() == View.VISIBLE) {
					this.bottomLayout.startAnimation(noteHideAnim);
				}
			} else {
				if (this.panelLayout2.getVisibility() == View.VISIBLE) {
					this.panelLayout2.startAnimation(this.noteHideAnim);
				}
			}
			if (this.danmakuInputLayout.getVisibility() == View.VISIBLE) {
				this.danmakuInputLayout.startAnimation(this.panelHideAnim);
			}
			hideLoadingView(false);
			hideChapterPopup();
			// Playback resumes only when the caller asks for it.
			if (doTapPlay) {
				stopPlayback();
			}
			this.updatePageEndHint();
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Both inputs are cleared, since either orientation's field may hold focus.
		this.barrageInput.clearFocus();
		imm.hideSoftInputFromWindow(this.barrageInput.getWindowToken(), 0);
		this.danmaEditLandscape.clearFocus();
		imm.hideSoftInputFromWindow(this.danmaEditLandscape.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println(keyCode);

		// Back key (KEYCODE_BACK). Each press first closes open controls, then editing, and only
		// then leaves.
		if (keyCode == 4) {
			if (this.isLoading) {
				this.hideControls();
				// Returning without calling super keeps the activity open.
				return false;
			}
			if (this.isEditing) {
				this.hideInputAndClear(true, false);
				return false;
			}
			if (this.loadingDialog != null) {
				if (this.loadingDialog.isShowing()) {
					this.loadingDialog.dismiss();
				}
			}
			// Progress is saved before super finishes the activity.
			this.saveProgress();
			if (!this.collectCheck.isChecked()) {
				checkReadRecord();
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys turn pages only when enabled and in page mode. Otherwise they keep their
			// system volume role.
			if (this.appContext.isSaveValuePage()) {
				this.getRequestedOrientation();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
						&& this.readMode == 0) {
					scrollPage(-1);
					Log.d("image", "onKeyDown:up");
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						&& this.readMode == 0) {
					scrollPage(1);
					Log.d("image", "onKeyDown:down");
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.isLoading) {
				this.hideControls();
				return true;
			}
			this.showControls();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initPendingPosition() {
		// Keeps pendingIndex as system brightness minus BRIGHTNESS_MIN, floored at 0. For example,
		// 130 gives 120.
		int sysValue = BrightnessHelper.peekInstance().getSystemBrightness()
				- BRIGHTNESS_MIN;

		// Runs only while pendingIndex is unset. lightLevel is not updated when the floor applies.
		if (this.pendingIndex < 0) {
			if (sysValue < 0) {
				pendingIndex = 0;
			} else {
				this.lightLevel = pendingIndex = sysValue;
			}
		}
	}

	protected void applyPendingPosition() {
		if (this.pendingIndex > -1) {
			// Adds the offset back, so a pendingIndex of 120 sets window brightness 130.
			BrightnessHelper.peekInstance().setWindowBrightness(this,
					pendingIndex + BRIGHTNESS_MIN);
		}
	}

	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent action) {
		if (action != null) {
			if (action.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// A hardware Enter sends both DOWN and UP. Submitting only on UP sends the danmaku
				// once.
				if (action.getAction() == KeyEvent.ACTION_UP) {
					this.submitDanmu();
				}
			}
		} else {
			// A null event comes from the IME action button, which has no key up/down pair.
			this.submitDanmu();
		}
		// Always consumes the action, so the IME keeps its default handling out.
		return true;
	}
}
