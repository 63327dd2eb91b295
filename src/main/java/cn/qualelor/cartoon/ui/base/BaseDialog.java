/*
 * Dialog base class that sets its window type to an application-attached dialog after every
 * setContentView overload. Any exception while changing the window type is printed and ignored, so
 * the dialog keeps its default type.
 */
package cn.qualelor.cartoon.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog extends Dialog {

	private Window mWindow;
	private Context mContext;

	protected BaseDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}

	public BaseDialog(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public BaseDialog(Context mContext, int theme) {
		super(mContext, theme);
		this.mContext = mContext;
	}

	/**
	 * Each overload calls setProperty after the super call, so the window type is set once the
	 * content exists.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setProperty();
	}

	@Override
	public void setContentView(@NonNull
	View view) {
		super.setContentView(view);
		setProperty();
	}

	@Override
	public void setContentView(@NonNull
	View view, @Nullable ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setProperty();
	}

	public void setProperty() {
		try {
			mWindow = getWindow();
			mWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
