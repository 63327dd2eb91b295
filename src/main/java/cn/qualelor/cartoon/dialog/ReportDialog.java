/*
 * Offers one action button whose meaning depends on who owns the shown item. setUserId compares
 * the given id with the logged-in user's id and labels the button "修改" (edit) for the owner or
 * "举报" (report) otherwise. Tapping the button repeats that comparison, passes 1 or 0 to the
 * listener and dismisses. Cancel and taps on the parent layout only dismiss. Every constructor
 * wires the views, so setUserId can be called right after construction.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class ReportDialog extends BaseDialog implements View.OnClickListener {
	private Context context;
	public ReportDialog(Context context) {
		super(context, R.style.Dialog_props);
		this.initView(context);
		
	}

	public ReportDialog(Context context, int theme) {
		super(context, theme);
		this.initView(context);
	}

	protected ReportDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.initView(context);
	}

	private RelativeLayout parentLayout;
	private LinearLayout reportLayout;
	private Button responseButton;
	private Button cancelButton;
	
	private void initView(Context c){
		this.setContentView(R.layout.score_report_dialog);
		this.parentLayout = (RelativeLayout) this.findViewById(R.id.parent);
		this.reportLayout = (LinearLayout) this.findViewById(R.id.ll_report);
		this.responseButton = (Button) this.findViewById(R.id.btn_report);
		this.cancelButton = (Button) this.findViewById(R.id.item_dialog_cancel);
		this.initListeners();
	}
	
	private void initListeners(){
		this.responseButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.parentLayout.setOnClickListener(this);
	}
	
	private ReportListener listener;
	public void setListener(ReportListener listener){
		this.listener = listener;
	}
	
	/**
	 * Stays 0 until setUserId is called, and onClick compares whatever value it holds with the
	 * current user id.
	 */
	private int userId;
	public void setUserId(int uid){
		this.userId = uid;
		if(AppContext.getInstance().getUserId()==userId){
			responseButton.setText("修改");
		}else{
			responseButton.setText("举报");
		}
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.parent:
			this.dismiss();
			break;
		case R.id.btn_report:
			// Result 1 means the item belongs to the logged-in user and 0 means someone else; the
			// dialog closes either way, with or without a listener.
			if(userId==AppContext.getInstance().getUserId()){
				if(listener!=null){
					listener.onResult(1);
				}
				this.dismiss();
			}else{
				if(listener!=null){
					listener.onResult(0);
				}
				this.dismiss();
			}
			break;
		case R.id.item_dialog_cancel:
			this.dismiss();
			break;
		}
	}

	/**
	 * which is 1 for the owner's edit action and 0 for the report action, matching the label
	 * setUserId chose.
	 */
	public interface ReportListener{
		public void onResult(int which);
	}
}
