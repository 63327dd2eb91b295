/*
 * Shows a confirmation dialog with two titles and a tip line that the caller fills in, and passes
 * cancel and confirm taps to one registered ChoiceListener. The views are looked up once in the
 * constructor, so any setter can be called right after construction. The close button dismisses
 * the dialog itself, while cancel and confirm leave closing to the listener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class DeleteDialog extends BaseDialog {
	/**
	 * Single listener slot: a later setListener call replaces the earlier listener, and while it
	 * is null the cancel and confirm buttons do nothing.
	 */
	private ChoiceListener listener;
	private TextView firstTitleText, secondTitleText, tipText, bookNameText;
	private Button cancelButton, confirmButton;
	private LinearLayout dialogLayout;
	ImageButton closeButton;

	public void setListener(ChoiceListener listener) {
		this.listener = listener;

	}

	/**
	 * Kept so the resource-id setters can resolve their strings through its resources.
	 */
	Context context;

	public DeleteDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		setContentView(R.layout.dialog_delete);
		// Taps outside the window do not cancel the dialog.
		this.setCanceledOnTouchOutside(false);
		initViews();
	}

	private void initViews() {
		dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		confirmButton = (Button) findViewById(R.id.btn_sure);
		bookNameText = (TextView) findViewById(R.id.tv_book_name);
		tipText = (TextView) findViewById(R.id.tv_tip);
		firstTitleText = (TextView) findViewById(R.id.first_title);
		secondTitleText = (TextView) findViewById(R.id.second_title);
		closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Neither this handler nor the confirm handler calls dismiss, so the dialog stays open
		// unless the listener or caller closes it.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden tip takes no space in the layout.
	 */
	public void setTipVisible(boolean flag) {
		if (flag) {
			tipText.setVisibility(View.VISIBLE);
		} else {
			tipText.setVisibility(View.GONE);
		}
	}

	public void setTipResource(int resId) {
		tipText.setText(context.getResources().getString(resId));
	}

	public void setTip(String resString) {
		tipText.setText(resString);
	}

	public void setFirstTitleResource(int resId) {
		firstTitleText.setText(context.getResources().getString(resId));
	}

	public void setFirstTitle(String resString) {
		firstTitleText.setText(resString);
	}

	public void setSecondTitleResource(int resId) {
		secondTitleText.setText(context.getResources().getString(resId));
	}

	public void setSecondTitle(String resString) {
		secondTitleText.setText(resString);
	}

	public interface ChoiceListener {
		public void onConfirm();

		public void onCancel();
	}

}
