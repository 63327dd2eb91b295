package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the app's own toasts: a subclass gives the view (getCustomView) and fills it
 * (setContent); show() puts it in a toast.
 */
public abstract class BaseToast {
	private final Toast toast;

	public BaseToast(Context context) {
		toast = new Toast(context);
	}

	protected abstract View getCustomView();

	protected abstract void setContent(View v);

	public void show() {
		View v = getCustomView();
		setContent(v);
		toast.setView(v);
		toast.show();
	}
}
