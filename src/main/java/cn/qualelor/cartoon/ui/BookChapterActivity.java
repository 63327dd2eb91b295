/*
 * Lists every chapter of the current book in a grid, marks downloaded chapters and lets the user
 * switch between descending and ascending order by chapter index. Tapping a chapter while online
 * asks the server to unlock it. If the response carries page images, the chapter opens in the
 * image pager. Otherwise its pop data leads to a purchase confirmation dialog, an automatic
 * purchase through an encrypted pay-ident step followed by a confirm-buy step, or a coin recharge
 * dialog. Fields such as selectedChapter, chapterPosition, chapterIndex, popData and coinBalance
 * carry state from the unlock response through the dialogs, onResume and onActivityResult, so the
 * unlock request must run before any pay step.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterAdapter3;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.constant.LockType;
import cn.qualelor.cartoon.dialog.AutoBuyDialog;
import cn.qualelor.cartoon.dialog.PayDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/************************************
 * @说明 显示作品全部章节的界面
 ************************************/
public class BookChapterActivity extends BaseActivity {
	/**
	 * Intent extra key for the book id; when it is missing, bookId stays -1 and onCreate loads no
	 * chapters.
	 */
	public static final String EXTRA_ID = "id";
	protected int bookId = -1;
	/**
	 * Backing list of the adapter: a sorted copy of the book data manager's chapters, so adapter
	 * positions index into this list and not into the source list.
	 */
	protected List<CartoonBookChapterInfo> chapterList = new ArrayList<CartoonBookChapterInfo>();
	protected ChapterAdapter3 chapterAdapter;
	private RelativeLayout sortLayout;
	private ImageView sortImg;
	/**
	 * True shows the highest chapter index first; sortChapters keeps the sort icon in step with
	 * it.
	 */
	private boolean sortDescending = true;
	String author;
	RequestQueue requestManager;
	PayDialog coinRechargeDialog;
	AutoBuyDialog payConfirmDialog;
	PayDialogBean popData;
	/**
	 * Coin balance taken from the unlock response's pop data, and replaced by the recharge result
	 * in onActivityResult.
	 */
	int coinBalance;
	String bookTitle;
	/**
	 * Always cleared and refilled with only selectedChapter before a dialog or buy request, so
	 * each purchase covers a single chapter.
	 */
	ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();
	/**
	 * Reused across confirm-buy requests and rebuilt from selectedChapters each time.
	 */
	ArrayList<Integer> selectedCids;
	int chapterPrice;
	double discount;
	CartoonBookChapterInfo selectedChapter;
	AppContext appContext;
	LoadingDialog2 loadingDialog;
	protected BookInfo bookDataManager;
	protected DownloadTask lockManager;
	protected DownloadManager2 downloadManager;
	protected GridView chapterGrid;
	/**
	 * Adapter position of the last tapped chapter; unlock and purchase callbacks use it to find
	 * the row to mark unlocked.
	 */
	int chapterPosition;
	/**
	 * 1-based index of the last tapped chapter counted from the start of the book, whatever the
	 * current sort order.
	 */
	private int chapterIndex;
	protected TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.book_chapter_content);
		setPageName("BookChapterActivity");
		appContext = (AppContext) getApplicationContext();
		findViewById(R.id.back_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						BookChapterActivity.this.finish();
					}
				});
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.all_chapter);
		loadingDialog = new LoadingDialog2(this);
		Intent intent = getIntent();
		bookId = intent.getIntExtra(EXTRA_ID, -1);
		if (intent.hasExtra("author")) {
			author = intent.getStringExtra("author");
		}
		bookDataManager = BookInfo.getInstance();
		bookTitle = bookDataManager.getTitle();

		downloadManager = DownloadManager2.getInstance();
		// Download task for this book; the activity asks it whether chapters are downloaded and
		// listens to its chapter events.
		lockManager = downloadManager.getTask(bookId, this);
		lockManager.setListener(new DownloadTask.DownloadListener() {

			@Override
			public void onTaskUpdate(int bookId, DownloadChapter dcpter) {
			}

			@Override
			public void onTaskStatus(DownloadChapter dcpter, int status) {
			}

			@Override
			public void onChapterWait(int type, int bookId, ChapterItem ci,
					DownloadChapter dcpter) {
			}

			@Override
			public void onChapterProgress(int type, int bookId, long size,
					DownloadChapter dcpter, int progress) {
			}

			@Override
			public void onChapterPages(int type, int bookId, ChapterItem ci,
					DownloadChapter dcpter, ChapterPageCache cpages) {
			}

			@Override
			public void onChapterInfo(int type, int bookId,
					CartoonBookChapterInfo bookChapter, ChapterPageCache cpages,
					DownloadChapter dcpter) {
			}

			@Override
			public void onChapterFailed(int type, int bookId, ChapterItem ci,
					DownloadChapter dcpter, int errcode) {
				// A failed or finished download changes which chapters count as downloaded, so the
				// marks are recomputed and the grid redrawn.
				refreshChapters();
				notifyAdapterChanged();

			}

			@Override
			public void onChapterDone(int type, int bookId, ChapterItem ci,
					DownloadChapter dcpter, boolean cached) {
				refreshChapters();
				notifyAdapterChanged();

			}
		});

		chapterGrid = (GridView) findViewById(R.id.chapterItem_GridView);
		chapterAdapter = new ChapterAdapter3(this, bookId, chapterList,
				new ChapterAdapter3.ChapterClickListener() {

					@Override
					public void onChapterClick(int position, View view,
							CartoonBookChapterInfo chapterInfo) {
						// Converts the adapter position into a 1-based chapter index. With 20
						// chapters in descending order, position 0 gives 20 - 0 = 20; in ascending
						// order it gives 0 + 1 = 1.
						int index = 0;
						if (sortDescending) {
							index = chapterList.size() - position;
						} else {
							index = position + 1;
						}
						System.out.println("index----- " + index);
						chapterPosition = position;
						chapterIndex = index;
						// Online, every tap goes through the server unlock, even for downloaded
						// chapters.
						if (appContext.isNetworkConnected()) {
							requestChapterUnlock(chapterInfo, index);
						} else
						{
							// 离线时只能打开已下载的章节
							if (lockManager.isDownloaded(chapterInfo.getCid())) {
								tryOpenChapter(bookId, chapterInfo.getCid(),
										chapterPosition);
								return;
							}
							Toast.makeText(BookChapterActivity.this,
									"网络连接失败，请检查网络设置",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Passes the book's lock type to the adapter, which uses it when drawing the chapter
		// cells.
		chapterAdapter.setLockType(bookDataManager.getLock_type());
		chapterGrid.setAdapter(chapterAdapter);

		sortLayout = (RelativeLayout) findViewById(R.id.chapterSortLayout);
		sortLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortDescending = !sortDescending;
				sortChapters();
			}
		});
		sortImg = (ImageView) findViewById(R.id.chapterSortImg);
		// Matches the initial descending order; sortChapters sets the icon again on every later
		// sort.
		sortImg.setImageResource(R.drawable.icon_down);
		sortDescending = true;

		// Only a real book id loads chapters; with -1 the grid stays empty.
		if (bookId != -1) {
			refreshChapters();
		}
	}
	
	public void notifyAdapterChanged() {
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
	}

	private List<CartoonBookChapterInfo> getChapterList() {
		return bookDataManager.getChapterList();
	}

	/**
	 * Sets select to 2 for downloaded chapters and 0 for the others, directly on the shared
	 * chapter objects of the book data manager. It then copies them into chapterList and re-sorts,
	 * and sortChapters notifies the adapter.
	 */
	public void refreshChapters() {
		int size = getChapterList().size();
		for (int i = 0; i < size; i++) {
			CartoonBookChapterInfo chapterInfo = getChapterList().get(i);
			int cid = chapterInfo.getCid();
			if (lockManager.isDownloaded(cid)) {
				chapterInfo.setSelect(2);
			} else {
				chapterInfo.setSelect(0);
			}
		}
		if (chapterList != null) {
			chapterList.clear();
			chapterList.addAll(getChapterList());
			sortChapters();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the listener so download events stop calling refreshChapters on this destroyed
		// activity.
		if (lockManager != null) {
			lockManager.setListener(null);
		}
		if (chapterList != null) {
			chapterList.clear();
			chapterList = null;
		}

	}

	/**
	 * onoffThumb is true when images are turned off for the current connection: on Wi-Fi when
	 * Wi-Fi images are not enabled, otherwise when mobile images are disabled. The chapter opens
	 * only if images are allowed or it is already downloaded, and only if the book data knows the
	 * cid. Otherwise nothing happens and no message is shown.
	 */
	protected void tryOpenChapter(int bookId, int cid, int index) {
		boolean onoffThumb = false;
		AppContext appContext = AppUtils.getAppContext(this);
		onoffThumb = appContext.isWifi() ? !appContext.isWifiImageEnabled() : appContext.isMobileImageDisabled();
		if (!onoffThumb || lockManager.isDownloaded(cid)) {
			ChapterItem ci = bookDataManager.getChapterById(cid);
			if (ci != null) {
				openImagePager(bookId, cid, index, bookDataManager.getTitle(),
						bookDataManager.getThumb(), author);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the user comes back logged in while a pay dialog is still open, for example after the
		// login screen reached from the recharge dialog, the dialog is closed and the unlock is
		// requested again so the server checks the chapter against the current account.
		if (appContext.isLogin()) {
			if (coinRechargeDialog != null && coinRechargeDialog.isShowing()) {
				coinRechargeDialog.dismiss();
				requestChapterUnlock(selectedChapter, chapterIndex);
			} else if (payConfirmDialog != null && payConfirmDialog.isShowing()) {
				payConfirmDialog.dismiss();
				requestChapterUnlock(selectedChapter, chapterIndex);
			}
		}
	}

	private void openImagePager(int bookId, int cid, int index, String title,
			String thumnail, String author) {
		ImagePagerActivity.start(bookId, cid, index, this, title,
				author, thumnail, false);
	}

	/**
	 * Orders chapters by chapter index, smallest first, by subtracting the two indices.
	 */
	public class AscendingComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			CartoonBookChapterInfo ci1 = (CartoonBookChapterInfo) obj1;
			CartoonBookChapterInfo ci2 = (CartoonBookChapterInfo) obj2;
			return ci1.getChapterIndex() - ci2.getChapterIndex();
		}
	}

	/**
	 * Reverse of AscendingComparator: the operands are swapped so the largest index comes first.
	 */
	public class DescendingComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			CartoonBookChapterInfo ci1 = (CartoonBookChapterInfo) obj1;
			CartoonBookChapterInfo ci2 = (CartoonBookChapterInfo) obj2;
			return ci2.getChapterIndex() - ci1.getChapterIndex();
		}
	}

	public void sortChapters() {
		if (sortDescending) {
			Collections.sort(chapterList, new DescendingComparator());
			sortImg.setImageResource(R.drawable.icon_down);
		} else {
			Collections.sort(chapterList, new AscendingComparator());
			sortImg.setImageResource(R.drawable.icon_up);
		}
		notifyAdapterChanged();
	}

	/**
	 * First step for any chapter open while online. The server either returns the chapter's images
	 * or returns pop data that starts the pay flow.
	 */
	private void requestChapterUnlock(CartoonBookChapterInfo chapterInfo,
			final int index) {
		if (requestManager == null) {
			// Created lazily and shared with the recharge, pay-ident and confirm-buy requests,
			// which are only reached after this method has run.
			requestManager = new RequestQueue(this);
		}
		int userId = appContext.getUserId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userId);
		params.put("cid", chapterInfo.getCid());
		params.put("ui", uiType);
		params.put("ui_id", 0);
		// The sign entry is computed from the map as it stands, after the other fields have been
		// added, using the label get_chapter_240.
		params.put("sign", SignUtils.sign(params, "get_chapter_240"));
		RequestBuilder requestBuilder = new RequestBuilder(this);
		requestBuilder.setParams(params);
		requestBuilder.setUrl(ApiUrls2.GET_CHAPTER_URL);
		// Dismissed in parseResponse, onError or onFailure, depending on how the request ends.
		loadingDialog.show();
		RequestCallback requestHandle = new RequestCallback() {

			@Override
			public void onStart(RequestError url) {
			}

			// Wraps the raw response body as the data with code 0, so onSuccess receives the raw
			// JSON text and parses it itself.
			@Override
			protected HttpResponse parseResponse(String result,
					HttpResponse response) throws Exception {
				loadingDialog.dismiss();
				HttpResponse relust = new HttpResponse();
				response.setCode(response.getCode());
				relust.setData((Object) result);
				relust.setCode(0);
				return relust;
			}

			@Override
			public void onSuccess(Object result, RequestError url) {
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					String dataString = jsonObject.getString("data");
					Gson gson = new Gson();
					LockChapterBean chapter = gson.fromJson(dataString,
							new TypeToken<LockChapterBean>() {
							}.getType());
					// The unlock toast appears only when the data object contains is_reduce and
					// its value is 1.
					if (new JSONObject(dataString).has("is_reduce")
							&& chapter.getIs_reduce() == 1) {
						Toast.makeText(BookChapterActivity.this, "解锁成功",
								Toast.LENGTH_SHORT).show();
					}
					// A non-empty image list means the chapter can be read. The tapped row is
					// marked unlocked and the chapter opens. An empty or missing list stores the
					// pop data, price and discount and starts the pay flow for this chapter.
					ArrayList<BookImageInfo> images = chapter.getData();
					if (images != null && images.size() != 0) {
						if (chapterList != null && chapterList.size() != 0) {
							// Uses chapterPosition, the position of the last tap, to find the row
							// to update in the currently sorted list.
							if (chapterList.get(chapterPosition).getLock_type() == LockType.LOCKED) {
								chapterList.get(chapterPosition).setLock_type(
										LockType.UNLOCKED);
								chapterAdapter.notifyDataSetChanged();
							}
						}
						tryOpenChapter(bookId, chapterInfo.getCid(), index);
					} else {
						popData = chapter.getPop_data();
						coinBalance = popData.getCoin();
						chapterPrice = popData.getPrice();
						discount = popData.getDiscount();
						selectedChapter = chapterInfo;
						handlePayDialog(popData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish(boolean isCache, RequestError url) {
			}

			@Override
			public void onError(HttpResponse response, RequestError url) {
				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(HttpResponse response, RequestError url) {
				loadingDialog.dismiss();
				Log.e("error", response.getCode() + response.getMessage());
			}
		};
		requestManager.add(requestBuilder, requestHandle);
	}

	/**
	 * Chooses the pay step from the stored balance and price. With 50 coins and a price of 30,
	 * is_auto 0 opens the confirmation dialog and any other value buys at once with that auto
	 * flag. With 20 coins and a price of 30, the recharge dialog opens.
	 */
	private void handlePayDialog(PayDialogBean data) {
		if (coinBalance >= chapterPrice) {
			if (data.getIs_auto() == 0) {
				// 如果不勾选自动购买,弹出确认购买对话框
				showPayConfirmDialog();
			} else {
				// 进行确认购买操作，并自动购买
				requestCoinPayIdent(data.getIs_auto());
			}

		} else {
			// 直接弹出充值对话框
			showCoinRechargeDialog();
		}
	}

	private void showPayConfirmDialog() {
		// Built once and reused. Later calls only refresh its data with setData.
		if (payConfirmDialog == null) {
			payConfirmDialog = new AutoBuyDialog(this,
					new AutoBuyDialog.BuyChapterCallback() {

						@Override
						public void onChapterBought(ArrayList<Integer> cids) {
							// The callback's local bookId actually holds the first bought cid. The
							// success toast, unlock mark and open happen only if it matches the
							// chapter at chapterPosition.
							int bookId = cids.get(0);
							if (bookId == chapterList.get(chapterPosition)
									.getCid()) {
								Toast.makeText(BookChapterActivity.this, "解锁成功",
										Toast.LENGTH_SHORT).show();
								chapterList.get(chapterPosition).setLock_type(
										LockType.UNLOCKED);
								chapterAdapter.notifyDataSetChanged();
								tryOpenChapter(BookChapterActivity.this.bookId,
										bookId, chapterIndex);
							}
						}
					});
		}
		selectedChapters.clear();
		selectedChapters.add(selectedChapter);
		payConfirmDialog
				.setData(bookTitle,
						coinBalance + "", discount,
						selectedChapter.getName(), selectedChapters, popData);

		payConfirmDialog.show();
	}

	private void showCoinRechargeDialog() {
		// Built once and reused. Choosing an amount while logged in opens the payment screen with
		// request code 100, whose result arrives in onActivityResult. Otherwise it opens the login
		// screen, and onResume then retries the unlock.
		if (coinRechargeDialog == null) {
			coinRechargeDialog = new PayDialog(this,
					new PayDialog.OnPayChoiceListener() {

						@Override
						public void onPayChoice(String money) {
							if (appContext.isLogin()) {
								coinRechargeDialog.dismiss();
								Intent intent = new Intent(
										BookChapterActivity.this,
										PayPlatformActivity.class);
								intent.putExtra("money", money + "");
								startActivityForResult(intent, 100);
							} else {
								startActivity(new Intent(
										BookChapterActivity.this, LoginUI.class));
							}
						}
					});
		}
		selectedChapters.clear();
		selectedChapters.add(selectedChapter);
		coinRechargeDialog.setData(bookTitle,
				coinBalance + "", selectedChapter.getName(), selectedChapters,
				popData);
		// Logged in, the dialog is shown only after the recharge packages arrive, and only if the
		// package list is not null. Logged out, it is shown at once without packages.
		if (appContext.isLogin()) {
			// 请求充值套餐
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", appContext.getUserId());
			params.put("ui", 0);
			params.put("ui_id", 0);
			if (requestManager == null) {
				requestManager = new RequestQueue(this);
			}
			RequestBuilder requestBuilder = new RequestBuilder(this);
			requestBuilder.setParams(params);
			requestBuilder.setUrl(ApiUrls2.CHANGE_GOODS_URL);
			RequestCallback requestHandle = new RequestCallback() {

				@Override
				public void onStart(RequestError url) {
				}

				@Override
				protected HttpResponse parseResponse(String result,
						HttpResponse response) throws Exception {
					// The packages are handled inside parseResponse, which returns null, so
					// onSuccess does nothing here.
					Gson gson = new Gson();
					BaseBean<ChangeGoodsBean> goodsBean = gson.fromJson(result, new TypeToken<BaseBean<ChangeGoodsBean>>() {
					}.getType());
					ChangeGoodsBean goodsInfo = goodsBean.getData();
					ArrayList<PayBean> packageList = goodsInfo.getData();
					if (packageList != null) {
						coinRechargeDialog.setPayPackages(packageList);
						coinRechargeDialog.show();
					}
					return null;
				}

				@Override
				public void onSuccess(Object result, RequestError url) {
				}

				@Override
				public void onFinish(boolean isCache, RequestError url) {
				}

				@Override
				public void onError(HttpResponse response, RequestError url) {

				}

				@Override
				public void onFailure(HttpResponse response, RequestError url) {
				}
			};
			requestManager.add(requestBuilder, requestHandle);
		} else {
			coinRechargeDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the recharge screen's result. The new balance replaces coinBalance when
		// cur_coin is present, and handlePayDialog runs again with the same pop data. A balance
		// that now covers the price leads to confirmation or auto-buy; a balance that still falls
		// short reopens the recharge dialog.
		if (requestCode == 100 && data != null) {
			String coin = data.getStringExtra("cur_coin");
			if (coin != null) {
				coinBalance = Integer.parseInt(coin);
			}
			Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
			// 重新加载
			handlePayDialog(popData);
		}
	}

	/**
	 * First of two purchase requests: sends the user id, encrypted as JSON, to get a pay ident.
	 * The decrypted ident and the auto flag are then passed to requestConfirmBuy. Offline, only a
	 * toast is shown, and a failed request ends the flow without a message.
	 */
	private void requestCoinPayIdent(final int autoBuy) {
		if (!appContext.isNetworkConnected()) {
			Toast.makeText(BookChapterActivity.this, "网络连接失败，请检查网络设置",
					Toast.LENGTH_SHORT).show();
		} else {
			selectedChapters.clear();
			selectedChapters.add(selectedChapter);
			// 对secrt进行加密
			SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
			Gson gson = new Gson();
			String secrtJson = gson.toJson(secrtInfo);
			final CryptoUtils crypto = new CryptoUtils();
			// The same key is used to decrypt the returned pay ident and to encrypt it again in
			// requestConfirmBuy.
			String en_secrt = crypto.encrypt(secrtJson, "YOUR_16_CHAR_KEY");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ident_type", 0);
			params.put("en_secrt", en_secrt);
			params.put("userid", appContext.getUserId());
			params.put("ui", 0);
			params.put("ui_id", 0);
			params.put("sign", SignUtils.sign(params));
			HttpRequest2 request = new HttpRequest2(requestManager, this,
					ApiUrls2.PAY_IDENT_URL, 2, params,
					new TypeToken<BaseBean<Payinfo>>() {
					}.getType(), false, new HttpRequest2.HttpCallback() {

						@Override
						public void onSuccess(Object result, String message,
								int code, int from_cache, int responseTime) {
							Payinfo qcPayinfo = (Payinfo) result;
							String pay_ident = crypto.decrypt(
									qcPayinfo.getPay_ident(), "YOUR_16_CHAR_KEY");
							requestConfirmBuy(pay_ident, autoBuy);
						}

						@Override
						public void onFailure(HttpResponse response) {
						}

						@Override
						public void onStart(RequestError url) {
						}
					});
			request.setMode(1);
			request.execute();
		}

	}

	/**
	 * Second purchase request: sends the encrypted pay ident, the selected cids as a JSON array
	 * string such as [123], and the auto flag, signed with the label confirm_buy_chapter. On
	 * success it opens the first cid the server reports as bought, at chapterIndex.
	 */
	private void requestConfirmBuy(String pay_ident, final int auto) {
		PayIdent qcPayIdent = new PayIdent(pay_ident);
		Gson gson = new Gson();
		String secrtJson = gson.toJson(qcPayIdent);
		final CryptoUtils crypto = new CryptoUtils();
		String en_secrt = crypto.encrypt(secrtJson, "YOUR_16_CHAR_KEY");
		if (selectedCids == null) {
			selectedCids = new ArrayList<Integer>();
		} else {
			selectedCids.clear();
		}
		for (int i = 0; i < selectedChapters.size(); i++) {
			selectedCids.add(selectedChapters.get(i).getCid());
		}
		String cid = gson.toJson(selectedCids);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ident_type", 0);
		params.put("en_secrt", en_secrt);
		params.put("userid", appContext.getUserId());
		params.put("cid", cid);
		params.put("auto", auto);
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("sign", SignUtils.sign(params, "confirm_buy_chapter"));

		HttpRequest2 request = new HttpRequest2(requestManager, this,
				ApiUrls2.CONFIRM_BUY_CHAPTER_URL, 2, params,
				new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
				}.getType(), false, new HttpRequest2.HttpCallback() {

					@Override
					public void onSuccess(Object result, String message,
							int code, int from_cache, int responseTime) {
						ConfirmBuyChapterBean bookInfo = (ConfirmBuyChapterBean) result;
						ArrayList<Integer> buySuccessCids = bookInfo.getCid();
						tryOpenChapter(bookId, buySuccessCids.get(0), chapterIndex);
					}

					@Override
					public void onFailure(HttpResponse response) {
						Log.e("error", response.getCode() + response.getMessage());
					}

					@Override
					public void onStart(RequestError url) {
					}
				});
		request.setMode(1);
		request.execute();
	}
}
