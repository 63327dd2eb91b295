/*
 * Requests the ad for one slot and book from ApiUrls.AD_INFO and hands it to the listener.
 * getAdInfo only starts the request; the listener is read when the reply arrives, so it can be set
 * after the call as long as that happens before the reply.
 */
package cn.qualelor.cartoon.widget;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 取一个广告位（typeMap，见 LockType 的 *_AD）当前的广告，有图时交给监听者显示
 */
public class AdShowForever {

    private FragmentActivity activity;
    private int typeMap;
    private int bookId;
    private AdShowForeverListener listener;

    public interface AdShowForeverListener {
        void refershAdImg(AdInfo adInfo);
    }

    public AdShowForever(FragmentActivity activity, int typeMap, int bookId) {
        this.activity = activity;
        this.typeMap = typeMap;
        this.bookId = bookId;
    }

    public void setAdShowForeverListener(AdShowForeverListener listener) {
        this.listener = listener;
    }

    public void getAdInfo() {
        HttpRequest2 request = new HttpRequest2(activity, AdInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                AdInfo adInfo = (AdInfo) data;
                // The ad is dropped when it has no thumb, no listener is set, or the activity is
                // finishing, so a closing page is not updated.
                if (adInfo != null && !TextUtils.isEmpty(adInfo.thumb) && listener != null
                        && !activity.isFinishing()) {
                    listener.refershAdImg(adInfo);
                }
            }
        });
        request.setUrl(ApiUrls.AD_INFO);
        // userid, bid and type_map are the request parameters; each getAdInfo call sends a new
        // request.
        request.addParam("userid", AppUtils.getAppContext(activity).getUserId());
        request.addParam("bid", bookId);
        request.addParam("type_map", typeMap);
        request.send();
    }
}
