/*
 * Shows the price of a set of chapters and buys them through two signed network calls. setPayData
 * must run before the dialog is used: it stores the chapters, discount rate and payment bean,
 * fills in the total and collects the chapter ids. The check box and hint text then recompute the
 * total from that same state while flipping autoFlag between 1 and -1. Tapping unlock sends a
 * logged-out user to login; otherwise requestPayIdent fetches and decrypts a payment ident and
 * hands it to confirmBuy, which posts the ids and autoFlag and reports the purchased ids to the
 * PurchaseListener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayDialog extends BaseDialog {
	TextView totalText, balanceText, leftTimeText;
	ImageButton closeButton;
	Context context;
	PurchaseListener listener;
	AppContext app;
	LinearLayout timeLayout, centerLayout;
	private TextView discountSaleText;
	Button unlockButton;
	/**
	 * Starts at 1 and only flips between 1 and -1. It is sent to the server as "auto". When there
	 * is no sale discount, 1 selects discounted prices and -1 selects full prices.
	 */
	private int autoFlag = 1;// 是否订阅到最新
	RequestQueue requestQueue;
	/**
	 * Holds a price multiplier such as 0.75 while totals are computed. setPayData scales it up for
	 * the label and back down again, e.g. 0.75 becomes 7.5 for display and then 0.75 afterwards.
	 */
	double discountRate = 0;
	private PayDialogBean payBean;
	ImageView checkImage;
	TextView discountText, hintText;
	ArrayList<CartoonBookChapterInfo> chapters;
	/**
	 * Ids of the chapters being bought. setPayData rebuilds the list and confirmBuy sends it as a
	 * JSON array.
	 */
	ArrayList<Integer> chapterIds;
	ImageView lockImage;
	/**
	 * Unit sizes in seconds for updateLeftTime (86400, 3600 and 60), written as milliseconds
	 * divided by 1000.
	 */
	private long secondsPerDay = (long) (60 * 60 * 1000) * 24 / 1000;
	private long secondsPerHour = (long) (60 * 60 * 1000) / 1000;
	private long secondsPerMinute = (long) (60 * 1000) / 1000;
	int totalPrice;
	LoadingDialog loadingDialog;

	public PayDialog(Context context, PurchaseListener listener) {
		super(context, R.style.Dialog);
		this.context = context;
		this.listener = listener;
		app = (AppContext) context.getApplicationContext();
		setContentView(R.layout.h_payread_dialog);
		// Each dialog owns its own queue, and both purchase steps use it.
		requestQueue = new RequestQueue(context);
		initViews();
	}

	private void initViews() {
		closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
		unlockButton = (Button) findViewById(R.id.btn_lock);
		totalText = (TextView) findViewById(R.id.tv_cost_total);
		discountText = (TextView) findViewById(R.id.tv_zhekou);
		checkImage = (ImageView) findViewById(R.id.iv_gou_next);
		balanceText = (TextView) findViewById(R.id.tv_yue);
		hintText = (TextView) findViewById(R.id.tv_tishi);
		timeLayout = (LinearLayout) findViewById(R.id.ll_time);
		centerLayout = (LinearLayout) findViewById(R.id.ll_center);
		lockImage = (ImageView) findViewById(R.id.iv_chongniang_suo);
		leftTimeText = (TextView) findViewById(R.id.tv_lefttime);
		discountSaleText = (TextView) findViewById(R.id.tv_discount);
		chapterIds = new ArrayList<Integer>();
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Flips autoFlag and the check image. When the payment bean has no sale discount, the
		// total is rebuilt from the chapters: full prices for -1, ceil(price × rate) for 1. With a
		// sale discount, the total stays as setPayData left it. Reads payBean and chapters, so
		// setPayData must have run first.
		checkImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoFlag == 1) {
					checkImage.setImageResource(R.drawable.iv_unselect_nextcp);
					autoFlag = -1;
					if (!(payBean.getDiscount_sale() > 0)) {
						totalPrice = 0;
						for (int i = 0; i < chapters.size(); i++) {
							totalPrice = totalPrice
									+ chapters.get(i).getPrice();
						}
					}
				} else if (autoFlag == -1) {
					checkImage.setImageResource(R.drawable.iv_select_nextcp);
					autoFlag = 1;
					if (!(payBean.getDiscount_sale() > 0)) {
						totalPrice = 0;
						for (int i = 0; i < chapters.size(); i++) {
							if (discountRate != 0) {
								// Each chapter is rounded up on its own before it is added, e.g.
								// prices 10 and 20 at rate 0.75 give ceil(7.5) + ceil(15) = 8 + 15
								// = 23.
								totalPrice = (int) (totalPrice + Math
										.ceil(chapters.get(i).getPrice()
												* discountRate));
							} else {
								totalPrice = totalPrice
										+ chapters.get(i).getPrice();
							}
						}
					}
				}
				totalText.setText(totalPrice + "");
			}
		});

		// Repeats the check image's toggle, so tapping the hint text behaves like tapping the box.
		hintText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoFlag == 1) {
					checkImage.setImageResource(R.drawable.iv_unselect_nextcp);
					autoFlag = -1;
					if (!(payBean.getDiscount_sale() > 0)) {
						totalPrice = 0;
						for (int i = 0; i < chapters.size(); i++) {
							totalPrice = totalPrice
									+ chapters.get(i).getPrice();
						}
					}
				} else if (autoFlag == -1) {
					checkImage.setImageResource(R.drawable.iv_select_nextcp);
					autoFlag = 1;
					if (!(payBean.getDiscount_sale() > 0)) {
						totalPrice = 0;
						for (int i = 0; i < chapters.size(); i++) {
							if (discountRate != 0) {
								totalPrice = (int) (totalPrice + Math
										.ceil(chapters.get(i).getPrice()
												* discountRate));
							} else {
								totalPrice = totalPrice
										+ chapters.get(i).getPrice();
							}
						}

					}
				}
				totalText.setText(totalPrice + "");
			}
		});
		unlockButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Buying needs the user id for the encrypted secret, so a logged-out user is sent
				// to login and the dialog stays open.
				if (app.isUserLogged()) {
					requestPayIdent();
				} else {
					context.startActivity(new Intent(context, LoginUI.class));
				}
			}
		});
		setCanceledOnTouchOutside(false);
		// Stretches the window to full width while its height follows the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Resets the total and chapter ids, then prices the chapters by one of three rules. A user
	 * whose id is not above 0 pays the plain sum. A logged-in user with a sale discount pays the
	 * discounted sum whatever autoFlag is. Otherwise the current autoFlag picks full or discounted
	 * prices. The countdown row shows only when the bean's current time is set and its end time is
	 * later.
	 */
	public void setPayData(String bookId, String userBalance, double discount,
			String bookMoriginalName, ArrayList<CartoonBookChapterInfo> chapter,
			PayDialogBean payDialogBean) {
		totalPrice = 0;
		chapters = chapter;
		discountRate = discount;
		balanceText.setText(userBalance);
		// Cleared before refilling, so repeated calls never send ids left over from an earlier
		// chapter list.
		chapterIds.clear();
		if (app.getUserId() > 0) {
			
				// A sale discount shows the sale label and hides the limited-time label.
				if(payDialogBean.getDiscount_sale()>0){
					if (discountSaleText.getVisibility() == View.GONE) {
						discountSaleText.setVisibility(View.VISIBLE);
					}
					if (discountText.getVisibility() == View.VISIBLE) {
						discountText.setVisibility(View.GONE);
					}
					totalPrice = 0;
					for (int i = 0; i < chapter.size(); i++) {
						if (discountRate != 0) {
							totalPrice = (int) (totalPrice + Math.ceil(chapter.get(i)
									.getPrice() * discountRate));
						} else {
							totalPrice = totalPrice + chapter.get(i).getPrice();
						}
						chapterIds.add(chapter.get(i).getCid());
					}
					// Turns the multiplier into the figure shown before the discount character,
					// e.g. 0.75 → 75 → 7.5. The last division restores 0.75 for later totals.
					discountRate = discountRate*100;
					discountRate = discountRate/10;
					discountSaleText.setText(discountRate+"折");
					discountRate = discountRate/10;
				}
				else{
					if (discountSaleText.getVisibility() == View.VISIBLE) {
						discountSaleText.setVisibility(View.GONE);
					}
					if (discountRate != 0) {
						
						discountRate = discountRate*100;
						discountRate = discountRate/10;
						discountText.setText("限时"+discountRate+"折");
						discountRate = discountRate/10;
						discountText.setVisibility(View.VISIBLE);
					}
					// autoFlag keeps its value across calls, so the total here follows whatever
					// earlier taps on the box chose.
					if (autoFlag == -1) {
						totalPrice = 0;
						for (int i = 0; i < chapter.size(); i++) {
							// getPrice yields whole numbers, so ceil leaves each price unchanged
							// and this is the full-price sum.
							totalPrice = (int) (totalPrice + Math.ceil(chapter.get(i)
									.getPrice()));
							chapterIds.add(chapter.get(i).getCid());
						}
					} else if (autoFlag == 1) {
						totalPrice = 0;
						for (int i = 0; i < chapter.size(); i++) {
							if (discountRate != 0) {
								totalPrice = (int) (totalPrice + Math.ceil(chapter.get(i)
										.getPrice() * discountRate));
							} else {
								totalPrice = totalPrice + chapter.get(i).getPrice();
							}
							chapterIds.add(chapter.get(i).getCid());
						}
					}
				}
			
		} else {
			// Logged-out users see the undiscounted sum; the ids are still collected.
			totalPrice = 0;
			for (int i = 0; i < chapter.size(); i++) {
				chapterIds.add(chapter.get(i).getCid());
				totalPrice = totalPrice + chapter.get(i).getPrice();
			}

		}
		totalText.setText(totalPrice + "");

		if (payDialogBean != null) {
			long curTime = payDialogBean.getCur_tt();
			long endTime = payDialogBean.getCharge_end();
			// The gap goes to updateLeftTime, which reads it as seconds.
			if (curTime > 0 && endTime > curTime) {
				timeLayout.setVisibility(View.VISIBLE);
				updateLeftTime(endTime - curTime);

			} else {
				timeLayout.setVisibility(View.GONE);
			}
		}
		// Stored only after the pricing above; the toggle handlers read it later.
		payBean = payDialogBean;
	}

	/**
	 * Formats a count of seconds with its two largest units. For example, 90061 gives 1 day and 1
	 * hour (90061 / 86400 = 1, remainder 3661 / 3600 = 1). The comparisons are strict, so exactly
	 * 86400 prints as 24 hours 0 minutes and exactly 60 prints as 60 seconds.
	 */
	private void updateLeftTime(long longinter) {

		if (longinter > secondsPerDay) {
			int inter = (int) (longinter / secondsPerDay);
			// The long division already drops the fraction, so Math.round only converts the result
			// to int.
			int hour = Math.round((longinter % secondsPerDay) / secondsPerHour);
			leftTimeText.setText(inter + "天" + hour + "小时");
		} else if (longinter > secondsPerHour) {
			int inter = (int) (longinter / secondsPerHour);
			int minute = Math.round((longinter % secondsPerHour)
					/ secondsPerMinute);
			leftTimeText.setText(inter + "小时" + minute + "分钟");
		} else if (longinter > secondsPerMinute) {
			int inter = (int) (longinter / secondsPerMinute);
			int second = Math.round((longinter % secondsPerMinute));
			leftTimeText.setText(inter + "分钟" + second + "秒");
		} else {
			leftTimeText.setText(longinter + "秒");
		}

	}

	// 第一步零时解密，获取ident
	private void requestPayIdent() {
		// With no connection a toast appears and no request is made.
		if (!app.isNetworkConnected()) {
			Toast.makeText(context, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			// The user id is serialised to JSON and encrypted. The aes instance is final so the
			// success callback can decrypt the reply with it.
			SecrtInfo secrtInfo = new SecrtInfo(app.getUserId());
			String source = new Gson().toJson(secrtInfo);
			final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
			final String secrtCode = aes.encode(source,
					"YOUR_AES_KEY");
			Map<String, Object> mapAsy = new HashMap<String, Object>();
			mapAsy.put("ident_type", 0);
			mapAsy.put("en_secrt", secrtCode);
			mapAsy.put("userid", app.getUserId());
			mapAsy.put("ui", 0);
			mapAsy.put("ui_id", 0);
			// sign is put last, after every other field, because getSign is given the map as it is
			// filled so far.
			mapAsy.put("sign", QuickAsy.getSign(mapAsy));

			Type type = new TypeToken<BaseBean<Payinfo>>() {
			}.getType();
			HttpRequest3 request = new HttpRequest3(requestQueue, context,
					ApiUrls.PAY_INFO, 2, mapAsy, type, false,
					new HttpRequest3.ApiCallback() {

						@Override
						public void onSuccess(Object result, String content, int total,
								int offset, int page) {
							Payinfo payinfo = (Payinfo) result;
							String realPay = aes.decode(payinfo.getPay_ident(),
									"YOUR_AES_KEY");

							// The decrypted ident goes straight into the second step. The error
							// and failure callbacks of this first call do nothing, so the dialog
							// stays open.
							confirmBuy(realPay);

						}

						@Override
						public void onError(RequestError error) {

						}

						@Override
						public void onFailure(HttpResponse error) {

						}
					});
			request.setMode(1);
			request.execute();

		}
	}

	// 第二步，去买真正的ident
	public void confirmBuy(String pay_ident) {
		PayIdent PayIdent = new PayIdent(pay_ident);
		Gson gson = new Gson();
		String source = gson.toJson(PayIdent);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String secrtCode = aes.encode(source, "YOUR_AES_KEY");
		// The chapter id list is sent as a JSON array string in the cid field.
		String suorce2 = gson.toJson(chapterIds);
		Map<String, Object> mapAsy = new HashMap<String, Object>();
		mapAsy.put("ident_type", 0);
		mapAsy.put("en_secrt", secrtCode);
		mapAsy.put("userid", app.getUserId());
		mapAsy.put("cid", suorce2);
		mapAsy.put("auto", autoFlag);
		mapAsy.put("ui", 0);
		mapAsy.put("ui_id", 0);
		// This signature takes an extra name argument and, as in the first step, is computed after
		// all other fields are in place.
		mapAsy.put("sign", QuickAsy.getSign(mapAsy, "confirm_buy_chapter"));
		Type type = new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
		}.getType();
		HttpRequest3 request = new HttpRequest3(requestQueue, context,
				ApiUrls.CONFIRM_BUY_CHAPTER, 2, mapAsy, type, false,
				new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object result, String content, int total,
							int offset, int page) {
						ConfirmBuyChapterBean confirmBuyChapterBean = (ConfirmBuyChapterBean) result;
						ArrayList<Integer> chapIds = confirmBuyChapterBean
								.getCid();
						// Reports the ids from the server reply, which can differ from chapterIds,
						// then closes the dialog.
						listener.onPurchased(chapIds);
						dismiss();
					}

					@Override
					public void onError(RequestError error) {

					}

					@Override
					public void onFailure(HttpResponse error) {
						// Code 23 is handled like a success and reports the locally held ids;
						// every failure closes the dialog.
						if (error.getCode() == 23) {
							listener.onPurchased(chapterIds);
						}
						dismiss();
						Log.e("error", error.getCode() + error.getMessage());
					}
				});
		request.setMode(1);
		request.execute();

	}

	public interface PurchaseListener {
		public void onPurchased(ArrayList<Integer> chapter);

	}

}
