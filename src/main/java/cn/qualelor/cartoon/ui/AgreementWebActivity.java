/*
 * Shows a web page in a WebView, taking the address from the "url" intent extra and an optional
 * page title from "title". A WebViewHelper is set up with JavaScript and zoom turned on and the
 * cache turned off. Its Handler only defers to the default message handling. The page is loaded
 * only after this setup is done.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.web.WebViewHelper;
import cn.qualelor.cartoon.web.WebViewHelper.WebViewConfig;
import cn.qualelor.cartoon.common.AppUtils;

public class AgreementWebActivity extends BaseActivity {
    /** 网页地址 */
    public static final String URL_KEY = "url";
    protected View backButton;
    protected WebView webView;
    protected WebViewHelper webHelper;
    TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AdvertiseWebActivity");
        setContentView(R.layout.agreement_web_view);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = findViewById(R.id.cartoon_book_back);
        backButton.setOnClickListener(AppUtils.getBackListener(this));
        Intent intent = getIntent();
        String url = intent.getStringExtra(URL_KEY);
        // The layout's own title text stays in place unless the extra is present and not null.
        if (intent.hasExtra("title")) {
            String title = intent.getStringExtra("title");
            if (title != null)
                titleText.setText(title);
        }
        webView = (WebView) findViewById(R.id.advertise_web);
        WebViewConfig config = new WebViewConfig();
        config.enableJavaScript = true;
        config.enableCache = false;
        config.enableZoom = true;
        // The helper is created before loadUrl, so the configuration step comes ahead of the first
        // page load.
        webHelper = new WebViewHelper(this, webView, config, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        }, null);
        webView.loadUrl(url);
    }
}
