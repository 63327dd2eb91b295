package cn.qualelor.cartoon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.http.HttpRequest2;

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

	public BuyDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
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

	/** 章节、所需书币与余额 */
	public void bindData(String chapterId, double coin, PayDialogBean pay) {
		this.chapterId = chapterId;
		infoText.setText("本章需要 " + (int) coin + " 书币解锁" + (pay != null ? "\n余额 " + pay.getCoin() + " 书币" : ""));
	}

	public void setPayInfo(String coin, double discount, PayDialogBean pay) {
		bindData(chapterId, Double.parseDouble(coin) * (discount > 0 && discount < 1 ? discount : 1), pay);
	}

	public void updateCommentCount(String count) {
		commentText.setText("看看评论(" + count + ")");
	}

	public void setCommentCount(CharSequence text) {
		commentText.setText(text);
	}

	/** 请服务端解锁本章; 书币不足时服务端拒绝 */
	private void unlock() {
		if (chapterId == null) {
			return;
		}
		HttpRequest2 request = new HttpRequest2(getContext(), null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				JSONObject json;
				try {
					json = new JSONObject(String.valueOf(data));
				} catch (Exception e) {
					return;
				}
				JSONObject d = json.optJSONObject("data");
				if (d != null && d.optJSONObject("pop_data") == null) {
					ArrayList<Integer> list = new ArrayList<Integer>();
					list.add(Integer.valueOf(chapterId));
					dismiss();
					if (listener != null) {
						listener.onUnlock(list);
						listener.onUnlockSuccess(list);
					}
				} else {
					Toast.makeText(getContext(), "书币不足, 请先充值", Toast.LENGTH_SHORT).show();
				}
			}
		});
		request.setUrl(ApiUrls.UNLOCK_CHAPTER);
		request.addParam("userid", ((AppContext) getContext().getApplicationContext()).getUserId());
		request.addParam("cid", chapterId);
		request.setSign(true);
		request.execute();
	}
}
