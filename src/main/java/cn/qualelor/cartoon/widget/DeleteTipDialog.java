/*
 * Shows a centred confirmation dialog from the delete_tip_dialog layout and reports the user's
 * choice to an optional OnPromptListener. The sure button reports confirm, while the cancel
 * button, the close button and the back key report cancel. Each of these paths then ends in
 * dismiss, which this class overrides to report dismiss after the window has closed, so a listener
 * sees confirm or cancel followed by dismiss. The listener is set after construction through
 * setmListener; while it is null, the buttons only close the dialog.
 */
package cn.qualelor.cartoon.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import cn.qualelor.cartoon.R;

public class DeleteTipDialog extends Dialog {
	private Context mContext;
	private Button btn_sure;
	private Button btn_cancel;
	private ImageButton ibtn_close_dialog;
	/**
	 * Lets the anonymous click listeners pass this dialog on, because inside them a bare this
	 * would refer to the click listener.
	 */
	private DeleteTipDialog mThis;
	private android.view.WindowManager.LayoutParams lp;
	private OnPromptListener mListener;

	public void setmListener(OnPromptListener listener) {
		this.mListener = listener;
	}

	public interface OnPromptListener {
		public void confirm(DeleteTipDialog dialog);
		public void cancel(DeleteTipDialog dialog);
		public void createDialog(DeleteTipDialog dialog );
		public void dismiss(DeleteTipDialog dialog);
	}

	public DeleteTipDialog(Context context) {
		super(context,R.style.Dialog);
		init(context,false);
	}

	public DeleteTipDialog(Context context,boolean cancelOnTouchOutside){
		super(context,R.style.Dialog);
		init(context,cancelOnTouchOutside);
	}

	protected void init(Context context, boolean cancelOnTouchOutside) {
		mContext = context;
		mThis = this;
		setContentView(R.layout.delete_tip_dialog);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		ibtn_close_dialog = (ImageButton) findViewById(R.id.ibtn_close_dialog);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.cancel(mThis);
				}
				dismiss();
				
			}
		});
		ibtn_close_dialog.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.cancel(mThis);
				}
				dismiss();
			}
		});
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.confirm(mThis);
				}
				dismiss();
			}
		});
		lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Dim strength for the content behind the dialog, on the 0 (none) to 1 (fully dark) scale.
		lp.dimAmount = 0.6f;
		lp.alpha = 1.0f;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		this.getWindow().setAttributes(lp);
		
		// Only ever switches this on; with false nothing is changed here, so the window keeps its
		// existing outside-touch behaviour.
		if (cancelOnTouchOutside) {
			this.setCanceledOnTouchOutside(true);
		}

	}

	@Override
	public void dismiss() {
		// The window is closed first and the listener told afterwards; a listener that reopens or
		// replaces the dialog therefore acts after this one is gone.
		super.dismiss();
		if (mListener != null) {
			mListener.dismiss(mThis);
		}
	}
	@Override
	public void onBackPressed() {
		// super cancels the dialog when it is cancelable, which calls the overridden dismiss. The
		// listener is told of the cancel first, matching the order the buttons give.
		if (mListener != null) {
			mListener.cancel(mThis);
		}
		super.onBackPressed();
	}

}
