/*
 * Shows one book's chapters in a grid, lets the reader flip the sort order, and opens or pays for
 * chapters. A tap stores the tapped position and a derived chapter index, then either asks the
 * server for the chapter (which may unlock it) and opens the image pager, or, offline, opens only
 * downloaded chapters. Payment runs through handlePayState, which picks an auto-buy dialog, a
 * coin-buy dialog or a direct coin payment (payWithCoin, then confirmBuyChapter). A recharge comes
 * back through onActivityResult with request code 100. The chapter list held by bookDetail is
 * shared by the adapter, the sorters and the download listener.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterListAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节列表
 */
public class BookChapterActivity extends BaseActivity {
	/**
	 * Intent key for the book id; when it is missing the id stays -1 and onCreate skips the
	 * initial sort.
	 */
	public static final String EXTRA_BOOK_ID = "id";
	/** 判断正序还是逆序 */
	private boolean sortAscending = true;
	protected GridView chapterGrid;
	protected TextView titleView;

	private TextView sortButton;
	protected int bookId = -1;
	String bookTitle = "";
	String author;
	protected CartoonBookDetailInfo bookDetail;
	/**
	 * Holds only the chapter being bought; each dialog show or payment clears it and adds
	 * currentChapter again.
	 */
	ArrayList<CartoonBookChapterInfo> payChapters = new ArrayList<CartoonBookChapterInfo>();
	LoadingDialog loadingDialog;
	/**
	 * Chapter ids sent by confirmBuyChapter; kept in a field so its failure callback can still
	 * open the first one.
	 */
	ArrayList<Integer> selectedCids;
	AppContext appContext;

	protected DownCartoonWaitQueue downloadManager;
	protected CartoonDownloadData chapterDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_chapter_content);
		setPageName("BookChapterActivity");
		appContext = (AppContext) getApplicationContext();
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.title_txt);
		titleView.setText(R.string.all_chapter);
		loadingDialog = new LoadingDialog(this);

		Intent intent = getIntent();
		bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
		if (intent.hasExtra("author")) {
			author = intent.getStringExtra("author");
		}
		if (intent.hasExtra("CartoonBookDetailInfo")) {
			bookDetail = (CartoonBookDetailInfo) intent
					.getSerializableExtra("CartoonBookDetailInfo");
			bookTitle = bookDetail.getTitle();
		}

		// 章节下载
		downloadManager = DownCartoonWaitQueue.getInstance();
		// The download data comes from the shared queue keyed by book id, so this screen sees
		// chapters downloaded elsewhere.
		chapterDownloader = downloadManager
				.getOrCreateDownData(bookId, this);
		downloadListener = new CartoonDownloadData.DownloadTaskListener() {

			@Override
			public void onWaitingChanged(DownloadTask task, int waitPos) {
			}

			@Override
			public void onItemRemoved(int imageCount, int successCount,
					DownloadGroup info, DownloadTask task, boolean result,
					int startImmediately) {
				// A finished or removed download changes which chapters count as downloaded, so
				// the marks are rebuilt and the grid redrawn.
				refreshChapterSelection();
				refreshChapterAdapter();
			}

			@Override
			public void onItemRefreshed(int imageCount, int successCount, DownloadGroup info,
					DownloadTask task, ImagePageLoader loader) {
			}

			@Override
			public void onItemProgress(int percent, int downloadSpeed, long downloadedSize,
					DownloadTask task, int isPause) {
			}

			@Override
			public void onItemQueued(int position, int imageCount,
					DownloadGroup info, DownloadTask task) {
			}

			@Override
			public void onItemCompleted(int imageCount, int successCount, DownloadGroup info,
					DownloadTask task, int startImmediately) {
				refreshChapterSelection();
				refreshChapterAdapter();
			}

			@Override
			public void onItemAdded(int position, int imageCount, CartoonBookChapterInfo info,
					ImagePageLoader loader, DownloadTask taskInfo) {
			}
			
			@Override
			public void onDefaultItemChanged(int bookId, DownloadTask task) {
				
			}
		};
		chapterDownloader.setTaskListener(downloadListener);

		chapterGrid = (GridView) findViewById(R.id.chapterItem_GridView);
		chapterAdapter = new ChapterListAdapter2(this, bookId,
				new ChapterListAdapter2.OnChapterClickListener() {
					@Override
					public void onChapterClick(int id, View view, CartoonBookChapterInfo chapter) {
						AppConstants.recordUserAction(mThis);
						// The grid position becomes a 1-based chapter index; with sortAscending
						// true the grid runs from the highest page down, so with 10 chapters
						// position 3 gives 10 - 3 = 7, and with it false the same position gives
						// 4.
						int chapterIndex;
						if (sortAscending) {
							chapterIndex = getChapterList().size()
									- id;
						} else {
							chapterIndex = id + 1;
						}
						
						System.out.println("index----- " + chapterIndex);
						// These fields are read later by the request and payment callbacks, so
						// they must be set before any request starts.
						selectedPosition = id;
						BookChapterActivity.this.chapterIndex = chapterIndex;
						if (appContext.isNetworkConnected()) {
							requestChapterContent(chapter,
									chapterIndex);
						} else {
							// 离线状态打开下载
							if (chapterDownloader.containsDownloadItem(chapter
									.getCid())) {
								// Offline, the chapter's position is passed as the page to open.
								openChapterIfAllowed(bookId, chapter.getCid(),selectedPosition);
							} else {
								// 网络未连接。
								Toast toast = Toast.makeText(BookChapterActivity.this,
										"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
						// Makes onResume reload the chapter list when the user comes back from the
						// reader or a payment screen.
						needRefreshOnResume = true;
					}

				});
		// Without a detail extra, bookDetail is null; the exception is caught so the lock filter
		// is skipped and the grid still loads with an empty list.
		try {
			chapterAdapter.setLockFilter(bookDetail.getLock_type());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		chapterGrid.setAdapter(chapterAdapter);
		// The adapter is filled before the click listener can fire; the sort below refills it in
		// display order.
		chapterAdapter.replaceChapters(getChapterList());
		Log.i("------------->",
				"--------------->   chapter_adapter.count=" + chapterAdapter);

		sortButton = (TextView) findViewById(R.id.sort_chapter);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortAscending = !sortAscending;
				sortChapters();
			}
		});
		// Forces the default order even though the field already starts true, so the first sort
		// shows page-descending order with the button reading 倒序.
		sortAscending = true; // 默认正序
		if (bookId != -1) {
			sortChapters();
		}
	}

	protected ChapterListAdapter2 chapterAdapter;


	/**
	 * For a chapter whose lock type is 1, records the lock time, increments that chapter's stored
	 * paid-click count and reports the new count.
	 */
	private void unlockChapter(int position){
		if (bookDetail.getChapterList().get(position).getLock_type() == 1) {
			appContext.saveLockTime(System.currentTimeMillis());
			int cid = bookDetail.getChapterList().get(position).getCid();
			int repeat = appContext.getApiClient().getPayClickCount(cid)+1;
			appContext.getApiClient().setPayClickCount(repeat, cid);
			reportRepeatPay(repeat);
		}
	}

	/**
	 * Only the second, third and fourth repeat clicks are reported, each under its own event keys;
	 * any other count sends nothing.
	 */
	private void reportRepeatPay(int repeat){
		switch (repeat){
			case 2:
				HashMap<String,String> map2=new HashMap<String, String>();
                map2.put("点击付费章节重复2次","点击付费章节重复2次");
                EventTracker.report(mThis,map2,"event_pay_chapter_repeat_2_pv","event_pay_chapter_repeat_2_uv",296);
				break;
			case 3:
				HashMap<String,String> map3=new HashMap<String, String>();
                map3.put("点击付费章节重复3次","点击付费章节重复3次");
                EventTracker.report(mThis,map3,"event_pay_chapter_repeat_3_pv","event_pay_chapter_repeat_3_uv",297);
				break;
			case 4:
				HashMap<String,String> map4=new HashMap<String, String>();
                map4.put("点击付费章节重复4次","点击付费章节重复4次");
                EventTracker.report(mThis,map4,"event_pay_chapter_repeat_4_pv","event_pay_chapter_repeat_4_uv",298);
				break;
		}
	}

	/**
	 * 更新adapter内容
	 */
	public void refreshChapterAdapter() {
		// Safe to call from download callbacks before the adapter exists, since they return
		// without doing anything then.
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * When there is no detail or no chapter list, a new empty list is returned each time, so
	 * sorting or marking it stores nothing.
	 */
	private List<CartoonBookChapterInfo> getChapterList() {
		List<CartoonBookChapterInfo> result;
		if (bookDetail == null || bookDetail.getChapterList() == null) {
			result = new ArrayList<CartoonBookChapterInfo>();
		} else {		
			result = bookDetail.getChapterList();
		}
		return result;
	}

	/**
	 * 刷新章节已下载按钮
	 */
	public void refreshChapterSelection() {
		// Re-derives every chapter's download mark from the download data: 2 means downloaded, 0
		// means not, then re-sorts so the adapter gets the new marks.
		int size = getChapterList().size();
		for (int i = 0; i < size; i++) {
			CartoonBookChapterInfo chapter = getChapterList().get(i);

			// 是否已下载
			int chapterId = chapter.getCid();
			boolean isSelected = chapterDownloader
					.containsDownloadItem(chapterId);
			if (isSelected) {
				chapter.setSelect(2); // 已下载
			} else {
				chapter.setSelect(0);
			}
		}
		sortChapters();
	}

	/**
	 * Dismisses only if showing and ignores any exception from that, then cancels the dialog in
	 * every case.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
			dialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		dismissDialog(coinBuyDialog);
		dismissDialog(autoBuyDialog);
		// 章节下载数据清空
		if (chapterDownloader != null) {
			// Detaching the listener stops download events from calling back into this finished
			// screen.
			chapterDownloader.setTaskListener(null);
			chapterDownloader = null;
		}
		if (downloadListener != null) {
			downloadListener = null;
		}

		// 请求队列
		if (httpSession != null) {
			// Pending chapter and payment requests are cancelled and the queue stopped; the next
			// request would build a new queue.
			httpSession.cancelAll();
			httpSession.stop();
			httpSession = null;
		}
	}

	/**
	 * 如果满足权限则去打开漫画
	 * 
	 * @param bookId
	 * @param chapterId
	 * @param page
	 */
	protected void openChapterIfAllowed(int bookId, int chapterId,int page) {
		AppContext appContext = AppUtils.getAppContext(this);
		boolean canOpen;
		// With the save-data tip setting on, checkNetworkFor2G decides. Otherwise a usable network
		// (checkNetworkAndTip false) is required. Downloaded chapters open regardless of either.
		if (appContext.isSaveNetTip()) {
			canOpen = appContext.checkNetworkFor2G();
		} else {
			canOpen = !appContext.checkNetworkAndTip();
		}
		if (canOpen || chapterDownloader.containsDownloadItem(chapterId)) {// 已下载章节可以直接翻看

			// The pager opens only when the book detail knows the chapter id; the page argument is
			// the position or chapter index chosen by the caller.
			if (bookDetail.getChapterById(chapterId) != null) {
				openImagePager(bookDetail, chapterId,page);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a login started from a buy dialog, the open dialog is closed and the chapter
		// request retried so the result reflects the logged-in user.
		if (appContext.isUserLogged()) {
			if (coinBuyDialog != null && coinBuyDialog.isShowing()) {
					coinBuyDialog.dismiss();
					requestChapterContent(currentChapter, chapterIndex);
			} else if (autoBuyDialog != null && autoBuyDialog.isShowing()) {
					autoBuyDialog.dismiss();
					requestChapterContent(currentChapter, chapterIndex);
			}
		}
		// The reload runs once per tap that set the flag, then the flag is cleared.
		if (needRefreshOnResume){
			loadChapterList();
			needRefreshOnResume = false;
		}

	}

	/**
	 * 指定漫画位置打开漫画
	 * @param bookDetail
	 * @param chapterId
	 * @param page
	 */
	private void openImagePager(CartoonBookDetailInfo bookDetail,
			int chapterId,int page) {
		// The final false is passed straight to the pager launcher together with the book's id,
		// title, thumbnail and author.
		ImagePagerActivity.launchWithLogin(bookDetail.getBookid(),
				chapterId,page,this, bookDetail.getTitle(),bookDetail.getThumb(),
				bookDetail.getAuthor(),false);
	}

	public void sortChapters() {
		// sortAscending true sorts by page from high to low and labels the button 倒序; false sorts
		// low to high and labels it 正序; the list is sorted in place and then handed to the
		// adapter.
		if (sortAscending) {
			Collections.sort(getChapterList(), new DescPageComparator());
			sortButton.setSelected(false);
			sortButton.setText("倒序");
		} else {
			Collections.sort(getChapterList(), new AscPageComparator());
			sortButton.setText("正序");
			sortButton.setSelected(true);
		}
		// Every call refills the adapter, so callers that change marks or lock types use this to
		// refresh the grid.
		chapterAdapter.replaceChapters(getChapterList());
	}

	private CartoonDownloadData.DownloadTaskListener downloadListener;
	RequestQueue httpSession;

	private void requestChapterContent(final CartoonBookChapterInfo chapter,
			final int groupId) {
		// The request queue is created on first use and shared with the coin-buy and payment
		// requests.
		if (httpSession == null) {
			httpSession = new RequestQueue(this);
		}
		int userId = appContext.getUserId();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("userid", userId);

		data.put("cid", chapter.getCid());

		data.put("ui", mPageName);
		data.put("ui_id", 0);

		// The sign is computed after all other parameters are in the map, using the map and the
		// given name.
		data.put("sign", QuickAsy.getSign(data, "get_chapter_240"));
		RequestBuilder builder = new RequestBuilder(AppUtils.getAppContext(this));
		builder.setParams(data);
		builder.setUrl(ApiUrls.GET_CHAPTER_URL);

		// The loading dialog shown here is dismissed in parseResponse, onFailure or onError,
		// whichever runs.
		loadingDialog.show();
		RequestCallback callback = new RequestCallback() {

			@Override
			protected HttpResponse parseResponse(String str, HttpResponse response)
					throws Exception {
				loadingDialog.dismiss();

				// Wraps the raw response text in a new response with code 0, so onSuccess receives
				// the body string.
				HttpResponse resp = new HttpResponse();
				response.setBody(response.getBody());
				resp.setData(str);
				resp.setCode(0);

				return resp;
			}

			@Override
			public void onSuccess(Object str, RequestError err) {
				try {
					// Only the "data" member is parsed into the lock bean; a JSON error is caught
					// below and the chapter is then not opened.
					JSONObject jObj = new JSONObject(str.toString());
					final String result = jObj.getString("data");
					Gson gson = new Gson();
					LockChapterBean cartoonBookDetailInfo = gson.fromJson(result,
							new TypeToken<LockChapterBean>() {
							}.getType());
					JSONObject o = new JSONObject(result);
					// The unlock toast appears only when "data" contains is_reduce and its value
					// is 1.
					if(o.has("is_reduce")){
						if(cartoonBookDetailInfo.getIs_reduce()==1){
							Toast.makeText(BookChapterActivity.this,
									"解锁成功", Toast.LENGTH_SHORT).show();
						}
					}
					ArrayList<BookImageInfo> list = cartoonBookDetailInfo
							.getData();

					// With page images returned, a locked selected chapter is marked unlocked
					// locally so the grid shows it as open without reloading.
					if (list != null && list.size() != 0) {
						if (getChapterList() != null
								&& getChapterList().size() != 0) {

							// selectedPosition was stored by the tap and indexes the current
							// sorted order, which is the order the grid showed when tapped.
							if (getChapterList().get(selectedPosition)
									.getLock_type() == LockType.LOCKED) {
								getChapterList().get(selectedPosition)
										.setLock_type(
												LockType.UNLOCKED);
								chapterAdapter.notifyDataSetChanged();
							}
						}
						// Both branches open the chapter, passing the chapter index from the tap
						// as the page argument.
						openChapterIfAllowed(bookId, chapter.getCid(), groupId);
					}else {
						// 跳转
						openChapterIfAllowed(bookId, chapter.getCid(), groupId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFinish(boolean cancel, RequestError err) {
			}

			@Override
			public void onFailure(HttpResponse response, RequestError err) {
				loadingDialog.dismiss();
				// Failures only close the loading dialog and log; the chapter is not opened.
				Log.e("error", response.getCode() + response.getMessage());
			}

			@Override
			public void onError(HttpResponse response, RequestError err) {
				loadingDialog.dismiss();
			}

			@Override
			public void onStart(RequestError err) {

			}
		};
		httpSession.add(builder, callback);
	}

	/**
	 * 按章付费执行逻辑
	 * 
	 * @param payDialogBean
	 */
	private void handlePayState(PayDialogBean payDialogBean) {
		// 先判断是否有折扣
		if (payDialogBean.getDiscount_sale() > 0) {
			// 折算价计算
			if (coinBalance >= (chapterPrice * discountRate)) {
				// Reached when the balance covers the discounted price, e.g. price 50 at rate 0.8
				// needs 40 coins; is_auto 0 shows the auto-buy dialog, any other value pays at
				// once and passes the flag on.
				if (payDialogBean.getIs_auto() == 0) {// 如果自动购买还没有勾选，那么就弹出自动购买
					showAutoBuyDialog();
					reportPayChapter();
					bindAutoBuyCallback();
				} else {
					payWithCoin(payDialogBean.getIs_auto());
				}
			} else {
				// 弹出干币购买
				showCoinBuyDialog();
				reportPayChapter();
				bindCoinBuyCallback();
			}
		} else {
			// 普通价计算
			if (coinBalance >= chapterPrice) {
				// Without a discount the full price must be covered, e.g. a 50-coin chapter needs
				// a balance of at least 50.
				if (payDialogBean.getIs_auto() == 0) { // 如果自动购买还没有勾选
					showAutoBuyDialog();
					reportPayChapter();
					bindAutoBuyCallback();
				} else {
					payWithCoin(payDialogBean.getIs_auto());
				}
			} else {
				// 弹出干币购买
				showCoinBuyDialog();
				reportPayChapter();
				bindCoinBuyCallback();
			}
		}
	}

	/**
	 * Closing the auto-buy dialog is reported as a cancelled payment dialog.
	 */
	private void bindAutoBuyCallback() {
		if (autoBuyDialog != null) {
			autoBuyDialog
					.setDismissListener(new PayReadDialog.DismissListener() {
						@Override
						public void onDismiss() {
							reportPayClose();
						}
					});
		}
	}

	/**
	 * Cancelling the coin-buy dialog is reported with the same close event as the auto-buy dialog.
	 */
	private void bindCoinBuyCallback(){
		if (coinBuyDialog != null) {
			coinBuyDialog.setCancelListener(new BuyChapterDialog.OnCoinBuyCancelListener() {
				@Override
				public void onCancel() {
					reportPayClose();
				}
			});
		}
	}

	/**
	 * Both reporters send one key/value pair, with page-view and unique-visitor event names and a
	 * numeric id, to the event tracker.
	 */
	private void reportPayClose(){
		HashMap<String, String> map = new HashMap<>();
		map.put("取消付费弹窗_点x或返回键", "取消付费弹窗_点x或返回键");
		EventTracker.report(mThis, map, "event_pay_close_x_pv", "event_pay_close_x_uv", 295);
	}

	private void reportPayChapter(){
		HashMap<String, String> map = new HashMap<>();
		map.put("点击付费章节", "点击付费章节");
		EventTracker.report(mThis, map, "event_pay_chapter_pv", "event_pay_chapter_uv", 294);
	}

	/**
	 * The dialog is built once and reused; each show binds fresh title, balance, discount, chapter
	 * name and pay data.
	 */
	private void showAutoBuyDialog() {
		if (autoBuyDialog == null) {
			autoBuyDialog = new PayReadDialog(this,
					new PayReadDialog.BuyChapterListener() {

						@Override
						public void onBought(ArrayList<Integer> imagesCount) {
							postUnlockEvent();
							// Only the first returned id is checked; the chapter is marked
							// unlocked and opened only if it matches the chapter at the tapped
							// position.
							int chapterId = imagesCount.get(0);
							if (chapterId == getChapterList().get(
									selectedPosition).getCid()) {
								Toast.makeText(BookChapterActivity.this,
										"解锁成功", Toast.LENGTH_SHORT).show();
								getChapterList().get(
										selectedPosition).setLock_type(
										LockType.UNLOCKED);
								chapterAdapter.notifyDataSetChanged();
								openChapterIfAllowed(bookId,
										chapterId, chapterIndex);
							}
						}
					});
		}
		// currentChapter must be set before this runs, since its name and the one-item list are
		// bound into the dialog.
		payChapters.clear();
		payChapters.add(currentChapter);
		autoBuyDialog.bindData(bookTitle, "" + coinBalance, discountRate,
				currentChapter.getName(), payChapters, payDialogBean);
		autoBuyDialog.show();
	}

	/**
	 * Reused across shows; onResume and onDestroy check it before dismissing.
	 */
	BuyChapterDialog coinBuyDialog;
	/**
	 * Multiplier applied to chapterPrice when the pay data reports a discount.
	 */
	double discountRate;
	/**
	 * Grid position of the last tapped chapter, used to index the sorted chapter list.
	 */
	int selectedPosition;
	/** 代表聚合接口的chapterId需要跳转给相应的位置 */
	private int chapterIndex;
	/**
	 * The chapter being bought; the dialogs and payWithCoin all read it.
	 */
	CartoonBookChapterInfo currentChapter;
	/**
	 * Coin balance compared with the price in handlePayState; a recharge result overwrites it.
	 */
	int coinBalance;

	private void showCoinBuyDialog() {
		// The dialog is built once; its buy action either starts a payment or sends a logged-out
		// user to the login screen.
		if (coinBuyDialog == null) {
			coinBuyDialog = new BuyChapterDialog(this,
					new BuyChapterDialog.OnCoinBuyListener() {

						@Override
						public void onBuy(String appendcoin, int price) {
							if (appContext.isUserLogged()) {
								coinBuyDialog.dismiss();
								// Request code 100 is what onActivityResult matches to pick up the
								// new balance.
								PayLauncher payLauncher = new PayLauncher();
								payLauncher.startPay(BookChapterActivity.this,
										appContext.getChannel(),
										"" + appendcoin, price, 100);
							} else {
								startActivity(new Intent(
										BookChapterActivity.this, LoginUI.class));
							}
						}

						@Override
						public void onClose() {
						}
					});
		}
		payChapters.clear();
		payChapters.add(currentChapter);
		coinBuyDialog.bindData(bookTitle, "" + coinBalance,
				currentChapter.getName(), payChapters, payDialogBean,
				discountRate);

		// Logged-in users first load the goods list; the dialog is then shown from the response
		// handler instead of here.
		if (appContext.isUserLogged()) {// 登录状态才能上传协议
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("userid", appContext.getUserId());
			data.put("ui", 0);
			data.put("ui_id", 0);
			if(httpSession==null){
				httpSession = new RequestQueue(this);
			}

			RequestBuilder builder = new RequestBuilder(this);
			builder.setParams(data);
			builder.setUrl(ApiUrls.CHANGE_GOODS_URL);
			
			RequestCallback mRequestCallback = new RequestCallback() {

				@Override
				protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
					Gson gson = new Gson();
					BaseBean<ChangeGoodsBean> _obj = gson.fromJson(content,
							new TypeToken<BaseBean<ChangeGoodsBean>>() {
							}.getType());

					// The goods are set and the dialog shown directly in parseResponse, and only
					// when the list is present and the screen is not finishing.
					ChangeGoodsBean o = _obj.getData();
					ArrayList<PayBean> list = o.getData();
					if (list != null) {
						coinBuyDialog.setGoods(list);
						if (!isFinishing()) {
							coinBuyDialog.show();
						}
					}
					// Returns null because all the work is done here; the success and failure
					// callbacks below are empty.
					return null;
				}
				
				@Override
				public void onSuccess(Object result, RequestError error) {
				}
				
				@Override
				public void onFailure(HttpResponse response, RequestError error) {
				}
				
				@Override
				public void onError(HttpResponse response, RequestError error) {
				}
				
				@Override
				public void onFinish(boolean cancel, RequestError error) {
				}
				
				@Override
				public void onStart(RequestError error) {
				}
			};

			httpSession.add(builder, mRequestCallback);
		} else {
			// Logged-out users see the dialog without a goods list; isFinishing guards against
			// showing it on a closing screen.
			if (!isFinishing()) {
				coinBuyDialog.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Matches the request code used when starting a recharge; a null intent leaves the balance
		// unchanged and shows no toast.
		if (requestCode == 100 && data != null) {
			String cur_coin = data.getStringExtra("cur_coin");
			if (cur_coin != null) {
				coinBalance = Integer.parseInt(cur_coin);
			}
			Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
			// Re-runs the price check with the new balance, so a large enough recharge goes on to
			// the auto-buy dialog or a direct payment.
			handlePayState(payDialogBean);
		}
	}

	PayReadDialog autoBuyDialog;
	int chapterPrice;
	PayDialogBean payDialogBean;
	/**
	 * Set by a chapter tap, consumed and cleared by onResume.
	 */
	private boolean needRefreshOnResume=false;

	/**
	 * 使用干币购买
	 */
	private void payWithCoin(final int auto) {
		// Offline, nothing is sent and the buy list is left as it was.
		if (!appContext.isNetworkConnected()) {
			Toast toast = Toast.makeText(this, "网络连接失败，请检查网络设置",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		payChapters.clear();
		payChapters.add(currentChapter);
		// Step one of two: the user id is serialized, encoded and sent to get a pay ident, which
		// confirmBuyChapter then uses.
		final SecrtInfo secrtInfo = new SecrtInfo(
				appContext.getUserId());
		Gson gson = new Gson();
		String json = gson.toJson(secrtInfo);
		final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String en_secrt = aes.encode(json, "REPLACE_WITH_KEY");

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("ident_type", 0);
		data.put("en_secrt", en_secrt);
		data.put("userid", appContext.getUserId());
		data.put("ui", 0);
		data.put("ui_id", 0);
		data.put("sign", QuickAsy.getSign(data));

		HttpRequest3 httpRequest = new HttpRequest3(httpSession,
				this, ApiUrls.PAY_INFO_URL, 2, data,
				new TypeToken<BaseBean<Payinfo>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object result, String msg, int totalPage, int curPage,
							int pageSize) {

						Payinfo payinfo = (Payinfo) result;

						// The returned pay ident is decoded with the same key before being
						// re-encoded for the confirmation call.
						String payident = payinfo.getPay_ident();
						payident = aes.decode(payident, "REPLACE_WITH_KEY");
						confirmBuyChapter(payident, auto);
					}

					@Override
					public void onError(RequestError err) {

					}

					@Override
					public void onFailure(HttpResponse response) {

					}
				});
		httpRequest.setRequestMode(1);
		httpRequest.execute();
	}

	private void confirmBuyChapter(String payident, int auto) {
		PayIdent payIdent = new PayIdent(payident);
		Gson gson = new Gson();
		String json = gson.toJson(payIdent);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String identInfo = aes.encode(json, "REPLACE_WITH_KEY");

		// The list is reused across purchases and cleared so only the cids in payChapters are
		// sent.
		if (selectedCids == null) {
			selectedCids = new ArrayList<Integer>();
		} else {
			selectedCids.clear();
		}
		for (int i = 0; i < payChapters.size(); i++) {
			selectedCids.add(payChapters.get(i).getCid());
		}
		// The cids go to the server as a JSON array string, e.g. [1024] for one chapter.
		String jsonCids = gson.toJson(selectedCids);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("ident_type", 0);
		data.put("en_secrt", identInfo);
		data.put("userid", appContext.getUserId());
		data.put("cid", jsonCids);
		data.put("auto", auto);

		data.put("ui", 0);
		data.put("ui_id", 0);

		// The sign covers every parameter above, including the encoded ident and the auto flag.
		data.put("sign", QuickAsy.getSign(data, "confirm_buy_chapter"));

		HttpRequest3 httpRequest = new HttpRequest3(httpSession,
				this, ApiUrls.CONFIRM_BUY_CHAPTER_URL, 2, data,
				new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object result, String msg, int totalPage, int curPage,
							int pageSize) {
						ConfirmBuyChapterBean data = (ConfirmBuyChapterBean) result;
						ArrayList<Integer> videos = data.getCid();
						// The first cid in the response is opened, using the chapter index from
						// the tap as the page.
						int chapterId = videos.get(0);
						openChapterIfAllowed(bookId, chapterId,
								chapterIndex);
					}

					@Override
					public void onFailure(HttpResponse response) {
						// A code 23 response still opens the first requested chapter; other codes
						// are only logged.
						if(response!=null&&response.getCode()==23){
							if (selectedCids != null && selectedCids.size() > 0) {
								openChapterIfAllowed(bookId, selectedCids.get(0),
										chapterIndex);
							}
						}
						if (response != null) {
							Log.e("error", response.getCode() + response.getMessage());
						}
					}

					@Override
					public void onError(RequestError err) {

					}
				});
		httpRequest.setRequestMode(1);
		httpRequest.execute();
	}

	/**
	 * 重新加载章节列表
	 */
	private void loadChapterList() {
		// Reloads the list for the current book and user; the response text is parsed into a
		// chapter object and handed to handleChapterList.
		HttpClient.get().url(ApiUrls.CHAPTER_LIST_URL)
				.addParam("id", String.valueOf(bookDetail.getBookid()))
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("view_type", String.valueOf(0))
				.sign(true, "get_chapter_list240")
				.build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object chapterListObj, int id) {
						if (chapterListObj != null) {
							BaseBean<CartoonChapterObj> baseBean = (BaseBean<CartoonChapterObj>) GsonUtils.fromJsonToQcBean((String) chapterListObj, CartoonChapterObj.class);
							handleChapterList(baseBean);
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {

					}
				});
	}
	
	/**
	 * 数据处理
	 * 
	 * @param basebean
	 */
	private void handleChapterList(BaseBean<CartoonChapterObj> basebean) {
		// Only code 0 with non-null data and a non-empty list replaces anything; otherwise the
		// shown chapters stay as they were.
		if (basebean != null && basebean.getCode() == 0) {
			CartoonChapterObj data = basebean.getData();
			if (data != null && bookDetail != null) {
				bookDetail.setCdn(data.getCdn()); // 设置CDN
				ArrayList<CartoonBookChapterInfo> list = data.getData();
				int lock_type = data.getLock_type();
				if (list != null && list.size() != 0) {

					// The old list is cleared before the new one is stored, along with the book's
					// CDN and lock type.
					bookDetail.getChapterList().clear();
					bookDetail.setChapterList(list);
					bookDetail.setLock_type(lock_type);
					for (int i = 0; i < list.size(); i++) {
						if (chapterDownloader != null && list != null
								&& list.get(i) != null
								&& list.get(i).getCid() > 0) {

							// Chapters with a positive cid take their page as chapter index and
							// are checked against the download data.
							list.get(i).setChapterIndex(list.get(i).getPage());

							// 是否已下载
							int chapterId = list.get(i).getCid();
							boolean isSelected = chapterDownloader
									.containsDownloadItem(chapterId);
							// Only the downloaded mark 2 is set here; other chapters keep the
							// select value the server sent.
							if (isSelected) {
								list.get(i).setSelect(2); // 已下载
							}
						}
					}
					// 更新到adapter
					sortChapters();
				}
			}
		}
	}

	/**
	 * Posts a message with code 7 on the default EventBus for subscribers that act on a chapter
	 * purchase.
	 */
	private void postUnlockEvent() {
		EventBusMessage<Object> busMessage = new EventBusMessage<>();
		busMessage.setCode(7);
		EventBus.getDefault().post(busMessage);
	}

	/**
	 * Sorts by page from low to high by subtracting page numbers, e.g. pages 3 and 8 give -5, so
	 * page 3 comes first.
	 */
	public class AscPageComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info2 = (CartoonBookChapterInfo) o2;
			return info1.getPage() - info2.getPage();
		}
	}

	/**
	 * Reverses the operands, so pages 3 and 8 give 5 and page 8 comes first.
	 */
	public class DescPageComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info2 = (CartoonBookChapterInfo) o2;
			return info2.getPage() - info1.getPage();
		}
	}
}
