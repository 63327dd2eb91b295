/*
 * Shows a titled about screen with the app's version name, a back control, and the app name styled
 * as an underlined, colored link.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SpanTextBuilder;

public class AboutActivity extends BaseActivity {

    /**
     * 返回
     */
    private View backLayout;

    /**
     * 标题
     */
    private TextView titleTxt;

    /**
     * 版本号
     */
    private TextView versionTxt;


    /**
     * 新浪微博
     */
    private TextView weiboLinkTxt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AboutActivity");
        setContentView(R.layout.about_ui);

        backLayout = findViewById(R.id.back_layout);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        versionTxt = (TextView) findViewById(R.id.version_txt);
        weiboLinkTxt = (TextView) findViewById(R.id.webo_link_txt);
        initViews();
    }

    /**
     * Runs after onCreate has looked up all four views, since every line here uses them.
     */
    public void initViews() {
        backLayout.setOnClickListener(AppUtils.getBackListener(this));
        AppContext ac = AppUtils.getAppContext(this);
        versionTxt.setText(ac.getVersionName());
        titleTxt.setText(R.string.about);
        String appName=getResources().getString(R.string.app_name);
        int color=getResources().getColor(R.color.aboutus);
        // Styles the app name in weiboLinkTxt as a URL span, colored with R.color.aboutus and
        // underlined.
        new SpanTextBuilder(weiboLinkTxt)
                .setText(appName)
                .addUrlSpan("http://weibo.com/u/1000000000?topnav=1&wvr=6&topsug=1")
                .addForegroundColor(color)
                .addUnderline()
                .apply();
    }

}
