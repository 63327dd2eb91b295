/*
 * Prompt asking the user to add something to their collection; the choice is reported to a
 * listener passed in at construction. The close icon and the cancel button both dismiss the dialog
 * and then call onCancel. The collect button only calls onCollect and leaves the dialog open, so
 * the listener decides when to close it.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class CollectRemindDialog extends BaseDialog{
	ImageButton closeButton;
	Button cancelButton;
	Button collectButton;
	
	/**
	 * Called without a null check in every click handler, so it must not be null.
	 */
	CollectRemindListener listener;
	
	public CollectRemindDialog(Context context, CollectRemindListener listener) {
		super(context, R.style.Dialog);
		setContentView(R.layout.dialog_collectremind);
		setCanceledOnTouchOutside(false);
		this.listener = listener;
		initViews();
	}
	
	private void initViews(){
		closeButton = (ImageButton) findViewById(R.id.ibtn_close_dialog);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CollectRemindDialog.this.dismiss();
				listener.onCancel();
			}
		});
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CollectRemindDialog.this.dismiss();
				listener.onCancel();
			}
		});
		collectButton = (Button) findViewById(R.id.btn_collect_now);
		collectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onCollect();
			}
		});
		setCanceledOnTouchOutside(false);
		// Stretches the window to the full screen width, with its height fitting the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	public interface CollectRemindListener {
		public void onCancel();
		public void onCollect();
	}

}
