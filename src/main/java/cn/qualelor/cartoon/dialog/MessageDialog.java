/*
 * A generic message dialog with confirm, cancel and close buttons. The sure button reports
 * onConfirm, while cancel and close both report onCancel, and each then dismisses the dialog.
 * Views are bound in onCreate, which Android runs on the first show() or create(), so the text
 * setters work only after that.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class MessageDialog extends BaseDialog implements View.OnClickListener {

	public interface MessageDialogListener {
		void onConfirm();

		void onCancel();
	}

	private TextView titleText;
	private TextView messageText;
	private Button cancelButton;
	private Button sureButton;
	private MessageDialogListener listener;
	private ImageButton closeButton;

	public MessageDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
		bindViews();
		// initData is empty, so the layout's default texts stay until the setters are called.
		initData();
		setListeners();
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.title_tv);
		messageText = (TextView) findViewById(R.id.message_tv);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		sureButton = (Button) findViewById(R.id.btn_sure);
		closeButton = (ImageButton) findViewById(R.id.btn_close_dialog);
	}

	private void initData() {

	}

	private void setListeners() {
		cancelButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_sure :
				if (listener != null) {
					listener.onConfirm();
				}

				dismiss();
				break;
			case R.id.btn_cancel :
				if (listener != null) {
					listener.onCancel();
				}
				dismiss();
				break;
			// The close icon behaves exactly like cancel.
			case R.id.btn_close_dialog :
				if (listener != null) {
					listener.onCancel();
				}
				dismiss();
				break;


			default :
				break;
		}
	}

	/**
	 * Passes an empty title, which the empty check skips, so the layout's title text remains.
	 */
	public void setMessage(String message) {
		setTitleAndMessage("", message);

	}

	/**
	 * Null or empty values are skipped, keeping the text already shown for that field.
	 */
	public void setTitleAndMessage(String title, String message) {
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
		if (!TextUtils.isEmpty(message)) {
			messageText.setText(message);
		}

	}

	public void setCancelText(String cancelText) {
		if (!TextUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}
	}

	public void setSureText(String sureText) {
		if (!TextUtils.isEmpty(sureText)) {
			sureButton.setText(sureText);
		}
	}

	/**
	 * A null argument is ignored, so this cannot clear a listener set earlier.
	 */
	public void setListener(MessageDialogListener listener) {
		if (listener != null) {
			this.listener = listener;
		}
	}


}
