/*
 * Builds the dialog from a shared layout with its content and prompt text hidden, sends the
 * confirm, cancel and close views to one click handler, and turns the dialog's show and dismiss
 * events into listener calls. The listener is read at each event, so it can be set after
 * construction.
 */
package cn.qualelor.cartoon.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

/**
 * 确认对话框：标题、确认/取消按钮；显示、确认、取消、关闭都告诉监听者
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

	public interface ConfirmDialogListener {
		void onShow(ConfirmDialog dialog);

		void onConfirm(ConfirmDialog dialog);

		void onCancel(ConfirmDialog dialog);

		void onDismiss(ConfirmDialog dialog);
	}

	private ConfirmDialogListener listener;
	private final TextView titleText;
	private final Button confirmButton;
	private final Button cancelButton;

	/**
	 * cancelable decides whether the back key can close the dialog; such a close reaches only
	 * onDismiss, since onCancel comes only from clicks.
	 */
	public ConfirmDialog(Context context, boolean cancelable) {
		super(context);
		setContentView(R.layout.dialog_close_lock_public_new);
		setCancelable(cancelable);
		titleText = (TextView) findViewById(R.id.t_title);
		confirmButton = (Button) findViewById(R.id.btn_sure);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		findViewById(R.id.t_content).setVisibility(View.GONE);
		findViewById(R.id.t_prompt).setVisibility(View.GONE);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The close icon goes through onClick too and counts as cancel.
		findViewById(R.id.i_deletedism).setOnClickListener(this);
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				if (listener != null) {
					listener.onShow(ConfirmDialog.this);
				}
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onDismiss(ConfirmDialog.this);
				}
			}
		});
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setConfirmText(String text) {
		confirmButton.setText(text);
	}

	public void setCancelText(String text) {
		cancelButton.setText(text);
	}

	public void setListener(ConfirmDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Dismisses before calling back, so every button click also leads to onDismiss.
		dismiss();
		if (listener == null) {
			return;
		}
		// Any other id, the cancel button or the close icon, calls onCancel.
		if (v.getId() == R.id.btn_sure) {
			listener.onConfirm(this);
		} else {
			listener.onCancel(this);
		}
	}
}
