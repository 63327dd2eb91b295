/*
 * Click listener that opens AdvertiseWebActivity with the medal URL as URL_EXTRA; a null or empty
 * URL makes the click do nothing.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.ui.AdvertiseWebActivity;

/**
 * 点击粉丝勋章，打开勋章说明页
 */
public class MedalClickListener implements View.OnClickListener {
    private Context context;
    private String medalUrl;

    public MedalClickListener(Context context, String medalUrl) {
        this.context = context;
        this.medalUrl = medalUrl;
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(medalUrl)) {
            return;
        }
        Intent intent = new Intent(context, AdvertiseWebActivity.class);
        intent.putExtra(AdvertiseWebActivity.URL_EXTRA, medalUrl);
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context is expected to be an Activity.
        context.startActivity(intent);
    }
}
