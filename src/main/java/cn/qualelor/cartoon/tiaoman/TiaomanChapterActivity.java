/*
 * An Android screen that lists every chapter of one strip comic and opens the chosen chapter in
 * TiaomanReadActivity. The chapter list comes from the book detail passed in the intent; when that
 * is empty, it comes from a cached copy and then from the network. Each tap is throttled, then
 * sent to the chapter endpoint to check the lock before the reader opens. The purchase paths are a
 * coin-buy dialog, an unlock dialog, or an automatic pay-ident-then-confirm request pair. These
 * paths all read shared fields (currentChapter, coins, price, discount, payDialog,
 * clickedPosition), and all update the same chapters list that backs the adapter.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.StripManDetailAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

public class TiaomanChapterActivity extends BaseActivity {

	/**
	 * Backing list of the adapter. It is reversed in place by the sort toggle, so a list position
	 * always indexes the order currently on screen.
	 */
	ArrayList<CartoonBookChapterInfo> chapters = new ArrayList<CartoonBookChapterInfo>();
	/**
	 * Holds exactly one entry, currentChapter, and is rebuilt before each dialog or pay request
	 * that reads it.
	 */
	ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();
	/**
	 * Reused across confirm requests: it is cleared and refilled from selectedChapters, and read
	 * back in the code-23 failure branch.
	 */
	ArrayList<Integer> cidList;
	private TextView sortButton;
	RequestQueue requestManager;
	PayReadDialog unlockDialog;
	BuyChapterDialog buyDialog;
	PayDialogBean payDialog;
	private CartoonBookDetailInfo bookDetail;
	private ListView chapterListView;
	private boolean toRead;
	CartoonBookChapterInfo currentChapter;
	private PublishCooldown clickThrottle;
	private AppContext appContext;
	/**
	 * Row whose lock type is flipped to UNLOCKED when a purchase or unlock callback succeeds.
	 */
	private int clickedPosition;
	private int price;
	private int coins;
	/**
	 * Multiplier applied to price when the pay dialog reports a discount sale.
	 */
	private double discount;
	/**
	 * Passed as the reader index from every purchase callback, in place of the index computed at
	 * tap time.
	 */
	private int chapterIndex;
	private StripManDetailAdapter adapter;
	private String cdn = "";
	private int readChapterId;
	/**
	 * Offset in dp, converted to pixels before it is used as the list's scroll offset from the
	 * top.
	 */
	private int topOffset = 261;
	/**
	 * Defaults to 0 when the intent lacks the extra; loadChapterList only rejects -1.
	 */
	private int bookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tiaoman_chapter);
		initView();
	}

	private void initView() {
		appContext = AppUtils.getAppContext(this);
		clickThrottle = new PublishCooldown();
		// Taps closer together than two seconds are rejected by tryProceed in the item click
		// listener.
		clickThrottle.setIntervalMillis(2000L);
		
		bookDetail = (CartoonBookDetailInfo) getIntent().getSerializableExtra("cartoonbookdetailinfo");
		bookId  = getIntent().getIntExtra("bookid", 0);
		cdn = getIntent().getStringExtra("cdn");
		toRead = getIntent().getBooleanExtra("isToRead", false);
		if (requestManager == null) {
			requestManager = new RequestQueue(this);
		}
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText("全部章节");
		chapterListView = (ListView) findViewById(R.id.lv_chapter);
		sortButton = (TextView) findViewById(R.id.go_home_page_tv);

		RelativeLayout back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	
		if (bookDetail != null) {

			// The detail's own list is used directly, so reversing chapters reorders what
			// getChapterList returns as well.
			chapters = (ArrayList<CartoonBookChapterInfo>) bookDetail.getChapterList();
		}

		// When opened to read, the list starts reversed relative to the order held in the book
		// detail.
		if (toRead) {
			Collections.reverse(chapters);
		}
		adapter = new StripManDetailAdapter(this,
				bookId, chapters);
		// The click listener ignores taps while the adapter is in state 0 and only acts in state
		// 1.
		adapter.setState(1);
		adapter.setThumbBaseUrl(cdn);
		chapterListView.setAdapter(adapter);
		// Network loading runs only when the intent supplied no chapters; otherwise the passed-in
		// list is shown as is.
		if (chapters.size() == 0) {
			loadChapterList();
		}
		
		sortButton.setText("倒序");
		// The stored read state supplies the chapter id that scrollToReadChapter scrolls to;
		// without one, readChapterId stays 0.
		CartoonBookReadStateInfo bookReadState = appContext.getApiClient().getReadState(appContext.getUserId(),
				bookId);
		if (null != bookReadState) {

			readChapterId = bookReadState.getCid();
		}
		scrollToReadChapter();
		final Drawable deleteAllDrawable = getResources().getDrawable(
				R.drawable.strip_chapter_sort_inverted);
		deleteAllDrawable.setBounds(0, 0,
				deleteAllDrawable.getMinimumWidth(),
				deleteAllDrawable.getMinimumHeight());
		sortButton.setCompoundDrawables(null, null,
				deleteAllDrawable, null);
		
			sortButton.setVisibility(View.VISIBLE);
			sortButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label text doubles as the sort state. Each click swaps the label and
					// icon, reverses chapters in place and refreshes the adapter, so two clicks
					// restore the original order.
					if (sortButton.getText().equals("倒序")) {
						sortButton.setText("正序");
						final Drawable deleteAllDrawable = getResources().getDrawable(
								R.drawable.strip_chapter_sort_positive);
						deleteAllDrawable.setBounds(0, 0,
								deleteAllDrawable.getMinimumWidth(),
								deleteAllDrawable.getMinimumHeight());
						sortButton.setCompoundDrawables(null, null,
								deleteAllDrawable, null);
						if (chapters != null) {
							Collections.reverse(chapters);
						}
						adapter.notifyDataSetChanged();
					} else if (sortButton.getText().equals("正序")) {
						sortButton.setText("倒序");
						final Drawable sortDrawable = getResources().getDrawable(
								R.drawable.strip_chapter_sort_inverted);
						sortDrawable.setBounds(0, 0,
								sortDrawable.getMinimumWidth(),
								sortDrawable.getMinimumHeight());
						sortButton.setCompoundDrawables(null, null,
								sortDrawable, null);
						if (chapters != null) {
							Collections.reverse(chapters);
						}
						adapter.notifyDataSetChanged();
					}
					// Runs after either branch so the list scrolls back to the last-read chapter
					// after the reorder.
					scrollToReadChapter();
				}
			});
			
		
		adapter.setItemClickListener(new StripManDetailAdapter.OnItemClickListener() {

		
			@Override
			public void onItemClick(final int position) {
				HashMap<String, String> eventMap = new HashMap<String, String>();
				eventMap.put("条漫主页_章节按钮", "条漫主页_章节按钮");
				EventTracker.trackEvent(TiaomanChapterActivity.this, eventMap, "event_verticalcomic_home_chapter_pv", "event_verticalcomic_home_chapter_uv", 231);

				if (adapter.getState() == 0) {
					return;
				}

				// Runs after the state-0 check, so taps in state 0 do not use up the throttle
				// window.
				if (!clickThrottle
						.tryProceed(TiaomanChapterActivity.this)) {
					return;
				}
				if (adapter.getState() == 1) {

					// When offline, a chapter opens straight in the reader only if isNotSelect()
					// is true; any other chapter just gets the network-failure toast.
					if (!appContext.isNetworkConnected()) {
						if (chapters.get(position).isNotSelect()) {
							// The index counts from the end of the displayed list; for example, 10
							// chapters and position 3 give index 7.
							int index = chapters.size() - position;
							System.out.println("index-----" + index);
							openReaderByCid(bookId,
									chapters.get(position).getCid(), index);
						} else {

							AppUtils.showToast(TiaomanChapterActivity.this,
									"网络连接失败，请检查网络设置", 2000);
						}

					} else {
						int index = chapters.size() - position;
						System.out.println("index-----" + index);
						// Saved so asynchronous unlock and purchase callbacks know which row to
						// mark unlocked.
						clickedPosition = position;
						CartoonBookChapterInfo chapter = chapters
								.get(position);
						checkLockAndOpen(chapter, index);
					}
				}

			}
		});

	}

	/**
	 * With a discount sale, the coin check uses price times discount: price 50 and discount 0.8
	 * need 40 coins. With enough coins, is_auto 0 shows the unlock dialog and any other value pays
	 * directly through requestPayIdent. Otherwise the buy dialog is shown.
	 */
	private void handlePayState(PayDialogBean payDialog) {
		
		
		if (payDialog.getDiscount_sale() > 0) {				
			if(coins >= price*discount){
				if(payDialog.getIs_auto()==0){					
					showUnlockDialog();
				}else{	
					requestPayIdent(payDialog.getIs_auto());
				}
			}else{
				showBuyDialog();
			}
		}else{
			if(coins>=price){
				if(payDialog.getIs_auto()==0){
					showUnlockDialog();
				}else{				
					requestPayIdent(payDialog.getIs_auto());
				}
			}else{
				showBuyDialog();
			}
		}
		
	}

	private void showBuyDialog() {
		
		// The dialog and its listener are built once and reused, so later calls only refresh its
		// data.
		if (buyDialog == null) {
			buyDialog = new BuyChapterDialog(mThis,
					new BuyChapterDialog.OnCoinBuyListener() {

				
						@Override
						public void onCancel() {

						}

						@Override
						public void onBuy(String payId, int payWay) {
							// Buying requires a logged-in user; otherwise the login screen opens
							// and the dialog stays up.
							if(appContext.isUserLogged()==true){
								buyDialog.dismiss();
								PayLauncher launcher = new PayLauncher();
								// The pay id goes to PayLauncher with request code 100 and the
								// chosen pay way.
								launcher.startPay(mThis, appContext.getChannel(), payId + "", payWay, 100);
							}else{
								startActivity(new Intent(mThis,LoginUI.class));
							}
						}
					});
		}
		selectedChapters.clear();
		selectedChapters.add(currentChapter);
		// Needs bookDetail and currentChapter to be non-null, since their getters are called here.
		buyDialog.setData(bookDetail.getTitle(), "" + coins,
				currentChapter.getName(), selectedChapters, payDialog,discount);
		
		// For logged-in users, the goods list is fetched first and the dialog is shown only after
		// a non-null pay list is parsed. Logged-out users see the dialog at once, with no pay list
		// set.
		if(appContext.isUserLogged()){
			HashMap<String, Object> paramMap = new HashMap<>();
			paramMap.put("userid", appContext.getUserId());
			paramMap.put("ui", 0);
			paramMap.put("ui_id", 0);
			if (requestManager == null) {
				requestManager = new RequestQueue(mThis);
			}
			RequestBuilder requestBuilder = new RequestBuilder(mThis);
			requestBuilder.setParams(paramMap);
			requestBuilder.setUrl(ApiUrls.CHANGE_GOODS);
			RequestCallback callback = new RequestCallback() {
				
				@Override
				protected HttpResponse parseResponse(String msg, HttpResponse res) throws Exception {					
					BaseBean<ChangeGoodsBean> realResult=null;
					realResult = new Gson()
							.fromJson(
									msg,
									new TypeToken<BaseBean<ChangeGoodsBean>>() {

									}.getType());

					// Both the wrapper and its inner ChangeGoodsBean must be present, since
					// getData is chained twice.
					ArrayList<PayBean> payBeans = realResult.getData().getData();
					if (payBeans != null) {
						buyDialog.setPayList(payBeans);					
						buyDialog.show();
					}
					// All dialog work is done inside the parse step, so no response object is
					// passed on to onSuccess.
					return null;
				}
				
				@Override
				public void onFinish(boolean arg0, RequestError arg1) {
					
				}
				
				@Override
				public void onFailure(HttpResponse arg0, RequestError arg1) {
					
				}
				
				@Override
				public void onStart(RequestError arg0) {
					
				}
				
				@Override
				public void onError(HttpResponse arg0, RequestError arg1) {
					
				}
				
				@Override
				public void onSuccess(Object arg0, RequestError arg1) {
					
				}
			};
			requestManager.add(requestBuilder, callback );
		}else{
			buyDialog.show();
		}
		
	}

	/**
	 * Step one of automatic payment: the user id is wrapped in SecrtInfo, serialized to JSON,
	 * AES-encoded and signed. The decoded pay_ident from the reply then feeds confirmBuyChapters,
	 * which is the only way the confirm step is reached here.
	 */
	private void requestPayIdent(int is_auto) {
		if (!appContext.isNetworkConnected()) {

			Toast.makeText(mThis, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}
		// Refilled now so that confirmBuyChapters, which runs later in the callback, builds its
		// cid list from this chapter.
		selectedChapters.clear();
		selectedChapters.add(currentChapter);
		SecrtInfo secrt = new SecrtInfo(appContext.getUserId());
		Gson gson = new Gson();
		String secrtInfoJson = gson.toJson(secrt);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String secrtInfoJsonEncoded = aes.encode(secrtInfoJson,
				"YOUR_AES_KEY");
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("ident_type", 0);
		paramMap.put("en_secrt", secrtInfoJsonEncoded);
		paramMap.put("userid", appContext.getUserId());
		paramMap.put("ui", 0);
		paramMap.put("ui_id", 0);

		// Put last so the map handed to getSign already holds every other parameter.
		paramMap.put("sign", QuickAsy.getSign(paramMap));
		HttpRequest3 httpRequest3 = new HttpRequest3(requestManager, mThis,
				ApiUrls.PAY_INFO, 2, paramMap,
				new TypeToken<BaseBean<Payinfo>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onFail(HttpResponse res) {

					}

					@Override
					public void onError(RequestError error) {

					}

					@Override
					public void onSuccess(Object obj, String strMessage,
							int mPageNo, int mPageSize, int total) {
						Payinfo payinfo = (Payinfo) obj;
						String info = payinfo.getPay_ident();
						// The same codec and key that encoded the request decode the returned pay
						// identity.
						String decrypt = aes.decode(info,
								"YOUR_AES_KEY");
						confirmBuyChapters(decrypt, is_auto);
					}
				});
		httpRequest3.setMethod(1);
		httpRequest3.execute();
	}

	/**
	 * Step two of automatic payment: the decoded pay identity is re-encoded inside a PayIdent. It
	 * is sent with the chapter ids as a JSON array, for example [1203], and the auto flag.
	 */
	private void confirmBuyChapters(String pay_ident, int is_auto) {
		PayIdent logSecrt = new PayIdent(pay_ident);
		Gson gson = new Gson();
		String confirmingChapterJson = gson.toJson(logSecrt);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String secrtInfoJsonEncoded = aes.encode(confirmingChapterJson,
				"YOUR_AES_KEY");
		if (cidList == null) {

			cidList = new ArrayList<Integer>();
		} else {
			cidList.clear();
		}
		// selectedChapters holds one entry at this point, so cidList ends up with a single id.
		for (int i = 0; i < selectedChapters.size(); i++) {

			cidList.add(selectedChapters.get(i).getCid());
		}
		String jsonCidList = gson.toJson(cidList);
		Map<String, Object> paramMap = new HashMap<>();

		paramMap.put("ident_type", 0);
		paramMap.put("en_secrt", secrtInfoJsonEncoded);
		paramMap.put("userid", appContext.getUserId());
		// 购买章节
		paramMap.put("cid", jsonCidList);
		paramMap.put("auto", is_auto);
		paramMap.put("ui", 0);
		paramMap.put("ui_id", 0);
		paramMap.put("sign", QuickAsy.getSign(paramMap,
				"confirm_buy_chapter"));
		HttpRequest3 httpRequest3 = new HttpRequest3(requestManager, mThis,
				ApiUrls.CONFIRM_BUY_CHAPTER, 2, paramMap,
				new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onFail(HttpResponse res) {
						if(res!=null){
							// Failure code 23 is handled like success: the tapped row is marked
							// unlocked and the first requested cid opens in the reader.
							if(res.getCode()==23){
								chapters.get(clickedPosition).setLock_type(LockType.UNLOCKED);
								adapter.notifyDataSetChanged();
								
								if(cidList!=null&&cidList.size()>0){
									openReaderByCid(bookId, cidList.get(0), chapterIndex);
								}
							}
						}
						Log.e("error", res.getCode()+res.getMessage());
					}

					@Override
					public void onError(RequestError error) {

					}

					@Override
					public void onSuccess(Object obj, String strMessage,
							int mPageNo, int mPageSize, int total) {
						ConfirmBuyChapterBean confirmChapter = (ConfirmBuyChapterBean) obj;
						ArrayList<Integer> confirmedChapter = confirmChapter
								.getCid();
						// On success, the tapped row is unlocked and the first cid confirmed by
						// the server is opened.
						chapters.get(clickedPosition).setLock_type(LockType.UNLOCKED);
						adapter.notifyDataSetChanged();
						int cid = confirmedChapter.get(0).intValue();
						openReaderByCid(bookId, cid, chapterIndex);

					}
				});
		httpRequest3.setMethod(1);
		httpRequest3.execute();
	}

	/**
	 * The dialog is built once; its listener marks the tapped row unlocked and opens the first
	 * bought cid, while the data is rebound on every call.
	 */
	private void showUnlockDialog() {

		if (unlockDialog == null) {

			unlockDialog = new PayReadDialog(mThis,
					new PayReadDialog.BuyChapterListener() {

						@Override
						public void onBought(ArrayList<Integer> cidList) {

							int cid = cidList.get(0).intValue();
							Toast.makeText(mThis, "解锁成功", Toast.LENGTH_SHORT).show();
							chapters.get(clickedPosition)
									.setLock_type(LockType.UNLOCKED);
							adapter.notifyDataSetChanged();

							openReaderByCid(bookId, cid, chapterIndex);
						}

					});
		}

		selectedChapters.clear();
		selectedChapters.add(currentChapter);
		unlockDialog.bindData(bookDetail.getTitle(), "" + coins,
				discount, currentChapter.getName(), selectedChapters, payDialog);
		unlockDialog.show();

	}

	/**
	 * Requests the chapter from the server before opening it. The raw body is passed on untouched,
	 * and the "data" field is parsed as a LockChapterBean. When is_reduce is 1 the row is marked
	 * UNLOCKED. A non-empty image list then opens the reader through openReaderByChapter;
	 * otherwise it opens by cid.
	 */
	private void checkLockAndOpen(final CartoonBookChapterInfo chapter,final int index) {

		if (requestManager == null) {
			requestManager = new RequestQueue(this);
		}
		int userId = appContext.getUserId();
		
		final HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("userid", userId);
		paramMap.put("cid", chapter.getCid());
		// Unlike the pay requests, which send 0, this request sends the page name as ui.
		paramMap.put("ui", mPageName);
		paramMap.put("ui_id", 0);
		paramMap.put("sign", QuickAsy.getSign(paramMap,
				"get_chapter_240"));
		RequestBuilder request = new RequestBuilder(this);
		request.setParams(paramMap);
		request.setUrl(ApiUrls.GET_CHAPTER);
		RequestCallback callback = new RequestCallback() {
			
			@Override
			protected HttpResponse parseResponse(String msg, HttpResponse res) throws Exception {	
				// Wraps the raw message string with code 0 so onSuccess receives the unparsed JSON
				// text.
				HttpResponse result = new HttpResponse();
				res.setBody(res.getBody());
				result.setData(msg);
				result.setCode(0);
				return result;				
			}
			
			@Override
			public void onFinish(boolean arg0, RequestError arg1) {
				
			}
			
			@Override
			public void onStart(RequestError arg0) {
				
			}
			
			@Override
			public void onError(HttpResponse arg0, RequestError arg1) {
				
			}
			
			@Override
			public void onSuccess(Object body, RequestError arg1) {
				try {
					String result = new JSONObject(body.toString()).getString("data");
					
					ArrayList<BookImageInfo> bookImageList = null;
					Gson gson = new Gson();
					LockChapterBean bean = gson.fromJson(result,
							new TypeToken<LockChapterBean>() {
							}.getType());
					bookImageList = bean.getData();
					if(bean.getIs_reduce()==1){
						chapters.get(clickedPosition)
								.setLock_type(LockType.UNLOCKED);
						adapter.notifyDataSetChanged();
						Toast.makeText(mThis, "解锁成功", Toast.LENGTH_SHORT).show();
					}
					
					if (bookImageList != null && bookImageList.size() != 0) {
						openReaderByChapter(bookId, chapter, index);
					} else {
						openReaderByCid(bookId, chapter.getCid(), index);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}
			
			@Override
			public void onFailure(HttpResponse response, RequestError error) {
				Log.e("error", response.getCode()+response.getMessage());	
			}
		};
		requestManager.add(request, callback );


	}
	

	/**
	 * changeOrder is true only for index 0 while the label reads "正序"; every other case yields
	 * false. Title and thumbnail fall back to empty strings when no book detail was passed in.
	 */
	protected void openReaderByCid(int bookId,
			int cid, int index) {

		boolean changeOrder = true;
		if (index == 0 && sortButton.getText().toString().equals("正序")) {
			changeOrder = true;

		} else if (index == chapters.size() - 1
				&& sortButton.getText().toString().equals("倒序")) {
			changeOrder = false;

		} else {
			changeOrder = false;
		}
		// In read mode this screen is removed from the activity stack before the reader starts.
		if (toRead) {
			ActivityStack.getInstance().removeActivity(this);
		}
		String title = "";
		String imageUrl = "";
		if (bookDetail != null) {
			title = bookDetail.getTitle();
			imageUrl = bookDetail.getThumb();
		}
		TiaomanReadActivity.launchReader(bookId, cid, index, changeOrder,
				this, title, imageUrl,null,false);

	}
	/**
	 * Same order flag and title logic as openReaderByCid. It also posts an EventBus message with
	 * code 15 carrying the chapter name before launching. Nothing happens for a null chapter.
	 */
	protected void openReaderByChapter(int bookId,
			CartoonBookChapterInfo chapterInfo, int index) {

		boolean changeOrder = true;
		if (index == 0 && sortButton.getText().toString().equals("正序")) {
			changeOrder = true;

		} else if (index == chapters.size() - 1
				&& sortButton.getText().toString().equals("倒序")) {
			changeOrder = false;

		} else {
			changeOrder = false;
		}
		if (toRead) {
			ActivityStack.getInstance().removeActivity(this);
		}
		String title = "";
		String imageUrl = "";
		if (bookDetail != null) {
			title = bookDetail.getTitle();
			imageUrl = bookDetail.getThumb();
		}
		if (chapterInfo != null) {
			EventBusMessage<String> eventBusMessage = new EventBusMessage<String>();
			eventBusMessage.setCode(15);
			eventBusMessage.setMessage(chapterInfo.getName());
			EventBus.getDefault().post(eventBusMessage);
			TiaomanReadActivity.launchReader(bookId, chapterInfo.getCid(),
					index, changeOrder, this, title, imageUrl,null,false);
		}

	}

	/**
	 * Shows the cached chapter JSON at once if present (cache key bookId with type 2), then always
	 * requests a fresh list. The fresh list replaces the cache, the adapter data and the book
	 * detail's list.
	 */
	private void loadChapterList() {

		if (bookId == -1) {
			AppUtils.showToastRes(this, R.string.CartoonBookId_Error);
		} else {
			CacheManager manager = appContext.getImageManager();
			String chapterListJson = manager.getCachedJson(bookId, 2);
			Gson gson = new Gson();
			CartoonChapterObj chapterList;

			if (!TextUtils.isEmpty(chapterListJson)) {

				chapterList = gson.fromJson(chapterListJson,
						CartoonChapterObj.class);
				if (chapterList != null) {
					if (chapterList.getCdn() != null) {
						adapter.setThumbBaseUrl(chapterList.getCdn());
					}
					ArrayList<CartoonBookChapterInfo> bookChapterInfos = chapterList
							.getData();
					if (bookChapterInfos != null) {
						chapters.clear();
						chapters.addAll(bookChapterInfos);
						adapter.notifyDataSetChanged();
					}
				}
			}
				int userId = 0;
				userId = appContext.getUserId();
				HashMap<String, String> paramMap = new HashMap<>();
				paramMap.put("id", bookId + "");
				paramMap.put("userid", userId + "");
				paramMap.put("view_type", "1");
				GetRequestBuilder getBuilder = HttpClient.get().url(ApiUrls.CHAPTER_LIST);
				getBuilder.params(paramMap).sign(true,"get_chapter_list240").build().execute(new ResultCallback2() {
					
					public void handleResponse(String response, int id) {

						Gson gson = new Gson();
						try {
							BaseBean<CartoonChapterObj> realResult = gson.fromJson(response,
									new TypeToken<BaseBean<CartoonChapterObj>>() {
									}.getType());
							CartoonChapterObj chapterList = realResult.getData();
							if (chapterList != null) {
								CacheManager manager = appContext
										.getImageManager();
								String chapterListJson = gson.toJson(chapterList);

								// Stores the re-serialized list under the same key read above,
								// with 120 as the lifetime argument.
								manager.saveCache(bookId, 2,
										chapterListJson, 60 * 2L);
								if (chapterList != null) {
									adapter.setThumbBaseUrl(chapterList.getCdn());
									int lockType = chapterList.getLock_type();
									// The list-level lock type from the server sets the adapter's
									// user permission.
									adapter.setUserPermission(lockType);
									if (chapters != null) {
										chapters.clear();
										if (chapterList.getData() != null) {
											chapters.addAll(chapterList.getData());
										}

										if (bookDetail != null) {
											bookDetail.setChapterList(chapters);
										}

										adapter.setChapters(chapters);
										// Store the fresh chapter list locally off the UI thread
										final ArrayList<CartoonBookChapterInfo> chaptersToSave = new ArrayList<CartoonBookChapterInfo>(chapters);
										Thread t = new Thread(new Runnable() {

											@Override
											public void run() {
												Thread.currentThread();
												// Stored chapters for the book are cleared first,
												// then rewritten one by one with a 100 ms pause
												// between saves; an interrupt ends the loop early.
												appContext
														.getApiClient()
														.clearChapters(bookId);
												try {
													for (int i = 0; i < chaptersToSave
															.size(); i++) {
														appContext
																.getApiClient()
																.saveChapter(bookId,
																chaptersToSave.get(i));
														Thread.sleep(100);
													}
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										});
										t.start();
									}
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onAfter(int id) {
						super.onAfter(id);
					}
					
					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						// The toast tells a missing connection apart from other load failures.
						if (!NetworkUtils
								.isNetworkAvailable(TiaomanChapterActivity.this)) {
							AppUtils.showToast(TiaomanChapterActivity.this,
									"网络连接失败，请检查网络设置", 2000);
						} else {
							AppUtils.showToast(TiaomanChapterActivity.this,
									"章节加载失败，请稍后重试", 2000);
						}
					}
					
					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String) response, id);
					}
				});
				
			}
	}
	
	 /**
	  * Dismisses the dialog only if it is showing, and ignores any exception from that step. It
	  * then always calls cancel on a non-null dialog.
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
	 
	 /**
	  * Cancels and stops the request queue and nulls it, then closes both purchase dialogs.
	  */
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		if(requestManager!=null){
			requestManager.cancelAll();
			requestManager.stop();
			requestManager = null;
		}
		dismissDialog(buyDialog);
		dismissDialog(unlockDialog);
	}
	 
		/**
		 * Scans bookDetail's chapter list, capped at the length of chapters, and returns one plus
		 * the position of the last match. For example, a cid at position 4 gives 5; no match or an
		 * empty list gives 0.
		 */
		private int findChapterIndex(int cid) {
			int selection = 0;

			if (bookDetail != null && bookDetail.getChapterList() != null
					&& bookDetail.getChapterList().size() > 0
					&& chapters != null && chapters.size() > 0) {
				int size = chapters.size();

				for (int i = 0; i < size; i++) {
					if (i < bookDetail.getChapterList().size()) {
						if (cid == bookDetail.getChapterList().get(i).getCid()) {
							selection = i + 1;
						}
					}

				}
			}

			return selection;
		}

		/**
		 * Scrolls so the row found for the last-read chapter sits the converted topOffset pixels
		 * below the list top.
		 */
		private void scrollToReadChapter() {
			int selection = findChapterIndex(readChapterId);
			chapterListView.setSelectionFromTop(selection,
					(int) DensityUtils.dpToPx(this, topOffset));
		}
}
