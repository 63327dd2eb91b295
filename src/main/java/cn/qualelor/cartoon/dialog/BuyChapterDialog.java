/*
 * Shows what a chapter purchase costs against the user's balance and offers recharge tiers as
 * rows; tapping a tier dismisses the dialog and hands the choice to OnCoinBuyListener. bindData
 * writes the summary text and setGoodsList rebuilds the tier rows; both can be called again to
 * replace their content. The close row, the back key and outside taps all end the dialog but
 * report through different callbacks: close gives onClose, while cancelling gives onCancel on both
 * listeners.
 */
package cn.qualelor.cartoon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
 * 书币不足时的购买章节对话框: 显示要买的章节与所需书币, 列出充值档位, 选中后交给调用方去支付。
 */
public class BuyChapterDialog extends Dialog {

	/** onBuy: 选中档位的金额(元)与档位序号(1起) */
	public static abstract class OnCoinBuyListener {
		/**
		 * goods is the tier price divided by 100, as text; the int is the tier's 1-based position
		 * in the list.
		 */
		public abstract void onBuy(String goods, int price);

		public void onCancel() {
		}

		public void onClose() {
		}
	}

	/** 对话框被取消(返回键/点外面) */
	public interface OnCoinBuyCancelListener {
		void onCancel();
	}

	private final OnCoinBuyListener listener;
	private final TextView infoText;
	private final LinearLayout goodsLayout;
	private OnCoinBuyCancelListener cancelListener;

	/**
	 * listener is called without a null check from the close row, the cancel handler and the tier
	 * rows, so it must not be null.
	 */
	public BuyChapterDialog(Context context, OnCoinBuyListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		infoText = new TextView(context);
		root.addView(infoText);
		goodsLayout = new LinearLayout(context);
		goodsLayout.setOrientation(LinearLayout.VERTICAL);
		goodsLayout.setPadding(0, pad / 2, 0, pad / 2);
		root.addView(goodsLayout);
		TextView close = new TextView(context);
		close.setText("关闭");
		close.setGravity(Gravity.CENTER);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() is not a cancel, so closing reports only onClose.
				dismiss();
				BuyChapterDialog.this.listener.onClose();
			}
		});
		root.addView(close);
		setContentView(root);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BuyChapterDialog.this.listener.onCancel();
				if (cancelListener != null) {
					cancelListener.onCancel();
				}
			}
		});
	}

	/** 书名、当前余额、起始章节名、要买的章节(所需书币为其价格之和, 没有时为 pay 的价格)、pay 与折扣 */
	public void bindData(String bookName, String coin, String chapterName, ArrayList<CartoonBookChapterInfo> chapters,
			PayDialogBean pay, double discount) {
		StringBuilder b = new StringBuilder();
		b.append(bookName == null ? "" : bookName).append("\n购买 ").append(chapterName == null ? "" : chapterName);
		if (chapters != null && chapters.size() > 1) {
			b.append(" 等").append(chapters.size()).append("章");
		}
		int price = CoinDialog.price(chapters, pay);
		// A discount strictly between 0 and 1 scales the price, and the result is rounded up: 30
		// coins at 0.85 gives 25.5, shown as 26. Any other discount shows the full price.
		b.append("\n需要 ").append((int) Math.ceil(discount > 0 && discount < 1 ? price * discount : price)).append(" 书币");
		if (discount > 0 && discount < 1) {
			// The discount is shown in tenths: 0.85 becomes round(85)/10.0 = 8.5折.
			b.append("(").append(Math.round(discount * 100) / 10.0).append("折)");
		}
		b.append("\n余额 ").append(coin).append(" 书币, 不足时请先充值");
		infoText.setText(b.toString());
	}

	public void setData(String bookName, String coin, String chapterName, ArrayList<CartoonBookChapterInfo> chapters,
			PayDialogBean pay, double discount) {
		bindData(bookName, coin, chapterName, chapters, pay, discount);
	}

	/**
	 * Same as the other overload, with discount moved to third place.
	 */
	public void setData(String bookName, String coin, double discount, String chapterName,
			ArrayList<CartoonBookChapterInfo> chapters, PayDialogBean pay) {
		bindData(bookName, coin, chapterName, chapters, pay, discount);
	}

	/** 充值档位 */
	public void setGoodsList(ArrayList<PayBean> goods) {
		goodsLayout.removeAllViews();
		if (goods == null) {
			return;
		}
		int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
		for (final PayBean bean : goods) {
			TextView item = new TextView(getContext());
			item.setPadding(0, pad, 0, pad);
			// Integer division by 100, so a price of 600 shows as 6元; the reward part appears only
			// when it is positive.
			item.setText(bean.getPrice() / 100 + "元 = " + bean.getCoin() + "书币"
					+ (bean.getRecharge_reward() > 0 ? " 送" + bean.getRecharge_reward() : ""));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					listener.onBuy(String.valueOf(bean.getPrice() / 100), goods.indexOf(bean) + 1);
				}
			});
			goodsLayout.addView(item);
		}
	}

	public void setGoods(ArrayList<PayBean> goods) {
		setGoodsList(goods);
	}

	public void setPayList(ArrayList<PayBean> goods) {
		setGoodsList(goods);
	}

	/** 另外接收取消 */
	public void setCancelListener(OnCoinBuyCancelListener l) {
		cancelListener = l;
	}

	public void setOnCoinBuyCancelListener(OnCoinBuyCancelListener l) {
		cancelListener = l;
	}
}
