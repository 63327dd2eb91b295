/*
 * Shows a small dark popup above a view with a single copy item; tapping the item puts the given
 * text on the clipboard, shows a confirmation toast and closes the popup.
 */
package cn.qualelor.cartoon.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 长按消息时在其上方弹出的菜单
 */
public class PopupMenuHelper {

	private final Context context;

	public PopupMenuHelper(Context context) {
		this.context = context;
	}

	/**
	 * 在 anchor 上方显示菜单; type 1 为复制菜单, 点击复制 text
	 */
	public void show(View anchor, final String text, int type) {
		// Only type 1 has a menu; any other type shows nothing.
		if (type != 1) {
			return;
		}
		TextView item = new TextView(context);
		item.setText("复制");
		item.setTextColor(Color.WHITE);
		item.setPadding(30, 15, 30, 15);
		final PopupWindow popup = new PopupWindow(item, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The background drawable, together with setOutsideTouchable, lets a touch outside the
		// popup dismiss it.
		popup.setBackgroundDrawable(new ColorDrawable(0xCC000000));
		popup.setOutsideTouchable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("text", text));
				Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
				popup.dismiss();
			}
		});
		// showAsDropDown places the popup below the anchor, and shifting it up by twice the anchor
		// height lifts it above: for a 50px anchor the offset is -100, so its top sits 50px above
		// the anchor's top.
		popup.showAsDropDown(anchor, 0, -anchor.getHeight() * 2);
	}
}
