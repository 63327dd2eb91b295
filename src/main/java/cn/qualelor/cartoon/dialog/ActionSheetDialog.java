/*
 * Builds a bottom-anchored, full-width list of tappable text rows in code, with a fixed 取消 row
 * beneath them. The constructor lays out a white vertical root holding the item container and the
 * cancel row. addSheetItem appends rows to that container, and each row dismisses the dialog
 * before reporting its 1-based position. The setters forward to the wrapped Dialog and return
 * this, so calls chain and end with show().
 */
package cn.qualelor.cartoon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的选项列表, 末尾为"取消"。
 */
public class ActionSheetDialog {

	/**
	 * Text colours for items; the int is an ARGB value passed straight to setTextColor.
	 */
	public enum ActionSheetColor {
		Blue(0xFF037BFF), Red(0xFFFD4A2E);

		final int color;

		ActionSheetColor(int color) {
			this.color = color;
		}
	}

	public interface ActionSheetListener {
		void onClick(int which);
	}

	private final Context context;
	private final Dialog dialog;
	private final LinearLayout items;
	private final int pad;

	public ActionSheetDialog(Context context) {
		this.context = context;
		// 14dp converted to pixels for every row's padding, e.g. 42px at density 3.
		pad = (int) (14 * context.getResources().getDisplayMetrics().density);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		root.addView(items);
		// The cancel row sits in root after items, so it always stays last and is never counted
		// when items are numbered.
		TextView cancel = item("取消", Color.DKGRAY);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		root.addView(cancel);
		dialog.setContentView(root);
		Window w = dialog.getWindow();
		if (w != null) {
			w.setGravity(Gravity.BOTTOM);
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private TextView item(String text, int color) {
		TextView t = new TextView(context);
		t.setText(text);
		t.setTextColor(color);
		t.setGravity(Gravity.CENTER);
		t.setPadding(pad, pad, pad, pad);
		return t;
	}

	/**
	 * builder, create and setup do nothing but return this, so they can be added to or dropped
	 * from a call chain.
	 */
	public ActionSheetDialog builder() {
		return this;
	}

	public ActionSheetDialog create() {
		return this;
	}

	public ActionSheetDialog setup() {
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** 加一项; 点中后关闭并回调它的序号(从 1 开始) */
	public ActionSheetDialog addSheetItem(String text, ActionSheetColor color, final ActionSheetListener listener) {
		// The number is fixed when the row is added: the first added row gets 1, the third gets 3.
		final int which = items.getChildCount() + 1;
		TextView t = item(text, (color == null ? ActionSheetColor.Blue : color).color);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		});
		items.addView(t);
		return this;
	}

	public ActionSheetDialog addItem(String text, ActionSheetColor color, ActionSheetListener listener) {
		return addSheetItem(text, color, listener);
	}

	public void show() {
		dialog.show();
	}
}
