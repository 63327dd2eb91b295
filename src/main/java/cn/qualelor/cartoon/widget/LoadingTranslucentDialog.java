/*
 * Shows a centered loading dialog over a half-dimmed screen. Its spinner is a frame animation
 * taken from the layout background, and it starts while the dialog is built. Both constructors run
 * init, which inflates the layout, sets the window attributes and, when asked, stops an outside
 * touch from closing the dialog. setLoadText later shows or hides the caption.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class LoadingTranslucentDialog extends BaseDialog {

	private Context mContext;
	private LayoutInflater inflater;
	private TextView loadtext;
	private WindowManager.LayoutParams lp;
	private View loading_layout;
	private AnimationDrawable loadingAnimation;
	
	public LoadingTranslucentDialog(Context context) {
		super(context, R.style.Dialog);
		init(context,false);
	}
	
	public LoadingTranslucentDialog(Context context, boolean isColse) {
		super(context, R.style.Dialog);
		init(context,isColse);
	}
	
	private void init(Context context,boolean isColse) {
		this.mContext =context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loadingdialog_circle, null);
		loadtext = (TextView) view.findViewById(R.id.loading_text);
		setContentView(view);
		lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.5f;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
		// Only true changes anything here; false keeps whatever the dialog style sets.
		if(isColse)setCanceledOnTouchOutside(false);
		loading_layout = view.findViewById(R.id.loading_layout);
		// The layout background must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) loading_layout.getBackground();
		loadingAnimation.start();
	}
	
	/**
	 * Null or empty text hides the caption, but the value is still passed to setText.
	 */
	public void setLoadText(String t){
		if (t==null || t.isEmpty()) {
			loadtext.setVisibility(View.GONE);
		}else {
			if(loadtext.getVisibility() !=View.VISIBLE)loadtext.setVisibility(View.VISIBLE);
		}
		loadtext.setText(t);
	}
	
	/**
	 * Zero is treated as no string resource, so the caption is hidden and cleared instead of
	 * resolving id 0.
	 */
	public void setLoadText(int t){
		if (t==0) {
			loadtext.setVisibility(View.GONE);
			loadtext.setText("");
		}else {
			if(loadtext.getVisibility() !=View.VISIBLE)loadtext.setVisibility(View.VISIBLE);
			loadtext.setText(t);
		}
	}
	
	@Override
	public void show() {
		super.show();
	}

	
}
