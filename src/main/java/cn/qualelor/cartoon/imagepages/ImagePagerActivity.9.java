package cn.qualelor.cartoon.imagepages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.ReadedChapterRecordBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.dialog.CollectRemindDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
		ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener,
		TextWatcher {
	public static final String IMAGES_KEY = "images";
	/**
	 * Used as ui_id in the score request, as an argument to the collect-count task and the score
	 * reward, and as the lowest user id that is not treated as logged in.
	 */
	private static final int DEFAULT_ZERO = 0;
	protected int chapterIndex2;
	protected String[] pageNames;
	View shadeView;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
	protected int displayMode = 2;
	protected String bookName;
	protected String bookDesc;
	boolean barrageShown;
	/**
	 * -1 marks "not set"; loadCollectState skips its lookup in that case.
	 */
	int bookId = -1;
	int chapterId = -1;
	private String imageName;
	private AppContext appContext;
	private ListView barrageList;
	RadioButton danmuSwitch;
	RadioButton danmuSwitchLandscape;
	private CartoonBookDetailInfo bookDetail;
	/**
	 * While true, loadHistory sends no request.
	 */
	private boolean historyLoaded = true;
	LoadingAnimDialog loadingDialog = null;
	private boolean canFinish = true;
	protected String logTag = "ImagePagerActivity";
	TextView bookNameView;
	BookImageInfo currentImage;
	ViewPager.OnPageChangeListener pageChangeListener;
	Button sendButton;
	RadioGroup radioGroup;

	int chapterPage = 1;

	protected void toggleCollection() {
		final int userId = appContext.getUserId();
		// chapterPage decides which checkbox holds the current collect state: autoPlayCheck on
		// page 1, collectCheckBoxBottom otherwise. Both checkboxes and both labels are then set
		// together.
		if (chapterPage == 1) {
			if (!autoPlayCheck.isChecked()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_点击收藏", "漫画阅读页_点击收藏");
				EventTracker.trackEvent(this, map,
						"event_cartoon_details_collection_pv",
						"event_cartoon_details_collection_uv",
						216);
				addToCollection(userId);
			} else {
				if (appContext.isUserLogged()) {
					// For a logged-in user the local entry is removed only after the server
					// removal succeeds. On failure the UI stays as it was.
					CollectManager.removeCollect(appContext, bookId, userId,
							new CollectManager.CollectRemoveTask.RemoveCallback() {
								@Override
								public void onRemoveSuccess(int requestCode,
										int responseCode) {
									CollectManager.deleteLocalCollect(
											appContext, bookId, userId, true);
									collectText.setText("收藏");
									collectTextBottom.setText("收藏");
									autoPlayCheck.setChecked(false);
									collectCheckBoxBottom.setChecked(false);
								}

								@Override
								public void onRemoveFailure(int requestCode,
										int responseCode) {

								}
							});
				} else {
					// Guests have no server entry, so only the local entry, stored under user id
					// 0, is removed.
					CollectManager.deleteLocalCollect(appContext, bookId, 0,
							true);
					collectText.setText("收藏");
					collectTextBottom.setText("收藏");
					autoPlayCheck.setChecked(false);
					collectCheckBoxBottom.setChecked(false);
				}
			}
		} else {
			if (!collectCheckBoxBottom.isChecked()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_点击收藏", "漫画阅读页_点击收藏");
				EventTracker.trackEvent(this, map,
						"event_cartoon_details_collection_pv",
						"event_cartoon_details_collection_uv",
						216);
				addToCollection(userId);
			} else {
				if (appContext.isUserLogged()) {
					CollectManager.removeCollect(appContext, bookId, userId,
							new CollectManager.CollectRemoveTask.RemoveCallback() {
								@Override
								public void onRemoveSuccess(int requestCode,
										int responseCode) {
									CollectManager.deleteLocalCollect(
											appContext, bookId, userId, true);
									collectText.setText("收藏");
									collectTextBottom.setText("收藏");
									autoPlayCheck.setChecked(false);
									collectCheckBoxBottom.setChecked(false);
								}

								@Override
								public void onRemoveFailure(int requestCode,
										int responseCode) {

								}
							});
				} else {
					CollectManager.deleteLocalCollect(appContext, bookId, 0,
							true);
					collectText.setText("收藏");
					collectTextBottom.setText("收藏");
					collectCheckBoxBottom.setChecked(false);
					autoPlayCheck.setChecked(false);
				}
			}
		}
	}

	private void addToCollection(final int userId) {
		final CollectBook collectBook = new CollectBook();
		collectBook.setBookId(bookId);
		collectBook.setBookName(bookName);
		collectBook.setBookDesc(bookDesc);
		collectBook.setSource(userId);

		// Logged in: the server add comes first, and the local copy is saved with the server's
		// response code. Guest: the local copy is saved with 0, and the UI changes only if that
		// save succeeds.
		if (appContext.isUserLogged()) {
			CollectManager.addCollect(this, collectBook, userId,
					new CollectManager.CollectAddTask.AddCallback() {
						@Override
						public void onAddSuccess(int requestCode,
								int responseCode) {
							CollectManager.saveLocalCollect(appContext,
									collectBook, responseCode, true);
							if (collectDialog != null
									&& collectDialog.isShowing()) {
								collectDialog.dismiss();
							}
							autoPlayCheck.setChecked(true);
							collectCheckBoxBottom.setChecked(true);
							collectText.setText("已收藏");
							collectTextBottom.setText("已收藏");
						}

						@Override
						public void onAddFailure(int requestCode,
								int responseCode) {

						}
					});
		} else {
			boolean success = CollectManager.saveLocalCollect(appContext,
					collectBook, 0, true);
			if (success) {
				try {
					if (collectDialog != null && collectDialog.isShowing()) {
						collectDialog.dismiss();
					}
				} catch (Exception ex) {

				}
				collectText.setText("已收藏");
				collectTextBottom.setText("已收藏");
				autoPlayCheck.setChecked(true);
				collectCheckBoxBottom.setChecked(true);
			}
		}
		// Runs right after the add is started, without waiting for it to succeed.
		CartoonHelper.checkPushNotify(appContext, confirmDialog);
	}

	protected void loadCollectState(int bookId) {
		// -1 means no book is set, so no lookup is made.
		if (bookId != -1) {
			AppContext appContext = AppUtils.getAppContext((Context) this);
			CollectManager.checkCollected(appContext, appContext.getUserId(),
					bookId, new RequestTask.ResultCallback2() {
						@Override
						public void onResult(Object obj,
								Map<String, Object> params,
								Map<String, File> files) {
							boolean b = (Boolean) obj;
							autoPlayCheck.setChecked(b);
							collectCheckBoxBottom.setChecked(b);
							if (b) {
								collectText.setText("已收藏");
								collectTextBottom.setText("已收藏");
								autoPlayCheck.setChecked(true);
								collectCheckBoxBottom.setChecked(true);
							} else {
								collectText.setText("收藏");
								collectTextBottom.setText("收藏");
								autoPlayCheck.setChecked(false);
								collectCheckBoxBottom.setChecked(false);
							}
						}

						@Override
						public void onResponse(RequestError requestError,
								Map<String, Object> params,
								Map<String, File> files) {

						}

						@Override
						public void onError(ApiException ex,
								Map<String, Object> params,
								Map<String, File> files) {

						}

						@Override
						public void onFinished() {

						}
					});
		}
	}

	public void fetchScore() {
		if (appContext.isUserLogged()) {
			final int userid = appContext.getUserId();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui_id", DEFAULT_ZERO);
			params.put("ui", logTag);
			params.put("bid", bookId);
			params.put("userid", userid);
			// The sign is computed before "sign" is added, so it covers only the four fields
			// above; any parameter put into the map after this line is sent unsigned.
			String sign = QuickAsy.getSign(params);
			params.put("sign", sign);

			RequestBuilder builder = new RequestBuilder(this);
			builder.setPost(true);
			builder.setUrl(ApiUrls.READ_SCORE);
			builder.setParams(params);
			RequestCallback callback = new RequestCallback() {

				@Override
				public void onStart(com.netlib.http.core.RequestError error) {
				}

				@Override
				public void onFailure(HttpResponse response,
						com.netlib.http.core.RequestError error) {
				}

				@Override
				public void onError(HttpResponse response,
						com.netlib.http.core.RequestError error) {
				}

				// Parses the raw body. Only data.get_score is used: it updates the score task's
				// time, shows the reward and saves the task. Returning null means no response
				// object reaches the other callbacks.
				@Override
				protected HttpResponse parseResponse(String s, HttpResponse response)
						throws Exception {
					Logger.debug("s-------", s);
					JSONObject object = new JSONObject(s);

					if (object.has("data")) {
						String data = object.getString("data");
						JSONObject object2 = new JSONObject(data);
						if (object2.has("get_score")) {
							String score = object2.getString("get_score");
							GetScoreInfo scoreInfo = new Gson().fromJson(
									score, GetScoreInfo.class);
							if (scoreInfo != null) {
								appContext.getScoreTask().setTime(
										scoreInfo.getTime());
								AppUtils.showScoreReward(scoreInfo,
										DEFAULT_ZERO, ImagePagerActivity.this);
								appContext.saveScoreTask();
							}
						}
					}

					return null;
				}

				@Override
				public void onFinish(boolean b, com.netlib.http.core.RequestError error) {

				}

				@Override
				public void onSuccess(Object o, com.netlib.http.core.RequestError error) {
				}
			};
			// The queue is created on first use and reused for later score requests from this
			// activity.
			if (requestQueue == null) {
				requestQueue = new RequestQueue(this);
			}
			requestQueue.add(builder, callback);
		}
	}

	private void fetchDanmaCount() {
		final int userId = appContext.getUserId();
		CollectCountTask collectCountTask = new CollectCountTask(appContext,
				bookId, userId, DEFAULT_ZERO);
		collectCountTask.start();
	}

	CollectRemindDialog collectDialog;
	int currentChapterId = -1;
	int inputMode = 0;

	class DanmaCountTask extends RequestTask {
		int id;

		public DanmaCountTask(Context context, int id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String buildRequest() throws ApiException {
			return sendRequest(ApiUrls.DANMA_COUNT + "?cid=" + id);
		}

		@Override
		protected String handleResponse(String response, Message req)
				throws ApiException {
			return parseResponse(response, req);
		}

		@Override
		protected void onSuccess2(Message msg) {
			super.onSuccess2(msg);
			ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
			try {
				JSONObject jsonObject = holder.getJson();
				if (jsonObject.has("data")) {
					JSONObject data = jsonObject.getJSONObject("data");
					// A missing or null row_sum counts as 0 rather than failing the parse.
					int rowSum = data.isNull("row_sum") ? 0 : data
							.getInt("row_sum");
					String str = rowSum + "";
					// The page may have changed while the request ran, so the count is stored only
					// if the current image still has the id that was queried.
					if (currentImage != null && currentImage.getId() == id) {
						currentImage.setDanmaCount(rowSum);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a JSON error, so the holder is always reset once its result has been
			// read.
			holder.reset();
		}

		@Override
		protected void onResponse2(Message msg) {

		}

		@Override
		protected void onError2(Message msg) {

		}
	}

	boolean barrageShown2;
	int currentIndex2;
	long delayMillis = 100;

	TextView danmaCountTextBottom;
	TextView danmaCountText;
	TextView collectText;
	TextView collectTextBottom;
	RequestQueue requestQueue;
	PushPermissionDialog confirmDialog;

	TextView pageCountView;
	private CheckBox autoPlayCheck;
	private CheckBox collectCheckBoxBottom;

	/**
	 * Tracks the click, then flips the danmu input between shown and hidden according to
	 * barrageShown2.
	 */
	private class BarrageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackEvent(ImagePagerActivity.this, map,
					"event_cartoon_details_barrage_pv",
					"event_cartoon_details_barrage_uv",
					222);

			if (barrageShown2) {
				hideBarrageInput();
			} else {
				showBarrageInput();
			}
		}

	}

	private void checkReadRecord() {
		// Popup thresholds come from preferences: read_chapter_b (default 10) for the larger popup
		// and read_chapter_a (default 3) for the smaller one.
		final SharedPreferences preferences = getSharedPreferences("READ_CHAPTER", Context.MODE_PRIVATE);
		final int chapterPageNum = preferences.getInt("read_chapter_b", 10);
		final int pageNum = preferences.getInt("read_chapter_a", 3);
		ArrayList<CartoonBookReadStateInfo> readStateList = appContext
				.getApiClient().getReadStateList(bookId);

		if (readStateList != null) {
			int size = readStateList.size();
			// The ten-chapter check comes first so that a longer history gets the ten-chapter
			// popup, not the three-chapter one. With the default thresholds, 12 read chapters goes
			// here, 5 goes to the three-chapter popup and 2 finishes.
			if (size >= chapterPageNum) {
				showCollectPopupTen(size);
			} else if (readStateList.size() >= pageNum) {
				showCollectPopupThree(size);
			} else {
				finish();
			}
		} else {
			// With no reading state, a record of one chapter with both flags cleared is saved, and
			// the activity is not finished here.
			saveReadRecord(1, 0, 0);
		}
	}

	/**
	 * 显示阅读10话收藏弹窗，isshown10==0才显示
	 * 
	 * @param readedNumber
	 */
	private void showCollectPopupTen(int readedNumber) {
		ReadedChapterRecordBean readedChapterRecordBean = appContext
				.getApiClient().getReadedChapterRecord(bookId);
		if (readedChapterRecordBean != null) {
			int isshown3 = readedChapterRecordBean.getIsshown3();
			int isshown10 = readedChapterRecordBean.getIsshown10();
			if (isshown10 == 0) {
				// The flag is saved before the dialog is shown, and even when the dialog is null
				// or already showing. Each popup therefore appears at most once per stored record,
				// and in those cases the activity neither shows a dialog nor finishes.
				saveReadRecord(readedNumber, isshown3, 1);
				if (collectDialog != null && !collectDialog.isShowing()) {
					MobclickAgent.onEvent(this, "event_collect_popup_10");
					EventTracker.trackEvent(this, "event_collect_popup_10", 0,
							null);
					collectDialog.show();
				}
			} else {
				finish();
			}
		} else {
			saveReadRecord(readedNumber, 0, 1);
			if (collectDialog != null && !collectDialog.isShowing()) {
				MobclickAgent.onEvent(this, "event_collect_popup_10");
				EventTracker.trackEvent(this, "event_collect_popup_10", 0, null);
				collectDialog.show();
			}
		}
	}

	/**
	 * 显示阅读3话收藏弹窗，isshown3==0才显示
	 * 
	 * @param readedNumber
	 */
	private void showCollectPopupThree(int readedNumber) {
		ReadedChapterRecordBean readedChapterRecordBean = appContext
				.getApiClient().getReadedChapterRecord(bookId);
		if (readedChapterRecordBean != null) {
			int isshown3 = readedChapterRecordBean.getIsshown3();
			int isshown10 = readedChapterRecordBean.getIsshown10();
			if (isshown3 == 0) {
				// Keeps the stored ten-chapter flag, so showing the three-chapter popup never
				// re-enables the ten-chapter one.
				saveReadRecord(readedNumber, 1, isshown10);
				if (collectDialog != null && !collectDialog.isShowing()) {
					MobclickAgent.onEvent(this, "event_collect_popup_3");
					EventTracker.trackEvent(this, "event_collect_popup_3", 0,
							null);
					collectDialog.show();
				}
			} else {
				finish();
			}
		} else {
			saveReadRecord(readedNumber, 1, 0);
			if (collectDialog != null && !collectDialog.isShowing()) {
				MobclickAgent.onEvent(this, "event_collect_popup_3");
				EventTracker.trackEvent(this, "event_collect_popup_3", 0, null);
				collectDialog.show();
			}
		}
	}

	/**
	 * Builds a fresh record from the arguments alone, so callers must pass the existing flags they
	 * want to keep.
	 */
	private void saveReadRecord(int readedbumber, int isshown3, int isshown10) {
		ReadedChapterRecordBean readedChapterRecordBean = new ReadedChapterRecordBean();
		readedChapterRecordBean.setIsshown3(isshown3);
		readedChapterRecordBean.setIsshown10(isshown10);
		readedChapterRecordBean.setReadedbumber(readedbumber);
		readedChapterRecordBean.setBookid(bookId);
		readedChapterRecordBean.setDevicenumber(appContext.getDeviceId2());
		appContext.getApiClient().saveReadedChapterRecord(
				readedChapterRecordBean);
	}

	// Finds the page to resume from in the current chapter, from the local reading state
	private void loadReadProgress() {
		if (!appContext.isNetworkConnected()) {
			try {
				CartoonBookReadStateInfo readStateInfo = appContext
						.getApiClient().getReadState(appContext.getUserId(),
								bookId);
				if (readStateInfo != null && readStateInfo.getCid() > 0) {
					int cid = readStateInfo.getCid();
					if (cid == chapterId) {
						// The stored chapter page counts from 1 and currentImageIndex counts from
						// 0: page 4 resumes at index 3. Zero or negative pages resume at 0.
						int progress = readStateInfo.getChapterpage();
						if (progress >= 1) {
							currentImageIndex = progress - 1;
						} else {
							currentImageIndex = 0;
						}
					} else {
						currentImageIndex = 0;
					}
				} else {
					currentImageIndex = 0;
				}
			} catch (Exception ex) {

			}
		} else {
			String url = ApiUrls.BOOK_DETAIL;
			HttpClient.get().url(url)
					.addParam("bookid", String.valueOf(bookId))
					.addParam("userid", String.valueOf(appContext.getUserId()))
					.sign(true, null).build().execute(new ResultCallback2() {
						@Override
						public void onResponse(Object result, int id) {
							String response = (String) result;
							handleResponse(response, id);
						}

						@Override
						public void onError(Call call, Exception e, int id) {

						}

						public void handleResponse(String response, int i) {
							if (response != null) {
								BaseBean baseBean = GsonUtils
										.fromJsonToBean(response,
												CartoonBookDetailInfo.class);
								if (baseBean != null
										&& baseBean.getCode() == 0) {
									bookDetail = (CartoonBookDetailInfo) baseBean
											.getData();
									// Reading state is looked up by the book id from the fetched
									// detail. On a network error or a non-zero code,
									// currentImageIndex is left unchanged.
									CartoonBookReadStateInfo readStateInfo = appContext
											.getApiClient().getReadState(
													appContext.getUserId(),
													bookDetail.getBookid());
									if (readStateInfo != null
											&& readStateInfo.getCid() > 0) {
										int cid = readStateInfo.getCid();
										if (cid == chapterId) {
											int progress = readStateInfo
													.getChapterpage();
											if (progress >= 1) {
												currentImageIndex = progress - 1;
											} else {
												currentImageIndex = 0;
											}
										} else {
											currentImageIndex = 0;
										}
									} else {
										currentImageIndex = 0;
									}
								}
							}
						}
					});
		}
	}

	private void loadHistory() {
		// historyLoaded starts true, so nothing is sent until it is cleared. A user id of 0 or
		// less (no account) also skips the request.
		if (appContext.isNetworkConnected() && !historyLoaded) {
			if (appContext.getUserId() > DEFAULT_ZERO) {
				HttpClient.post().url(ApiUrls.READ_HISTORY)
						.addParam("userid", String.valueOf(appContext.getUserId()))
						.addParam("bid", String.valueOf(bookId))
						.addParam("cid", String.valueOf(chapterId))
						.sign(true, "history").build().execute(new ResultCallback2() {
							@Override
							public void onResponse(Object result, int id) {
								String response = (String) result;
								handleResponse(response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {

							}

							public void handleResponse(String response, int i) {
								if (response != null) {
									BaseBean baseBean = GsonUtils
											.fromJsonToBean(response, null);
									if (baseBean != null
											&& baseBean.getCode() == 0) {
										// The local reading record is saved only when the server
										// returns code 0 with non-null data.
										if (baseBean.getData() != null) {
											saveReadingRecord();
										}
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Delivered on the main thread, so the views can be updated directly. Code 5 shows the
	 * per-page danmu count: data 12 becomes "本页12弹幕". Code 7 re-allows finishing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void changeNum(EventBusMessage message) {
		try {
			if (message != null) {
				switch (message.getCode()) {
				case 5:
					if (message.getData() != null) {
						String text = String.format("本页%s弹幕", message.getData());
						if (danmaCountText.getVisibility() == View.GONE) {
							danmaCountText.setVisibility(View.VISIBLE);
						}
						if (danmaCountTextBottom.getVisibility() == View.GONE) {
							danmaCountTextBottom.setVisibility(View.VISIBLE);
						}
						danmaCountTextBottom.setText(text);
						danmaCountText.setText(text);
					}
					break;
				case 7:
					canFinish = true;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Builds the code-7 message that changeNum turns into canFinish = true.
	 */
	private void postRefreshMessage() {
		EventBusMessage<String> message = new EventBusMessage<String>();
		message.setCode(7);
		EventBus.getDefault().post(message);
	}

	public class ChapterIndexAscComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info2 = (CartoonBookChapterInfo) o2;
			// Ascending by chapter index: indices 3 and 7 give -4, so 3 sorts first.
			return info1.getChapterIndex() - info2.getChapterIndex();
		}
	}

	public class ChapterIndexDescComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info2 = (CartoonBookChapterInfo) o2;
			// Operands are swapped relative to the ascending comparator, so higher chapter indices
			// sort first.
			return info2.getChapterIndex() - info1.getChapterIndex();
		}
	}

	private int currentImageIndex = DEFAULT_ZERO;

	enum FlyState {
		Fly_Idle, Fly_Open, Fly_Close
	}
}
