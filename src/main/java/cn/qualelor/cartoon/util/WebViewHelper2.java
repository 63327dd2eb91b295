/*
 * Configures a WebView at construction for embedded web pages: settings, a JavaScript bridge, a
 * page client and, when no chrome client is supplied, a JavaScript alert handler. WebOptions
 * drives the optional parts such as caching, zoom, background and which bridge object and chrome
 * client are used. The page client shows and hides the loading dialog, toggles the back view by
 * history and forwards finished pages and errors to the WebViewListener. The alert handler turns
 * two alert messages into a login screen or a payment flow. Listener fields are read when events
 * fire, so setListener also works after construction.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.http.HttpClient;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.interface_ext.JSKit;
import cn.qualelor.cartoon.interface_ext.MyHuaweiHtmlPay;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.widget.LoadingDialog;

public class WebViewHelper2 {

	protected WebView webView;
	protected LoadingDialog loadingDialog;
	/**
	 * Handed to the default JSKit bridge when configure runs, so constructors must assign it
	 * before calling configure; it is also notified when an alert asks for login.
	 */
	private BlacklistListener loginCallback;
	private Context context;
	private WebViewListener listener;

	public void setListener(WebViewListener listener) {
		this.listener = listener;
	}

	public interface WebViewListener {
		void onPageFinished(WebView view, String url);
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	public WebViewHelper2(Context context, WebView webView, Handler handler, TextView tv_back) {
		configure(context, webView, new WebOptions(), handler, tv_back);
	}

	public WebViewHelper2(Context context, WebView webView, WebOptions options, Handler handler, TextView tv_back) {
		configure(context, webView, options, handler, tv_back);
	}

	public WebViewHelper2(Context context, WebView webView, WebOptions options, Handler handler, TextView tv_back, BlacklistListener loginCallback) {

		this.loginCallback = loginCallback;
		configure(context, webView, options, handler, tv_back);
	}

	public WebViewHelper2(Context context, WebViewListener listener, WebView webView, WebOptions options, Handler handler, TextView tv_back, BlacklistListener loginCallback) {
		this.loginCallback = loginCallback;
		this.listener = listener;
		configure(context, webView, options, handler, tv_back);
	}

	/**
	 * Shown only while the page can go back; when null, the visibility toggling is skipped.
	 */
	TextView titleView;
	protected void configure(Context context, WebView webView, WebOptions options, Handler handler, TextView tv_back){
		this.context = context;
		this.webView = webView;
		titleView = tv_back;
		// The dialog exists only when showLoading is set, which is why the page callbacks check it
		// for null.
		if(options.showLoading){
			loadingDialog = new LoadingDialog(webView.getContext());
		}

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		//LOAD_NO_CACHE　不使用缓存
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//排版适应屏幕
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		//不支持zoom
		settings.setSupportZoom(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLoadWithOverviewMode(true);
		//webApp 的userAgent
		String userAgent = settings.getUserAgentString();
		// A non-empty user agent from HttpClient replaces the WebView's default; otherwise the
		// default is kept.
		settings.setUserAgentString(TextUtils.isEmpty(HttpClient.getUserAgent()) ? userAgent : HttpClient.getUserAgent());
		settings.setDomStorageEnabled(true);

		//- web混合模式
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if(options.largeText){
			settings.setTextSize(WebSettings.TextSize.LARGER);
		}
		// Overrides the no-cache mode set above, serving cached content when available.
		if(options.useCache){
			this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// Turns zoom back on after it was disabled above and adds the built-in controls.
		if(options.zoomControls){
			// 设置可以支持缩放
			settings.setBuiltInZoomControls(true);
			// 设置出现缩放工具
			settings.setSupportZoom(true);
		}

		// Enabled by default in WebOptions.
		if(options.transparentBackground){
			this.webView.setBackgroundColor(Color.TRANSPARENT);
			if (this.webView.getBackground() != null)
				this.webView.getBackground().setAlpha(0); // 设置填充透明度 范围：0-255
		}

		Object jsObject =  options.jsObject;
		// Without a supplied bridge, a JSKit is built from the context, handler, view and login
		// callback; page scripts reach it as myJS unless another name is given.
		if (jsObject == null) {
			jsObject = new JSKit(this.context, handler, this.webView, loginCallback);
		}
		String jsName = options.jsName;
		if (jsName == null) {
			jsName = "myJS";
		}
		this.webView.addJavascriptInterface(jsObject, jsName);
		
		this.webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 证书校验失败时不继续加载
				handler.cancel();

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Non-http(s) URLs are always consumed: with a hit test result the navigation is
				// dropped, otherwise the view loads the URL itself. http and https return false so
				// the WebView loads them normally.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					if (view.getHitTestResult() != null) {
						return true;
					} else {
						view.loadUrl(url);
					}
					return true;
				}
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(loadingDialog!=null)
					loadingDialog.show();
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(loadingDialog!=null)
					loadingDialog.dismiss();

				if(titleView!=null){
					if(webView.canGoBack()){ //- 是否可以后退
						titleView.setVisibility(View.VISIBLE); //- 显示上个页面图标
					}else{
						titleView.setVisibility(View.INVISIBLE);//- 不显示上个页面图标
					}
				}
				if (listener != null) {
					listener.onPageFinished(view, url);
				}
				
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (listener != null) {
					listener.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
		});
		
		// Recorded before the default is filled in, because the else branch stores a plain
		// WebChromeClient into options.chromeClient, changing the caller's options object.
		boolean customChromeClient = options.chromeClient != null;
		if(options.chromeClient != null){
			this.webView.setWebChromeClient(options.chromeClient);
		}else{
			options.chromeClient = new WebChromeClient();
			this.webView.setWebChromeClient(options.chromeClient);
		}
		//监听js
		WebChromeClient wvcc = new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result){
				// A message containing the login prompt opens the login screen and reports false
				// to the callback; a message containing the deposit marker starts the web payment
				// helper. Both confirm the alert and return true, so no dialog is shown; other
				// messages get the default handling.
				if(!TextUtils.isEmpty(message) && message.contains("请先登录")){
					if (WebViewHelper2.this.context != null) {

						AppUtils.startActivity(context, LoginUI.class);
						if (loginCallback != null) {
							loginCallback.onBlacklistStatus(false);
						}
					}
					result.confirm();
				}else  if (!TextUtils.isEmpty(message) && message.trim().contains("qualelor_deposit86")){
					//-华为支付
					MyHuaweiHtmlPay myHuaweiHtmlPay = new MyHuaweiHtmlPay(WebViewHelper2.this.context);
					myHuaweiHtmlPay.webPay();
					result.confirm();
				}else{
					return super.onJsAlert(view, url, message, result);
				}

				return true;
			}
		};

		// The alert handler replaces the default client only when the caller gave none, so a
		// custom chrome client never gets these alert rules.
		if (!customChromeClient) {
			this.webView.setWebChromeClient(wvcc);
		}
		
	}
	
	/**
	 * Defaults: no loading dialog, no cache, normal text, no zoom, transparent background, a JSKit
	 * bridge named myJS and a plain chrome client replaced by the alert handler.
	 */
	public static class WebOptions {
		
		public boolean showLoading = false;
		public boolean useCache;
		public WebChromeClient chromeClient;
		public boolean largeText;
		public boolean zoomControls;
		public boolean transparentBackground = true;	//默认透明背景
		public Object jsObject;
		public String jsName;
	}
}
