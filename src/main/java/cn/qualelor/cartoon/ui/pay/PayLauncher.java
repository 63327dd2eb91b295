/*
 * Opens a payment screen for a result. It picks HuaweiPayActivity when channelId is huawei and
 * PayPlatformActivity otherwise, which is looked up by name so a missing class just means no
 * screen opens. The screen receives money under the money key and titleId under the position key.
 */
package cn.qualelor.cartoon.ui.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 支付跳转类
 */
public class PayLauncher {

    public void startPay(Context context, String channelId, String money, int titleId,
            int requestCode) {
        Intent intent = new Intent();
        if (channelId != null && channelId.equals("huawei")) {
            intent.setClass(context, HuaweiPayActivity.class);
        } else {
            try {
                // A ClassNotFoundException here is printed and the method returns without starting
                // anything.
                Class.forName("cn.qualelor.cartoon.ui.pay.PayPlatformActivity");
                intent.setClassName(context, "cn.qualelor.cartoon.ui.pay.PayPlatformActivity");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        intent.putExtra("money", money);
        intent.putExtra("position", titleId);

        try {
            // context must be an Activity. Any other Context fails the cast, which is caught and
            // printed, and nothing starts.
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
