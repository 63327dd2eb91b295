/*
 * Unlocks one reader chapter with coins through two signed server calls, then tells the listener
 * which chapters were unlocked. bindData must run first: it fixes the chapter id from pay's lock
 * data and writes the cost and balance text. The unlock row sends the user to login if needed;
 * otherwise it requests a pay ident, decodes it and passes it to confirmBuy. Success, or code 23,
 * ends in unlocked(), which dismisses the dialog and notifies the listener. The comment and close
 * rows only call the listener and do not dismiss.
 */
package cn.qualelor.cartoon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.login.LoginUI;

/**
 * 阅读器里的章节解锁对话框: 用书币解锁本章(由服务端扣书币), 也可去看评论或关闭。
 */
public class BuyDialog extends Dialog {

	public static abstract class BuyDialogListener {
		/** 解锁成功, 参数为解锁的章节 */
		public void onUnlock(ArrayList<Integer> chapters) {
		}

		public void onUnlockSuccess(ArrayList<Integer> chapters) {
		}

		/** 去看评论 */
		public void onCancel() {
		}

		public void onCommentClick() {
		}

		public void onClose() {
		}
	}

	private final TextView infoText;
	private final TextView commentText;
	private BuyDialogListener listener;
	private String chapterId;
	private static final String KEY = "AES_KEY_PLACEHOLDER";

	public BuyDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Outside taps do not close the dialog; the back key still cancels, and a cancel calls
		// none of the listener methods.
		setCanceledOnTouchOutside(false);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		infoText = new TextView(context);
		root.addView(infoText);
		root.addView(button(context, "解锁本章", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlock();
			}
		}));
		commentText = button(context, "看看评论", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Both hooks are called, onCancel first.
					listener.onCancel();
					listener.onCommentClick();
				}
			}
		});
		root.addView(commentText);
		root.addView(button(context, "关闭", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
			}
		}));
		setContentView(root);
	}

	private static TextView button(Context context, String text, View.OnClickListener l) {
		TextView b = new TextView(context);
		b.setText(text);
		b.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		b.setPadding(0, pad, 0, pad);
		b.setOnClickListener(l);
		return b;
	}

	public void setListener(BuyDialogListener l) {
		listener = l;
	}

	public void setBuyDialogListener(BuyDialogListener l) {
		listener = l;
	}

	/** 余额、折扣与付费信息 pop_data; 章节取自试看页 (lock_data 的 carid) */
	public void bindData(String coin, double discount, PayDialogBean pay) {
		// pay must be non-null and have at least one lock_data entry; only the first entry's carid
		// is used.
		this.chapterId = "" + pay.getLock_data().getData().get(0).getCarid();
		// The discount applies only when strictly between 0 and 1, and the product is truncated:
		// 30 coins at 0.75 shows 22.
		infoText.setText("本章需要 " + (int) (pay.getPrice() * (discount > 0 && discount < 1 ? discount : 1)) + " 书币解锁\n余额 " + coin + " 书币");
	}

	public void setPayInfo(String coin, double discount, PayDialogBean pay) {
		bindData(coin, discount, pay);
	}

	public void updateCommentCount(String count) {
		commentText.setText("看看评论(" + count + ")");
	}

	public void setCommentCount(CharSequence text) {
		commentText.setText(TextUtils.isEmpty(text) ? "看看评论" : "看看评论(" + text + ")");
	}

	/** 用书币购买本章: 先取购买凭证(get_pay_ident), 再确认购买(confirm_buy_chapter); 书币不足时服务端拒绝 */
	private void unlock() {
		final AppContext app = (AppContext) getContext().getApplicationContext();
		// Nothing happens until bindData has set the chapter.
		if (chapterId == null) {
			return;
		}
		if (!app.isUserLogged()) {
			// Opens login and stops; the user has to tap unlock again afterwards.
			getContext().startActivity(new Intent(getContext(), LoginUI.class));
			return;
		}
		final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ident_type", 0);
		// The user's SecrtInfo is serialised to JSON and encrypted with KEY; the same aes object
		// later decodes the reply.
		params.put("en_secrt", aes.encode(new Gson().toJson(new SecrtInfo(app.getUserId())), KEY));
		params.put("userid", app.getUserId());
		params.put("ui", 0);
		params.put("ui_id", 0);
		// getSign is computed from the map as filled so far, so params added after this line would
		// not be part of its input.
		params.put("sign", QuickAsy.getSign(params));
		new HttpRequest3(null, getContext(), ApiUrls.GET_PAY_IDENT, 2, params, new TypeToken<BaseBean<Payinfo>>() {
		}.getType(), false, new HttpRequest3.ApiCallback() {
			@Override
			public void onSuccess(Object data, String body, int start, int end, int code) {
				// Only the success path continues; the ident is decrypted with KEY before being
				// wrapped in PayIdent.
				confirmBuy(app, aes.decode(((Payinfo) data).getPay_ident(), KEY));
			}
		}).execute();
	}

	private void confirmBuy(AppContext app, String ident) {
		final ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(Integer.valueOf(chapterId));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ident_type", 0);
		params.put("en_secrt", new EncryptMD5CustomAES().encode(new Gson().toJson(new PayIdent(ident)), KEY));
		params.put("userid", app.getUserId());
		// cid is a JSON array holding the one chapter id, e.g. [1024].
		params.put("cid", new Gson().toJson(list));
		params.put("auto", 0);
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("sign", QuickAsy.getSign(params, "confirm_buy_chapter"));
		new HttpRequest3(null, getContext(), ApiUrls.CONFIRM_BUY_CHAPTER, 2, params, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
		}.getType(), false, new HttpRequest3.ApiCallback() {
			@Override
			public void onSuccess(Object data, String body, int start, int end, int code) {
				// Passes on the chapter ids the server returned, not the local list.
				unlocked(((ConfirmBuyChapterBean) data).getCid());
			}

			@Override
			public void onFailure(HttpResponse response) {
				// 23: 已购买
				if (response != null && response.getCode() == 23) {
					// Code 23 means the chapter is already bought, so the local one-id list is
					// reported as unlocked.
					unlocked(list);
				} else {
					Toast.makeText(getContext(), response != null ? response.getMessage() : "购买失败", Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();
	}

	private void unlocked(ArrayList<Integer> list) {
		// Dismisses before notifying, then calls both onUnlock and onUnlockSuccess with the same
		// list.
		dismiss();
		if (listener != null) {
			listener.onUnlock(list);
			listener.onUnlockSuccess(list);
		}
	}
}
