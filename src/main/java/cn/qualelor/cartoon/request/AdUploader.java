/*
 * Sends locally stored ad records of two post types, 1 and 2, to two separate endpoints and clears
 * each stored list once its upload is acknowledged. uploadAds reads both lists from the app's API
 * client and calls the matching upload method only for a non-empty list. Each upload method
 * serializes the records to a JSON array, builds a signed form post and, when the response code
 * parses to 0, clears that type's list. The static appContext is overwritten on every call and
 * read again later from the asynchronous callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AdPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util2.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class AdUploader {
    /**
     * Shared static, reassigned at the start of every public method and read again inside the
     * response callbacks.
     */
    static AppContext		appContext;

    public static void uploadAds(Context context) {
        appContext = AppUtils.getAppContext(context);
        // Type 1 goes to the primary endpoint and type 2 to the secondary; the same numbers are
        // passed to clearAdPosts after a successful upload.
        ArrayList<AdPostInfo> list = appContext.getApiClient().getAdPosts(1);
        if (list != null && list.size() > 0) {
            uploadPrimaryAds(context, list);
        }

        list = appContext.getApiClient().getAdPosts(2);
        if (list != null && list.size() > 0) {
            uploadSecondaryAds(context, list);
        }
    }

    public static void uploadPrimaryAds(Context context,
                                        ArrayList<AdPostInfo> list) {
        appContext = AppUtils.getAppContext(context);
        JSONArray array = new JSONArray();
        // A record whose fields fail to serialize is printed and skipped, so the array may hold
        // fewer entries than the list.
        for (AdPostInfo ap : list) {
            try {
                JSONObject item = new JSONObject();
                item.put("product_id", ap.getProduct_id());
                item.put("merchant_id", ap.getMerchant_id());
                item.put("position_id", ap.getPosition_id());
                item.put("number", ap.getNumber());
                array.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String string = array.toString();
        // Seconds since the epoch: a clock of 1,234,567 ms gives 1234. It is both posted as time
        // and signed.
        long time = System.currentTimeMillis() / 1000;
        String v = StringUtils.randomString(4);
        String device = AppUtils.getDeviceId(context);
        // The signature covers only time, the random four-character string and the lower-cased
        // device id. advertise_data is posted but is not in the signed map, and device is signed
        // but never posted on its own.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("time", time + "");
        param.put("string", v);
        param.put("device", device.toLowerCase());
        HttpClient.post().url(ApiUrls.PRIMARY_AD_UPLOAD)
                .addParam("advertise_data", string)
                .addParam("time", time + "")
                .addParam("string", v)
                .addParam("sign", QuickAsy.getSign(param)).build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleUploadResult((String)response,id);
                    }
                    // Clears the stored type-1 records only for code 0, so a failed or rejected
                    // upload leaves them in place to be sent again by the next uploadAds call.
                    public void handleUploadResult(String response,int id){
                        int code = ResponseParser.parseCode(response, context,
                                false);
                        if (code == 0) {
                            appContext.getApiClient().clearAdPosts(1);
                        }
                    }
                });

    }

    /**
     * Same steps as uploadPrimaryAds, differing only in the endpoint and in clearing type 2 on
     * success.
     */
    public static void uploadSecondaryAds(Context context,
                                          ArrayList<AdPostInfo> list) {
        appContext = AppUtils.getAppContext(context);
        JSONArray array = new JSONArray();
        for (AdPostInfo ap : list) {
            try {
                JSONObject item = new JSONObject();
                item.put("product_id", ap.getProduct_id());
                item.put("merchant_id", ap.getMerchant_id());
                item.put("position_id", ap.getPosition_id());
                item.put("number", ap.getNumber());
                array.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String string = array.toString();
        long time = System.currentTimeMillis() / 1000;
        String v = StringUtils.randomString(4);
        String device = AppUtils.getDeviceId(context);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("time", time + "");
        param.put("string", v);
        param.put("device", device.toLowerCase());

        HttpClient.post().url(ApiUrls.SECONDARY_AD_UPLOAD)
                .addParam("advertise_data", string)
                .addParam("time", time + "")
                .addParam("string", v)
                .addParam("sign", QuickAsy.getSign(param)).build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleUploadResult((String)response,id);
                    }

                    public void handleUploadResult(String response,int id) {
                        int code = ResponseParser.parseCode((String)response,
                                context, false);
                        if (code == 0) {
                            appContext.getApiClient().clearAdPosts(2);
                        }
                    }
                });
    }
}
