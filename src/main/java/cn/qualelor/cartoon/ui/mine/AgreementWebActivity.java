/*
 * Opens a web page in a WebView, taking the address from the "url" extra and an optional screen
 * title from the "title" extra, with the shared back listener on the back view.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.WebViewHelper2;

public class AgreementWebActivity extends BaseActivity {

    /**
     * Intent extra key for the page address that is passed to loadUrl.
     */
    public static final String EXTRA_URL = "url";

    protected WebView webView;

    protected WebViewHelper2 webViewHelper;

    /**
     * 返回按钮
     */
    protected View backView;

    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AdvertiseWebActivity");
        setContentView(R.layout.agreement_web_view);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = findViewById(R.id.cartoon_book_back);
        backView.setOnClickListener(AppUtils.getBackListener(this));
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        boolean isTextLager=intent.getBooleanExtra("textLarge",false);

        // The title is set only when the extra exists and is non-null; otherwise the layout's own
        // title text stays.
        if (intent.hasExtra("title")) {
            String title = intent.getStringExtra("title");
            if (title != null)
                titleView.setText(title);
        }

        webView = (WebView) findViewById(R.id.advertise_web);
        WebViewHelper2.WebOptions options = new WebViewHelper2.WebOptions();
        options.zoomControls = true;
        options.transparentBackground = false;
        // largeText is set to the opposite of the "textLarge" extra, so an intent without it gets
        // largeText true.
        if (isTextLager){
            options.largeText=false;
        }else{
            options.largeText=true;
        }
        // The handler passes every message straight to the default handling.
        webViewHelper = new WebViewHelper2(this, webView, options, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        }, null);
        webView.loadUrl(url);
    }

}
