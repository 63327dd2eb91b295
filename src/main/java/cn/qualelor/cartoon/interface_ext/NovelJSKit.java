/*
 * Exposes two JavaScript-callable methods to a WebView: one shows a toast and one opens a novel
 * detail screen by id.
 */
package cn.qualelor.cartoon.interface_ext;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.qualelor.cartoon.api.CartoonHelper;

/**
 * Java与HTML交互的Kit,定义一系列方法。<br>
 * 方法的签名能够使Html处理js后反馈到用户界面上，并进行后续操作。<br>
 */
public class NovelJSKit {

	private Context mContext;

	public NovelJSKit(Context context) {
		mContext = context;
	}

	/**
	 * Toast提示框
	 * 
	 * @param msg
	 */
	@JavascriptInterface
	public void showMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * HTML跳转Java方法
	 * 
	 * @param book_id
	 */
	@JavascriptInterface
	public void enterBookDetail(int book_id) {
		// Unlike JSKit, there is no zero check, so book_id 0 is passed on as "0".
		CartoonHelper.openNovelDetail(mContext, book_id + "", false, null);
	}
}
