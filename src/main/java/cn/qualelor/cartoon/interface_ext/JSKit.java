/*
 * Exposes methods that JavaScript in a WebView can call. Page calls open detail screens by type
 * code, show toasts, open login, share or copy text, report blacklist status, and request user
 * info. Sharing hands a ShareContent to the handler as message what=1. JSGetUserInfo posts its
 * work to the handler, then calls the page's JSGetUserInfo function with quoted string arguments.
 */
package cn.qualelor.cartoon.interface_ext;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.MyWebViewBead;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;

import org.json.JSONObject;

/**
 * Java与HTML交互的Kit,定义一系列方法。<br>
 * 方法的签名能够使Html处理js后反馈到用户界面上，并进行后续操作。<br>
 */
public class JSKit {
	private Context mContext;
	/**
	 * Receives onBlacklistStatus(false) from is_refresh; it is null when the three-argument
	 * constructor is used.
	 */
	private BlacklistListener zpViewWhetherShow;
	/**
	 * socailShare checks this for null, but JSGetUserInfo posts to it directly, so that call needs
	 * a non-null handler.
	 */
	private Handler handler;
	private WebView webView;

	public JSKit(Context context, Handler handler, WebView webView) {
		mContext = context;
		this.handler = handler;
		this.webView = webView;
	}

	public JSKit(Context context,Handler handler, WebView webView, BlacklistListener messageHolder) {
		mContext = context;
		this.handler = handler;
		this.webView = webView;
		this.zpViewWhetherShow = messageHolder;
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
	 * @param type
	 */
	@JavascriptInterface
	public void enterBookDetail(int book_id, int type) {
		Logger.log("----JSkit----", "enterBookDetail:"+book_id+" type:"+type);
		// A book_id of 0 is ignored; type codes 0 to 4 pick the destination, and any other type
		// does nothing.
		if (book_id != 0) {
			if (type == 0) {
				CartoonHelper.openBookDetail(mContext, book_id, null);
			}else if(type == 1) {
				CartoonHelper.openTiaomanDetail(mContext, book_id, null);
			}else if(type == 2) {
				// This branch passes the id as a string; branches 3 and 4 put it in an intent
				// extra under different keys.
				CartoonHelper.openNovelDetail(mContext, book_id + "", null);
			}else if(type == 3) {
				Intent intent = new Intent(mContext, CardDetailActivity.class);
				intent.putExtra("work_id", book_id);
				intent.putExtra("show_circle", true);
				mContext.startActivity(intent);
			}else if(type == 4) {
				Intent intent = new Intent(mContext, SquareCircleDetailActivity.class);
				intent.putExtra("circleId", book_id);
				mContext.startActivity(intent);
			}
		}
	}

	@JavascriptInterface
	public void is_refresh() {
		if (zpViewWhetherShow != null) {
			zpViewWhetherShow.onBlacklistStatus(false);
		}
	}
	
	/**
	 * 未登录时打开登录界面
	 */
	@JavascriptInterface
	public void WebLogin() {
		// Opens login only when no user is logged in; otherwise the call does nothing.
		boolean is_success = ((AppContext)mContext.getApplicationContext()).isUserLogged();
		if (!is_success) {
			mContext.startActivity(new Intent(mContext,LoginUI.class));
		}
	}

	/**
	 * 分享方法，share_media 为 COPY 时复制到剪贴板
	 * @param share_img
	 * @param share_url
	 * @param share_description
	 * @param share_title
	 * @param share_media
	 */
	@JavascriptInterface
	public void socailShare(String share_img, String share_url, String share_description, String share_title, String share_media) {
		if (share_media!=null) {
			
			// For COPY, share_img is the text placed on the clipboard.
			if ("COPY".equals(share_media)) {
				ClipboardManager clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
				clip.setText(share_img); 
				Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
			} else if(handler != null) {
				ShareContent content = ShareContentFactory.create(mContext, share_title, share_img, share_url, share_description);
				content.platform = share_media;
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = content;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * js切换界面请求获取 用户信息的方法
	 */
	@JavascriptInterface
	public void JSGetUserInfo() {
		// Bridge calls arrive off the UI thread, so reading app state and calling loadUrl run on
		// the handler's thread instead.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppContext appContext = (AppContext) mContext.getApplicationContext();
				String userId = appContext.getUserId() + "";
				String userName = appContext.getUserName();
				String loginIdent = appContext.getLoginIdent();
				String version = appContext.getVersionName();

				MyWebViewBead webViewBead = new MyWebViewBead();
				webViewBead.setUserid(userId);
				webViewBead.setUsername(userName);
				webViewBead.setLogin_ident(loginIdent);
				// Dots are stripped from the version, so "2.3.1" becomes "231".
				webViewBead.setVersion(version.replace(".", ""));
				String user_info_json = new JsonUtils().webViewBeadToJson(webViewBead);

				// Turns a null result into an empty string so the script still receives a string
				// argument.
				if (TextUtils.isEmpty(user_info_json)) {
					user_info_json = "";
				}
				if (webView != null) {
					// 参数转义为 JS 字符串字面量
					webView.loadUrl("javascript:JSGetUserInfo("+JSONObject.quote(userId)+","+JSONObject.quote(userName)+","+JSONObject.quote(user_info_json)+")");
				}
			}
		});
	}
}
