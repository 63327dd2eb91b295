/*
 * Builds a centered prompt with cancel and confirm buttons from a fixed layout. Title, message and
 * button text can be set from strings or resource ids, and an optional download progress section
 * can be shown. Button taps, the back key and every dismissal go to a single OnPromptListener,
 * which receives this dialog. A tag object can be stored for the listener to read back.
 */
package cn.qualelor.cartoon.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.FileUtils;

public class PromptDialog extends Dialog {

	private Context mContext;
	private OnPromptListener mListener;
	private TextView prompt_tile,prompt_txt,cancel_txt,confirm_txt;
	private View line_v,progress_layout;
	private WindowManager.LayoutParams lp;
	/**
	 * Lets the anonymous click listeners pass the dialog itself, since this inside them means the
	 * listener.
	 */
	private PromptDialog mThis;
	private Object mParam;
	private TextView percent_txt;
	private TextView size_txt;
	private ProgressBar down_progress;
	private int mMaxSize;
	
	public PromptDialog(Context context) {
		super(context, R.style.Dialog);
		init(context,false);
	}
	
	public PromptDialog(Context context,boolean isColse) {
		super(context, R.style.Dialog);
		init(context,isColse);
	}
	
	protected void init(Context context,boolean isColse) {
		this.mContext =context;
		this.mThis =this;
		setContentView(R.layout.prompt_dialog);
		prompt_tile=(TextView) findViewById(R.id.prompt_tile);
		prompt_txt=(TextView) findViewById(R.id.prompt_txt);
		cancel_txt=(TextView) findViewById(R.id.cancel_txt);
		confirm_txt=(TextView) findViewById(R.id.confirm_txt);
		line_v=findViewById(R.id.line_v);
		progress_layout=findViewById(R.id.progress_layout);
		down_progress=(ProgressBar) findViewById(R.id.down_progress);
		percent_txt=(TextView) findViewById(R.id.percent_txt);
		size_txt=(TextView) findViewById(R.id.size_txt);
		cancel_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener hears cancel or confirm before dismiss, which then also fires the
				// listener's dismiss callback.
				if(mListener !=null)mListener.cancel(mThis);
				dismiss();
			}
		});
		confirm_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener !=null)mListener.confirm(mThis);
				dismiss();
			}
		});
		lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.6f;
		lp.alpha = 1.0f;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		getWindow().setAttributes(lp);
		if(isColse)setCanceledOnTouchOutside(false);
	}

	/**
	 * Every close, from a button, the back key or code, reports to the listener after the window
	 * closes.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if(mListener !=null)mListener.dismiss(mThis);
	}

	public void setPromptTitle(int res){
		setPromptTitle(mContext.getResources().getString(res));
	}
	
	public void setPromptText(int res){
		setPromptText(mContext.getResources().getString(res));
	}
	
	public void setCancelText(int res){
		setCancelText(mContext.getResources().getString(res));
	}
	
	public void setConfirmText(int res){
		setConfirmText(mContext.getResources().getString(res));
	}
	
	public void setPromptTitle(String t){
		prompt_tile.setText(t);
	}
	
	public void setPromptText(String t){
		prompt_txt.setText(t);
	}
	
	public void setCancelText(String t){
		cancel_txt.setText(t);
	}
	
	public void setConfirmText(String t){
		confirm_txt.setText(t);
	}
	
	/**
	 * Holds any object for the listener to fetch with getTag; the dialog itself never reads it.
	 */
	public void setTag(Object param){
		mParam=param;
	}
	
	public Object getTag(){
		return mParam;
	}
	
	public void setOnPromptListener(OnPromptListener l){
		mListener=l;
	}

	public Context getPromptContext() {
		return mContext;
	}
	
	/**
	 * The total is stored so that setProgress can reuse it. The percentage is truncated: 512 of
	 * 2048 gives 0.25 × 100 = 25%.
	 */
	public void showProgressBar(int current,int total){
		if(progress_layout.getVisibility() !=View.VISIBLE)progress_layout.setVisibility(View.VISIBLE);
		mMaxSize=total;
		down_progress.setMax(total);
		down_progress.setProgress(current);
		int p=(int) ((float)current/(float)total*100);
		percent_txt.setText(p+"%");
		String csize=FileUtils.formatSize(current);
		String ts=FileUtils.formatSize(total);
		size_txt.setText(csize+"/"+ts);
	}
	
	public int getProgressMax(){
		return mMaxSize;
	}
	
	/**
	 * Needs an earlier showProgressBar call to set the total; until then mMaxSize is 0.
	 */
	public void setProgress(int current){
		showProgressBar(current, mMaxSize);
	}
	
	public void dismissProgressBar(){
		progress_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Both of these hide the shared divider together with their button.
	 */
	public void dismissCancel(){
		cancel_txt.setVisibility(View.GONE);
		line_v.setVisibility(View.GONE);
	}
	
	public void dismissConfirm(){
		confirm_txt.setVisibility(View.GONE);
		line_v.setVisibility(View.GONE);
	}
	
	/**
	 * When the dialog is cancelable, the base call cancels and dismisses it, so the listener hears
	 * dismiss before cancel, the reverse of the button order. cancel is reported even when the
	 * dialog is not cancelable.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mListener !=null)mListener.cancel(mThis);
	}

	/**
	 * Each callback gets the dialog, so one listener can serve several prompts and tell them apart
	 * by tag.
	 */
	public interface OnPromptListener {
		 void confirm(PromptDialog dialog);
		 void cancel(PromptDialog dialog);
		 void dismiss(PromptDialog dialog);
		 void createDialog(PromptDialog dialog);
	}

	
}
