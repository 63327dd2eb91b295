/*
 * Shows the page given by the "url" extra in a WebView and offers to share it through a dialog,
 * using share fields taken from the same URL. onCreate pulls p_url, p_thumb, p_title and p_content
 * out of the URL's "&"-separated parts, and shows the share button only when p_url was found.
 * WebViewHelper2 is given the WebView, the close button and shareHandler, whose what == 1 messages
 * carry a ShareContent to share on the platform it names. The back key and both back buttons step
 * back through the WebView history and finish the activity only when there is none. A blacklist
 * status of true reloads the page at once, while false defers the reload to the next onResume.
 */
package cn.qualelor.cartoon.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.WebViewHelper2;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;

/**
 * 查看广告详情页的Activity
 *
 */
public class AdvertiseWebActivity extends BaseActivity implements WebViewHelper2.WebViewListener, BlacklistListener {

    /**
     * Intent extra key for the page URL; onCreate calls contains on the value at once, so the
     * extra must be present.
     */
    public static final String URL_EXTRA = "url";

    protected View backButton;
    TextView closeButton;
    ShareDialog shareDialog;
    /**
     * Together with shareUrl, shareThumb and shareTitle, this holds a share field decoded from the
     * launch URL; any field whose parameter is absent stays null.
     */
    String shareContent;
    /**分享的URL*/
    String shareUrl;
    String shareThumb;
    String shareTitle;
    protected WebView webView;


    /**
     * Set by onBlacklistStatus(false) and read by onResume.
     */
    private boolean needReload = false;

    private AdvertiseWebActivity self;
    TextView ibtnShare;
    private EventTracker2 statsHelper;//统计日志记录类
    private String title;
    private TextView textView;
    /**
     * From the "isTitle" extra (default false); true swaps the common title bar for the substitute
     * back icon.
     */
    private boolean isTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setPageName("AdvertiseWebActivity");
        setContentView(R.layout.advertise_web_view);

        self = this;
        statsHelper = new EventTracker2(this);
        Intent intent = getIntent();
        String url = intent.getStringExtra(URL_EXTRA);
        title = intent.getStringExtra("title");
        isTitle = intent.getBooleanExtra("isTitle", false);
        if(url.contains("&")) {
            String[] strings = url.split("&");
            // An exception ends the whole loop, so fields decoded before it keep their values and
            // the rest stay null.
            try {
                for(int i = 0; i < strings.length; i++) {
                    if(strings[i].startsWith("p_url")) {
                        shareUrl = URLDecoder.decode(StringUtils.substringAfter(strings[i], "p_url="), "UTF-8");
                    }
                    if(strings[i].startsWith("p_thumb")) {
                        shareThumb = URLDecoder.decode(StringUtils.substringAfter(strings[i], "p_thumb="), "UTF-8");
                    }
                    if(strings[i].startsWith("p_title")) {
                        shareTitle = URLDecoder.decode(StringUtils.substringAfter(strings[i], "p_title="), "UTF-8");
                    }
                    if(strings[i].startsWith("p_content")) {
                            shareContent = URLDecoder.decode(StringUtils.substringAfter(strings[i], "p_content="), "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        // 标题栏的显示与隐藏处理
        LinearLayout titleHeaderLayout = (LinearLayout)this.findViewById(R.id.l_title);
        ImageView titleHeaderBack = (ImageView)this.findViewById(R.id.cartoon_book_back1);
        if(isTitle){
            titleHeaderLayout.setVisibility(View.GONE);// 隐藏通用标题
            titleHeaderBack.setVisibility(View.VISIBLE);// 显示替代的 返回
        } else {
            if(titleHeaderLayout.getVisibility() != View.VISIBLE){
                titleHeaderLayout.setVisibility(View.VISIBLE);// 显示通用标题
            }
            titleHeaderBack.setVisibility(View.GONE);// 隐藏替代的 返回
        }


        backButton = this.findViewById(R.id.cartoon_book_back);
        webView = (WebView) this.findViewById(R.id.advertise_web);
        textView = (TextView) findViewById(R.id.t_web_title);
        closeButton = (TextView) this.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the page history first and finishes only when there is
                // nothing to go back to. The onKeyDown method does the same for the hardware back
                // key.
                if(webView.canGoBack()) {
                    webView.goBack();
                }else{
                    self.finish();
                }
            }
        });
        titleHeaderBack.setOnClickListener(new View.OnClickListener() {// 替代的返回按钮
            @Override
            public void onClick(View v) {
                if(webView.canGoBack()) {
                    webView.goBack();
                }else{
                    self.finish();
                }
            }
        });
        
        
        
        ibtnShare =  (TextView) this.findViewById(R.id.ibtn_share);
        ibtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event (id 540) is sent only when both a share URL and a title extra
                // exist. Its name carries the title, for example "专题分享_Summer".
                if (statsHelper != null && shareUrl != null && title != null) {
                    statsHelper.trackEvent("专题分享_" + title, 540);
                }
                // Content is rebuilt from the current fields on every click. The dialog and its
                // listener are created on the first click and reused after that.
                ShareContent content = ShareContentFactory.create(AdvertiseWebActivity.this, shareContent, shareUrl, shareThumb, shareTitle);
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(AdvertiseWebActivity.this, new ShareAction(AdvertiseWebActivity.this));
                    shareDialog.setOnShareListener(shareListener);
                }
                shareDialog.setUmengContent(content);
                shareDialog.show();
            }
        });
        // INVISIBLE rather than GONE, so the header keeps its layout when there is nothing to
        // share.
        if(shareUrl != null) {
            ibtnShare.setVisibility(View.VISIBLE);
        } else {
            ibtnShare.setVisibility(View.INVISIBLE);
        }


        WebViewHelper2.WebOptions opts = new WebViewHelper2.WebOptions();
        opts.zoomControls = true;
        // The activity passes itself as a listener, so page events can reach onPageFinished and
        // onReceivedError. shareHandler receives the helper's custom share requests.
        presenter = new WebViewHelper2(this, this, webView, opts, shareHandler, closeButton, this);
        // The page is loaded only after the helper has been set up on the WebView.
        webView.loadUrl(url);
        webView.setDownloadListener(new DownloadListener() {
            /**
             * 下载请求交给外部应用打开
             */
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Logger.debug("tag", "url="+url);
                Logger.debug("tag", "userAgent="+userAgent);
                Logger.debug("tag", "contentDisposition="+contentDisposition);
                Logger.debug("tag", "mimetype="+mimetype);
                Logger.debug("tag", "contentLength="+contentLength);

                // The download URL goes to any app that handles ACTION_VIEW. If no app can handle
                // it, the download is only logged and dropped.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.debug("tag", "no activity for url="+url);
                }
            }
        });

    }

    /**
     * Runs a reload deferred by onBlacklistStatus(false) once. The flag is cleared even when the
     * view is gone.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needReload && webView != null) {
            webView.reload();
        }

        needReload = false;
    };

    @Override
    public void onBlacklistStatus(boolean now) {
        // true reloads now; false only marks the page for reload when the activity next resumes.
        if (now) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            needReload = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted, and only while the WebView has history; other keys go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected WebViewHelper2 presenter;

    /**
     * The WebView is nulled after destroy, so the null checks in onResume and onBlacklistStatus
     * skip it from then on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog.cancel();
            shareDialog = null;
        }
    }

    /**
     * Handles only what == 1. msg.obj must be a ShareContent, and its platform string is matched
     * against the names of five share platforms.
     */
    private Handler shareHandler = new Handler() {// 自定义分享处理
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                ShareContent content = (ShareContent) msg.obj;
                String platform = content.platform;
                ShareAction shareAction = new ShareAction(AdvertiseWebActivity.this);
                // The shared item is a web link built from the message's url, thumb, title and
                // description.
                UMWeb web = new UMWeb(content.url);
                web.setThumb(content.thumb);
                web.setTitle(content.title);
                web.setDescription(content.description);
                shareAction.withMedia(web);
                SHARE_MEDIA share_media = null;
                if (platform.equals(SHARE_MEDIA.SINA.toString())) {
                    share_media = SHARE_MEDIA.SINA;
                } else if (platform.equals(SHARE_MEDIA.QQ.toString())) {
                    share_media = SHARE_MEDIA.QQ;
                } else if (platform.equals(SHARE_MEDIA.QZONE.toString())) {
                    share_media = SHARE_MEDIA.QZONE;
                } else if (platform.equals(SHARE_MEDIA.WEIXIN.toString())) {
                    share_media = SHARE_MEDIA.WEIXIN;
                } else if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE.toString())) {
                    share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                }

                // The result toasts here differ from those in shareListener, which is the callback
                // for shares started from the share dialog.
                shareAction.setPlatform(share_media).setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        AppUtils.showToast(AdvertiseWebActivity.this, "分享成功");
                        Logger.log("error", share_media.name());
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        AppUtils.showToast(AdvertiseWebActivity.this, "分享失败");
                        Logger.log("error", throwable.getMessage());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        AppUtils.showToast(AdvertiseWebActivity.this, "取消分享");
                        Logger.log("cancel", share_media.toString());
                    }

                }).share();
            }
        }
    };


    /**
     * Callback for shares started from the share dialog. On success it sends event 541 under the
     * same conditions as event 540 in the share click handler.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            if (statsHelper != null && shareUrl != null && title != null) {
                statsHelper.trackEvent("专题分享成功_" + title, 541);
            }
            Toast.makeText(AdvertiseWebActivity.this, " 分享成功啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(AdvertiseWebActivity.this, " 分享失败", Toast.LENGTH_SHORT).show();
            if (throwable != null) {
                Log.d("throw", "throw:" + throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(AdvertiseWebActivity.this, " 分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void finish() {
        // 关闭activity时，移除所有View
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The header shows the loaded page's own title. An empty page title leaves the previous
        // text in place.
        if (textView != null && view != null && !TextUtils.isEmpty(view.getTitle())) {
            textView.setText(view.getTitle());
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to UMShareAPI, so share flows that return through another app's
        // activity can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
