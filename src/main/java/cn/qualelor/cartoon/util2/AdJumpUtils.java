/*
 * Routes an ad click to a screen picked by a numeric jump type. The jump content is used either as
 * a URL or as a parsed integer id. Web pages open in AdvertiseWebActivity; book, novel and tiaoman
 * details go through BookNavigator; circle and card pages are started through
 * AppUtils.startActivity.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;

/**
 * 广告跳转工具类
 */

public class AdJumpUtils {
    /**
     * Types 1 and 7 open the same web page, and 0 or any value outside 1 to 7 does nothing. Types
     * 2 to 6 parse jumpContent with Integer.parseInt, so non-numeric text throws
     * NumberFormatException. Example: type 5 with "12" opens the circle detail with circleId 12
     * and show_circle true.
     */
    public static void handleAdJump(Context context, int jumpType, String jumpContent, String adName) {
        if (jumpType != 0) {
            if (jumpType == 1) {
                Intent intent = new Intent(context, AdvertiseWebActivity.class);
                intent.putExtra("url", jumpContent);
                // The title extra is added only when the ad name is non-empty.
                if (!TextUtils.isEmpty(adName)) intent.putExtra("title", adName);
                AppUtils.startActivity(context, AdvertiseWebActivity.class, intent);
            } else if (jumpType == 2) {
                BookNavigator.openBook(context,Integer.parseInt(jumpContent));
            } else if (jumpType == 3) {
                BookNavigator.openNovelDetail(context,Integer.parseInt(jumpContent));
            } else if (jumpType == 4) {
                BookNavigator.openTiaomanDetail(context,Integer.parseInt(jumpContent));
            } else if (jumpType == 5) {
                Intent intent = new Intent(context, SquareCircleDetailActivity.class);
                intent.putExtra("circleId", Integer.parseInt(jumpContent));
                intent.putExtra("show_circle", true);
                AppUtils.startActivity(context, SquareCircleDetailActivity.class, intent);
            } else if (jumpType == 6) {
                Intent intent = new Intent(context, CardDetailActivity.class);
                intent.putExtra("work_id", Integer.parseInt(jumpContent));
                intent.putExtra("show_circle", true);
                AppUtils.startActivity(context, CardDetailActivity.class, intent);
            } else if (jumpType == 7) {
                Intent intent = new Intent(context, AdvertiseWebActivity.class);
                intent.putExtra("url", jumpContent);
                if (!TextUtils.isEmpty(adName)) intent.putExtra("title", adName);
                AppUtils.startActivity(context, AdvertiseWebActivity.class, intent);
            }
        }
    }
}
