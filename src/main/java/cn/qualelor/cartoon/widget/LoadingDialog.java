package cn.qualelor.cartoon.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框: 转圈加一行提示文字。
 */
public class LoadingDialog extends Dialog {

	public interface DismissListener {
		void onDismiss();
	}

	public interface CancelListener {
		void onCancel();
	}

	private final TextView textView;
	private final boolean fromDownload;
	private DismissListener dismissListener;
	private CancelListener cancelListener;

	public LoadingDialog(Context context) {
		this(context, true, false);
	}

	public LoadingDialog(Context context, boolean cancelable) {
		this(context, cancelable, false);
	}

	/** fromDownload: 打开的是已下载的内容, 提示改为读取本地 */
	public LoadingDialog(Context context, boolean cancelable, boolean fromDownload) {
		super(context);
		this.fromDownload = fromDownload;
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(pad * 2, pad, pad * 2, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * density);
		layout.setBackground(bg);

		layout.addView(new ProgressBar(context));
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setPadding(0, pad / 2, 0, 0);
		layout.addView(textView);
		setContentView(layout);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		setLocal(fromDownload);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onCancel();
				}
			}
		});
	}

	public void setLoadText(int resId) {
		setLoadText(getContext().getString(resId));
	}

	public void setLoadText(String text) {
		textView.setText(text);
		textView.setVisibility(text == null || text.length() == 0 ? TextView.GONE : TextView.VISIBLE);
	}

	/** 读取本地数据时的提示 */
	public void setLocal(boolean local) {
		setLoadText(local || fromDownload ? "正在读取本地数据..." : "加载中...");
	}

	public void setDismissListener(DismissListener l) {
		dismissListener = l;
	}

	public void setCancelListener(CancelListener l) {
		cancelListener = l;
	}

	public void close() {
		if (isShowing()) {
			dismiss();
		}
	}
}
