package cn.qualelor.cartoon.imagepages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.dialog.PayLockDialog;
import cn.qualelor.cartoon.dialog.ShareDialog2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.comment.CartoonAllCommentActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util2.EventTracker;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMShareAPI;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 章节图片分页Activity
 */
public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
		ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener, TextWatcher{
	
	public static final String IMAGES_KEY = "images";
	int currentChapterId = -1;
	private CoinDialog goodsPayDialog;	//二代金币购买Dialog
	private PayLockDialog coinPayDialog;	//二代金币购买Dialog
	int dialogStyle = 1;
	private CartoonBookDetailInfo bookDetail;
	long delayMillis = 100L;
	TextView pageCountView ;
	private TextView commentBadge;
	TextView chapterNameView2;

	int bookId = -1;	//漫画书ID
	int chapterId = -1;	//章节ID
	ArrayList<CartoonBookChapterInfo> chapterList = null;
	private ShareDialog2 fontDialog;
	ImagePageLoader chapterLoader;
	private boolean canFinish = true;
	private BuyDialog menuDialog;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;

	ViewPager.OnPageChangeListener pageChangeListener;
	PageAdapter autoPlayController;
	View containerView;
	TextView labelView;
	RadioButton firstRadio;
	RadioGroup radioGroup;
	RadioButton secondRadio;
	int position;

	PayDialogBean payBean;
	boolean autoPay;
	boolean barrageShown;
	int chapterIndex;
	RequestQueue requestQueue;

	ArrayList<CartoonBookChapterInfo> chapterInfos = new ArrayList<CartoonBookChapterInfo>();

	/**
	 * 按章节序号排序
	 */
	public class ChapterIndexComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o2;
			return info.getChapterIndex() - info1.getChapterIndex();
		}
	}

	/**
	 * 弹幕按钮
	 */
	private class BarrageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			HashMap<String, String> hashMap = new HashMap<String,String>();
			hashMap.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackEvent(ImagePagerActivity.this, hashMap,
					"event_cartoon_details_barrage_pv", "event_cartoon_details_barrage_uv", 222);
			
			if(barrageShown2){
				hideBarrageInput();
			}else{
				showBarrageInput();
			}
		}
		
	}

	enum FlyState {
		Fly_Idle,
		Fly_Open,
		Fly_Close
	}

	/**
	 *显示解锁弹窗 
	 */
	private void showUnlockDialog(final int chapterId,final double chapterCoin,final boolean autoPay,final boolean barrageShown,int chapterIndex){
		if(menuDialog == null){
			if(menuDialog == null){
				menuDialog = new BuyDialog(this);
			}
			final int index = chapterIndex;
			menuDialog.setListener(new BuyDialog.BuyDialogListener() {

				@Override
				public void onUnlock(ArrayList<Integer> pageList) {
					postRefreshMessage();
					pageList.get(0).intValue();
					Toast.makeText(ImagePagerActivity.this, "解锁成功", Toast.LENGTH_SHORT).show(); 
					//重新加载漫画
					loadChapter(0, autoPay, barrageShown, index);
				}

				@Override
				public void onCancel() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					menuDialog.dismiss();
					finish();
				}
			});
			menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						menuDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		if(fontDialog == null){
			fontDialog = new ShareDialog2(this);
			final int index = chapterIndex;
			fontDialog.setListener(new ShareDialog2.UnlockGiftListener() {

				@Override
				public void onUnlock(ArrayList<Integer> pageList) {
					postRefreshMessage();
					pageList.get(0).intValue();
					Toast.makeText(ImagePagerActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
					//重新加载漫画
					loadChapter(0, autoPay, barrageShown, index);
				}

				@Override
				public void onCancel() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					fontDialog.dismiss();
					finish();
				}
			});
			fontDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						fontDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		
		if(!barrageShown){
			chapterIndex = getTargetChapterIndex();
		}
		if(chapterList != null && chapterIndex < chapterList.size() && chapterIndex>0){
			chapterInfos.clear();
			chapterInfos.add(chapterList.get(chapterIndex));
		}
		
		if(dialogStyle == 1){
			//Dialog
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
						
				@Override
				public void run() {
					try{
						if(!ImagePagerActivity.this.isFinishing()){
							loading = false;
							menuDialog.show();
							menuDialog.bindData(""+chapterId, chapterCoin,payBean);
							String count = commentBadge.getText().toString();
							if(!TextUtils.isEmpty(count)){
								menuDialog.updateCommentCount(count);
							}
						}
					}catch(Exception e){
						finish();
					}
				}
			}, 100L);
		
		}else{
			//Dialog2
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
						
				@Override
				public void run() {
					try{
						if(!ImagePagerActivity.this.isFinishing()){
							loading = false;
							fontDialog.show();
							fontDialog.bindData(""+chapterId, chapterCoin,payBean);
							String count = commentBadge.getText().toString();
							if(!TextUtils.isEmpty(count)){
								fontDialog.updateCommentCount(count);
							}
						}
					}catch(Exception e){
						finish();
					}
				}
			}, 100L);
		}
	}
	/**
	 *显示购买页弹窗 
	 */
	private void showPayDialog(final int chapterId,final boolean autoPay,final boolean barrageShown,final int chapterIndex,final double chapterCoin){
		if(goodsPayDialog == null){
			goodsPayDialog = new CoinDialog(this);
			goodsPayDialog.setListener(new CoinDialog.CoinDialogListener() {

				@Override
				public void onPay(String goodId, int coin) {
					
					if(appContext.isUserLogged()){
						PayLauncher payLauncher = new PayLauncher();
						payLauncher.startPay(ImagePagerActivity.this, appContext.getChannel(), ""+goodId,coin,100);
					}else{
						startActivity(new Intent(ImagePagerActivity.this,LoginUI.class));
					}
					
				}

				@Override
				public void onCancel() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					goodsPayDialog.dismiss();
					finish();
				}
			});
			
			goodsPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						goodsPayDialog.dismiss();
						finish();
					}
					return false;
				}
			});
			
		}
		if(coinPayDialog == null){
			coinPayDialog = new PayLockDialog(this);
			coinPayDialog.setListener(new PayLockDialog.OnPayLockListener() {

				@Override
				public void onLockClick(String goodId,int coin) {
					
					if(appContext.isUserLogged()){
						PayLauncher payLauncher = new PayLauncher();
						payLauncher.startPay(ImagePagerActivity.this, appContext.getChannel(), ""+goodId,coin,100);
					}else{
						startActivity(new Intent(ImagePagerActivity.this,LoginUI.class));
					}
					
				}

				@Override
				public void onCommentClick() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onBackClick() {
					coinPayDialog.dismiss();
					finish();
				}
			});
			
			coinPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						coinPayDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		this.autoPay = autoPay;
		this.barrageShown = barrageShown;
		this.chapterIndex = chapterIndex;
		int index = chapterIndex;
		if(!barrageShown){
			index = getTargetChapterIndex();
		}
		chapterInfos.clear();
		if(chapterList != null && index>=0){
			if(index < chapterList.size()){
				chapterInfos.add(chapterList.get(index));
			}
		}
		
		if(dialogStyle == 1){
		}
		if(appContext.isUserLogged()){
			//已登录时请求兑换列表
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("userid", appContext.getUserId());
			params.put("ui", 0);
			params.put("ui_id", 0);
			if(requestQueue == null){
				requestQueue = new RequestQueue(this);
			}
			RequestBuilder builder = new RequestBuilder(this);
			String url = ApiUrls.GOODS_CHANGE_URL;
			builder.setParams(params);
			builder.setUrl(url);
			RequestCallback callback = new RequestCallback() {
				
				@Override
				protected HttpResponse parseResponse(String jsonString,
						HttpResponse response) throws Exception {

					Gson gson = new Gson();
					Type type = new TypeToken<BaseBean<ChangeGoodsBean>>() {}.getType();  
					BaseBean<ChangeGoodsBean> changeGoodsBean = gson.fromJson(jsonString, type);
					ChangeGoodsBean data = changeGoodsBean.getData();
					final ArrayList changeGoods = data.getData();
					if(changeGoods != null){
						if(dialogStyle == 1){
							//Dialog
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
										
								@Override
								public void run() {
									try{
										if(!ImagePagerActivity.this.isFinishing()){
											loading = false;
											goodsPayDialog.show();
											goodsPayDialog.setPayList(changeGoods);
											String chapterIdStr = (""+chapterId);
											goodsPayDialog.bindData(chapterIdStr,chapterInfos,payBean,chapterCoin);
											//评论数
											String commentCount = commentBadge.getText().toString();
											if(!TextUtils.isEmpty(commentCount)){
												goodsPayDialog.updateCommentCount(commentCount);
											}
										}
									}catch(Exception e){
										finish();
									}
								}
							}, 100L);
						
						}else{
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
										
								@Override
								public void run() {
									try{
										if(!ImagePagerActivity.this.isFinishing()){
											loading = false;
											coinPayDialog.show();
											coinPayDialog.setPayList(changeGoods);
											String chapterIdStr = (""+chapterId);
											coinPayDialog.bindData(chapterIdStr,chapterInfos,payBean,chapterCoin);
											String commentCount = commentBadge.getText().toString();
											if(!TextUtils.isEmpty(commentCount)){
												coinPayDialog.updateCommentCount(commentCount);
											}
										}
									}catch(Exception e){
										finish();
									}
								}
							}, 100L);
						}
					}
					
					return null;
				}
				
				@Override
				public void onStart(RequestError error) {
					
				}
				
				@Override
				public void onSuccess(Object progress, RequestError error) {
					
				}
				
				@Override
				public void onFailure(HttpResponse response, RequestError error) {
					
				}
				
				@Override
				public void onError(HttpResponse response, RequestError error) {
					
				}
				
				@Override
				public void onFinish(boolean success, RequestError error) {
					
				}
			};
			requestQueue.add(builder, callback);
		}else{
			if(dialogStyle == 1){
				if(goodsPayDialog != null){
					if(!goodsPayDialog.isShowing() && !ImagePagerActivity.this.isFinishing()){
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
									
							@Override
							public void run() {
								try{
									if(!ImagePagerActivity.this.isFinishing()){
										loading = false;
										goodsPayDialog.show();
									}
								}catch(Exception e){
									finish();
								}
							}
						}, 100L);
					}
				}
			
			}else{
				if(coinPayDialog != null){
					if(!coinPayDialog.isShowing()){
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
									
							@Override
							public void run() {
								try{
									if(!ImagePagerActivity.this.isFinishing()){
										loading = false;
										coinPayDialog.show();
									}
								}catch(Exception e){
									finish();
								}
							}
						}, 100L);
					}
					
				}
			}
			
		}
	}
	
	private AppContext appContext;
	
	private boolean loading;

	/**
	 * 打开全部评论页面
	 * @param showCommentBox 评论数为0时是否显示评论输入框
	 */
	private void openComments(boolean showCommentBox) {
		Intent intent = new Intent(ImagePagerActivity.this,CartoonAllCommentActivity.class);
		intent.putExtra("bookid",bookId);
		if(bookDetail != null){
			intent.putExtra("bookinfo", bookDetail);
		}
		intent.putExtra("chapterid", chapterId);
		intent.putExtra("chaptername", chapterNameView2.getText().toString());
		int commentCount =0;
		try{
			commentCount = Integer.parseInt(commentBadge.getText().toString());
		}catch(Exception e){
			
		}
		
		intent.putExtra("type", 0);
		if(commentCount == 0){
			if(showCommentBox){
				if(appContext.isUserLogged()){
					String token = appContext.getUserToken();
					if(TextUtils.isEmpty(token)){
						//重新登录
						AppUtils.showLoginTip(ImagePagerActivity.this);
					}else{
						intent.putExtra("isShowCommentBox", showCommentBox);
						startActivity(intent);
					}
				}else{
					AppUtils.jumpTo(ImagePagerActivity.this, LoginUI.class);
				}
			}else{
				startActivity(intent);
			}
		}else{
			startActivity(intent);
		}
	}

	/**
	 * 支付回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100){
			if(data != null){
				String curCoin = data.getStringExtra("cur_coin");
				if(curCoin!=null){
					int curNumber = Integer.parseInt(curCoin);
					payBean.setCoin(curNumber);
				}
				
				
				Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
				//使用保存的参数重新处理支付
				handlePayment(payBean, autoPay, barrageShown, chapterIndex);
			}
		}
	}
	/**
	 * 发送支付请求
	 */
	private void fetchPayInfo(final int autoPayState,final boolean toggleHide,final boolean entryState,final int chapterid){
		//检测网络
		if(!appContext.isNetworkConnected()){
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			int chapterIndex = chapterid;
			if(!entryState){
				chapterIndex = getTargetChapterIndex();
			}
			if(chapterInfos != null){
				chapterInfos.clear();
				if(chapterList!=null && chapterIndex >=0){
					chapterInfos.add(chapterList.get(chapterIndex));
				}
			}
			SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
			Gson gson = new Gson();
			String secretJson = gson.toJson(secrtInfo);
			final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
			String secretEncode = aes.encode(secretJson, "YOUR_AES_KEY_16B");

			HashMap<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("ident_type", 0);
			parameter.put("en_secrt", secretEncode);
			parameter.put("userid", appContext.getUserId());
			parameter.put("ui", 0);
			parameter.put("ui_id", 0);
			
			parameter.put("sign", QuickAsy.getSign(parameter));
			Type type = new TypeToken<BaseBean<Payinfo>>() {}.getType();
			HttpRequest3 request = new HttpRequest3(requestQueue, this, ApiUrls.PAY_INFO_URL, 2, parameter, type, false, new HttpRequest3.ApiCallback() {
				
				@Override
				public void onSuccess(Object result, String url, int whatOne,
						int whatTwo, int raw) {
					Payinfo payinfo = (Payinfo) result;
					//返回加密后的数据，解密后用于订阅章节
					String pay_ident = payinfo.getPay_ident();
					String decode = aes.decode(pay_ident, "YOUR_AES_KEY_16B");
					confirmBuyChapter(decode,autoPayState,toggleHide,entryState,chapterid);
				}
				
				@Override
				public void onError(HttpResponse response) {
					loading = false;
				}
				
				@Override
				public void onException(RequestError error) {
					loading = false;
				}
			});
			request.setMode(1);
			request.execute();
		}
	}

	
	/**
	 *订阅章节请求 
	 */
	private void confirmBuyChapter(String decode,final int autoState,final boolean toggleHide,final boolean entryState,final int chapterid) {
		PayIdent payIdent = new PayIdent(decode);
		Gson gson = new Gson();
		String payIdentJson = gson.toJson(payIdent);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String encode = aes.encode(payIdentJson, "YOUR_AES_KEY_16B");
		String chapterJson = gson.toJson(chapterInfos);

		HashMap<String, Object> parameter = new HashMap<String, Object>();

		parameter.put("ident_type", 0);
		parameter.put("en_secrt", encode);
		parameter.put("userid", appContext.getUserId());
		parameter.put("cid",chapterJson);
		parameter.put("auto", autoState);
		parameter.put("ui", 0);
		parameter.put("ui_id", 0);
		parameter.put("sign", QuickAsy.getSign(parameter,"confirm_buy_chapter"));
		Type type = new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {}.getType();
		HttpRequest3 request = new HttpRequest3(requestQueue, this, ApiUrls.CONFIRM_BUY_URL, 2, parameter, type, false, new HttpRequest3.ApiCallback() {
			
			@Override
			public void onSuccess(Object result, String url, int whatOne,
					int whatTwo, int raw) {
				int success = 0;
				//请求发送成功
				postRefreshMessage();
				loading = false;
				ConfirmBuyChapterBean bean = (ConfirmBuyChapterBean) result;
				bean.getCid();
				loadChapter(success,toggleHide,entryState,chapterid);
			}
			
			@Override
			public void onError(HttpResponse response) {
				loading = false;
				if(response != null){
					if(response.getCode() == 23){
						loadChapter(0,toggleHide,entryState,chapterid);
					}
					Logger.log("error", response.getCode()+response.getMessage());
				}
			}
			
			@Override
			public void onException(RequestError error) {
				loading = false;
			}
		});
		request.setMode(1);
		request.execute();
	}

}
