/*
 * Shows a single delete button just above an anchor view and marks the anchor selected while it is
 * shown. The content is measured once in the constructor, so showAbove can center the popup on the
 * anchor and put its bottom edge at the anchor's top. Tapping the button dismisses the popup and
 * reports position 0 to the callback; the dismiss listener clears the anchor's selected state.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.listener.PositionCallback;

public class DeletePopup extends PopupWindow implements View.OnClickListener {

	private int popupWidth = 0;
	private int popupHeight = 0;
	private View contentView = null;
	private PositionCallback callback = null;
	private View anchorView = null;

	public DeletePopup(Context context, PositionCallback callback) {
		super(context);
		this.callback = callback;
		contentView = LayoutInflater.from(context).inflate(R.layout.my_delete_popwindow, null);
		setContentView(contentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Measuring with unspecified specs yields the wrap-content size, which positions the popup
		// before it is first shown.
		contentView.measure(0, 0);
		setFocusable(true);
		setOutsideTouchable(true);
		popupWidth = contentView.getMeasuredWidth();
		popupHeight = contentView.getMeasuredHeight();
		// A non-null transparent background lets outside touches dismiss the popup together with
		// setOutsideTouchable.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.bindDeleteButton();
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (null != anchorView) {
					anchorView.setSelected(false);
				}
			}
		});
	}

	/*
	 * 绑定删除按钮,并监听
	 */
	private void bindDeleteButton() {
		((Button) contentView.findViewById(R.id.btn_delete)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (null != callback) {
			callback.onPositionClick(0);
		}
	}

	/*
	 * 显示在目标view的上方
	 */
	public void showAbove(View anchor) {
		// Acts as a toggle: if the popup is already showing, a second call dismisses it, and the
		// dismiss listener then clears the selection set just above.
		anchorView = anchor;
		anchorView.setSelected(true);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		if (!isShowing()) {
			// For example, an anchor at x=100 with width 80 and a popup width of 60 gives x = 100
			// + 40 - 30 = 110, and y is the anchor's top minus the popup height.
			showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth()/2 - popupWidth/2,
					location[1] - popupHeight);
		} else {
			dismiss();
		}
	}
}
