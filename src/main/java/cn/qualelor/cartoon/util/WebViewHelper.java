/*
 * Applies fixed WebView settings plus the choices in WebViewOptions and registers a JavaScript
 * bridge. It also installs clients that keep same-host links inside the view, send other hosts to
 * an outside app, show an optional loading dialog and forward page events to a WebPageListener.
 * Both constructors go through configure; the two-argument one uses default options.
 */
package cn.qualelor.cartoon.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.qualelor.cartoon.interface_ext.NovelJSKit;
import cn.qualelor.cartoon.widget.LoadingDialog;

/**
 * 提供了webview的常用配置，以及显示进度条
 * 
 */
public class WebViewHelper {
	/**
	 * By default showLoading is off and transparentBackground is on. A null jsObject or
	 * jsInterfaceName falls back to a NovelJSKit or "myJS", and a null chromeClient is replaced by
	 * a plain WebChromeClient.
	 */
	public static class WebViewOptions {
		public boolean showLoading = false;
		public boolean cacheEnabled;
		public boolean zoomEnabled;
		public String jsInterfaceName;
		public Object jsObject;
		public boolean transparentBackground = true;
		public boolean largeText;
		public WebChromeClient chromeClient;
	}

	public static interface WebPageListener {
		public void onPageFinished(WebView view, String url);
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}
	
	protected WebView webView;
	protected LoadingDialog loadingDialog;
	private WebPageListener listener;
	private Context context;

	public void setListener(WebPageListener listener) {
		this.listener = listener;
	}

	public WebViewHelper(Context context, WebView webView) {
		configure(context, webView, new WebViewOptions());
	}

	public WebViewHelper(Context context, WebView webView, WebViewOptions o) {
		configure(context, webView, o);
	}
	
	protected void configure(Context context, WebView webView, WebViewOptions o) {
		this.context = context;
		this.webView = webView;

		// The dialog exists only when requested; the page callbacks check it for null.
		if (o.showLoading) {
			loadingDialog = new LoadingDialog(webView.getContext());
		}

		WebSettings ws = webView.getSettings();
		// A wide viewport plus overview mode makes the page fit the view's width.
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);
		
		if (o.largeText) {
			ws.setTextSize(WebSettings.TextSize.LARGER);
		}

		if (o.cacheEnabled) {
			// A cached copy is used when one exists; otherwise the page is loaded from the
			// network.
			ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
		}
		if (o.zoomEnabled) {
			ws.setBuiltInZoomControls(true); // 设置显示缩放按钮
			ws.setSupportZoom(true); // 支持缩放
		}

		if (o.transparentBackground) {
			webView.setBackgroundColor(Color.TRANSPARENT); // 背景透明
			// An existing background drawable is also set to alpha 0.
			if (webView.getBackground() != null) {
				webView.getBackground().setAlpha(0);
			}
		}

		Object object = o.jsObject;
		if (object == null) {
			object = new NovelJSKit(this.context);
		}
		String jsInterfaceName = o.jsInterfaceName;
		if (jsInterfaceName == null) {
			jsInterfaceName = "myJS";
		}
		// Registered before any page loads, under the fallback name when none is given.
		webView.addJavascriptInterface(object, jsInterfaceName); // 注册js接口
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Example: a page on one host links to a different host (compared
				// case-insensitively), and the link opens with ACTION_VIEW in another app. If no
				// app handles it, the exception is swallowed and the link stays unloaded. When the
				// hosts match, or the current url or the link's host is null, the url loads in
				// this view.
				String current = view.getUrl();
				String host = Uri.parse(url).getHost();
				if (current != null && host != null && !host.equalsIgnoreCase(Uri.parse(current).getHost())) {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The dialog shows on every page start and is dismissed on finish, so a redirect
				// can show it more than once.
				if (loadingDialog != null) {
					loadingDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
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
		
		if (o.chromeClient == null) {
			// The fallback client is written back into the options object passed in.
			o.chromeClient = new WebChromeClient();
		}
		webView.setWebChromeClient(o.chromeClient);
		
	}
}
