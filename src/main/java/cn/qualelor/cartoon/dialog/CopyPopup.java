/*
 * Small popup with a single copy button, placed above an anchor view. The layout is measured once
 * in the constructor, so showAtAnchor can offset by its natural size before the popup is shown.
 * Mode 0 places the popup at half the anchor's width and highlights the anchor, resetting it to
 * transparent in dismiss. Mode 1 centres the popup over the anchor and leaves the anchor's
 * background alone. The copy button only notifies the CopyListener and shows a toast, so the
 * copying itself is left to the listener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

public class CopyPopup extends PopupWindow {
	private Context context;
	private CopyListener copyListener;
	private View anchorView;
	private View contentView;
	private Button copyButton;
	private int contentHeight;
	private int contentWidth;
	/**
	 * Defaults to 0; it selects placement and highlighting in showAtAnchor and dismiss.
	 */
	private int mode = 0;
	public CopyPopup(final Context context) {
		this.context = context;
		this.contentView = LayoutInflater.from(context).inflate(R.layout.copy_pop, null);
		this.copyButton = (Button) this.contentView.findViewById(R.id.btn_copy);
		setContentView(this.contentView);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Zero measure specs mean UNSPECIFIED, so the measured width and height are the content's
		// natural size.
		contentView.measure(0, 0);
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();
		copyButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (copyListener != null) {
					copyListener.copyClick();
				}
				// The toast appears even when no listener is set.
				AppUtils.showShortToast(context, "已复制到剪贴板");
				dismiss();
			}

		});
		// A tap anywhere else on the popup content also closes it.
		contentView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}
	public CopyPopup(final Context context, int mode) {
		this.context = context;
		this.mode = mode;
		this.contentView = LayoutInflater.from(context).inflate(R.layout.copy_pop, null);
		this.copyButton = (Button) this.contentView.findViewById(R.id.btn_copy);
		setContentView(this.contentView);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		contentView.measure(0, 0);
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();
		copyButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (copyListener != null) {
					copyListener.copyClick();
				}
				AppUtils.showShortToast(context, "已复制到剪贴板");
				dismiss();
			}

		});
		contentView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}

	public void setCopyListener(CopyListener listener) {
		this.copyListener = listener;
	}

	@Override
	public void dismiss() {
		// Clicks on the button or content, and repeated showAtAnchor calls, all come through here
		// and clear the highlight in mode 0.
		if (this.anchorView != null && mode == 0) {
			this.anchorView.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
		}
		super.dismiss();
	}

	/**
	 * Works as a toggle: a call while the popup is showing dismisses it instead of showing it
	 * again.
	 */
	public void showAtAnchor(View anchor, Context context) {
		this.anchorView = anchor;
		int[] to = new int[2];
		anchor.getLocationOnScreen(to);
		if (!isShowing()) {
			// y is the anchor's screen top minus the popup height, so the popup sits directly
			// above; for example, a top of 400 and a height of 80 give 320. In mode 0, x is half
			// the anchor's width, not offset by its screen x. Mode 1 uses the anchor's x plus half
			// its width minus half the popup width, and any other mode shows nothing.
			if(mode == 0)this.showAtLocation(anchor, Gravity.NO_GRAVITY, anchor.getWidth() / 2, to[1] - contentHeight);
			else if(mode == 1)this.showAtLocation(anchor, Gravity.NO_GRAVITY, to[0] + anchor.getWidth() / 2 - contentWidth/2, to[1] - contentHeight);

			if (this.anchorView != null && mode == 0) {
				this.anchorView.setBackgroundColor(context.getResources().getColor(R.color.new_line));
			}
		} else {
			dismiss();
		}
		
	}

	public interface CopyListener {
		public void copyClick();
	}
}
