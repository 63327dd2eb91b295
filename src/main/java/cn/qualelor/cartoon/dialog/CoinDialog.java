/*
 * Tells a reader that their coins fall short and lists recharge tiers as rows, plus comment and
 * close rows. bindData writes the cost text and setPayList rebuilds the tier rows. No row tap
 * dismisses the dialog itself, so closing is left to the listener. price() holds the shared cost
 * rule, which BuyChapterDialog also uses.
 */
package cn.qualelor.cartoon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;

/**
 * 阅读器里的书币不足对话框: 列出充值档位, 选中后交给调用方去支付; 也可去看评论或关闭。
 */
public class CoinDialog extends Dialog {

	public static abstract class CoinDialogListener {
		/** 选中档位的金额(元)与档位序号(1起) */
		public abstract void onPay(String goods, int price);

		public void onCancel() {
		}

		public void onCommentClick() {
		}

		public void onClose() {
		}
	}

	private final TextView infoText;
	private final LinearLayout goodsLayout;
	private final TextView commentText;
	private CoinDialogListener listener;

	public CoinDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Outside taps do not close the dialog; with no cancel listener set, a back-key cancel
		// reaches none of the listener methods.
		setCanceledOnTouchOutside(false);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		infoText = new TextView(context);
		root.addView(infoText);
		goodsLayout = new LinearLayout(context);
		goodsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(goodsLayout);
		commentText = button("看看评论", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
					listener.onCommentClick();
				}
			}
		});
		root.addView(commentText);
		root.addView(button("关闭", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
			}
		}));
		setContentView(root);
	}

	private TextView button(String text, View.OnClickListener l) {
		TextView b = new TextView(getContext());
		b.setText(text);
		b.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getContext().getResources().getDisplayMetrics().density);
		b.setPadding(0, pad, 0, pad);
		b.setOnClickListener(l);
		return b;
	}

	public void setListener(CoinDialogListener l) {
		listener = l;
	}

	public void setCoinDialogListener(CoinDialogListener l) {
		listener = l;
	}

	/** 所需书币为章节价格之和(没有章节时为 pay 的价格), 余额为 pay 的书币 */
	public void bindData(String chapterId, ArrayList<CartoonBookChapterInfo> chapters, PayDialogBean pay, double coin) {
		// The balance part comes from pay.getCoin() and is left out when pay is null.
		infoText.setText("解锁需要 " + price(chapters, pay) + " 书币" + (pay != null ? ", 余额 " + pay.getCoin() + " 书币" : "")
				+ "\n请先充值");
	}

	public void setPayList(ArrayList<PayBean> goods) {
		goodsLayout.removeAllViews();
		if (goods == null) {
			return;
		}
		for (final PayBean bean : goods) {
			// Integer division by 100 gives whole yuan, e.g. 1200 shows as 12元; unlike
			// BuyChapterDialog, no reward is shown.
			goodsLayout.addView(button(bean.getPrice() / 100 + "元 = " + bean.getCoin() + "书币", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// Nothing happens when there is no listener; the tier number is
						// indexOf(bean) + 1.
						listener.onPay(String.valueOf(bean.getPrice() / 100), goods.indexOf(bean) + 1);
					}
				}
			}));
		}
	}

	public void updateCommentCount(String count) {
		commentText.setText("看看评论(" + count + ")");
	}

	/** 章节价格之和, 没有章节价格时为 pay 的价格 */
	static int price(ArrayList<CartoonBookChapterInfo> chapters, PayDialogBean pay) {
		int price = 0;
		// A null chapters list is treated as empty.
		for (int i = 0; chapters != null && i < chapters.size(); i++) {
			price += chapters.get(i).getPrice();
		}
		// Falls back to pay's price when the sum is 0, whether there are no chapters or every
		// chapter is free: prices 12 and 15 give 27, while prices 0 and 0 give pay's price.
		if (price == 0 && pay != null) {
			price = pay.getPrice();
		}
		return price;
	}

	/**
	 * An empty or null text resets the label to plain 看看评论.
	 */
	public void setCommentCount(CharSequence text) {
		commentText.setText(TextUtils.isEmpty(text) ? "看看评论" : "看看评论(" + text + ")");
	}
}
