/*
 * Loads the list of labels for a user and type and passes them to LabelListCallback together with
 * the resource host. buildRequest sends the query, and onSuccess turns each item of data.data into
 * a BaseResourceMapper. Only a reply with both data levels leads to a callback. The callback has
 * no error method, so failures and replies missing data are silent to the caller.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BaseResourceMapper;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelListRequest extends RequestTask {

    private int userId;

    private int type;

    private LabelListCallback listener;

    public LabelListRequest(Context context, int userId, int type, LabelListCallback listener) {
        super(context);
        this.userId = userId;
        this.type = type;
        this.listener = listener;
    }
    @Override
    protected void finishLoading() {

        super.finishLoading();
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            // Passes the whole response text to the base class's reportStatus with code 8 before
            // parsing.
            this.reportStatus(8,json.toString());
            if (json.has("data")) {

                json = json.getJSONObject("data");

                String server = "";
                // server stays "" when src_host is absent; the caller receives it as the host for
                // the labels.
                if (json.has("src_host")) {

                    server = json.getString("src_host");

                }

                if (json.has("data")) {

                    JSONArray array = json.getJSONArray("data");
                    int length = array.length();

                    List<BaseResourceMapper> labels = new ArrayList<BaseResourceMapper>();

                    for (int i=0; i<length; i++) {

                        JSONObject jsonobject = array.getJSONObject(i);

                        BaseResourceMapper mapper = new BaseResourceMapper();

                        // A missing label_id gives 0 and a missing labelname or pic_url gives "",
                        // so one incomplete item does not abort the list.
                        mapper.setLabelId(jsonobject.has("label_id") ? jsonobject.getInt("label_id") : 0);
                        mapper.setLabelName(jsonobject.has("labelname") ? jsonobject.getString("labelname") : "");
                        mapper.setPicUrl(jsonobject.has("pic_url") ? jsonobject.getString("pic_url") : "");

                        labels.add(mapper);

                    }

                    if (listener != null) {

                        listener.onLabelsLoaded(userId, type, labels, server);

                    }

                }

            }

        } catch (JSONException e) {

            // A parse error only prints the stack trace; the listener is not notified, and the
            // holder is still reset below.
            e.printStackTrace();

        }

        holder.reset();

    }

    @Override
    protected String buildRequest() throws ApiException {

        // Parameters are joined with '&', so LABEL_LIST_URL must already contain a query part.
        String url = ApiUrls.LABEL_LIST_URL + "&userid=" + userId + "&type=" + type + "&ui=0&ui_id=0";

        return sendRequest(url);
    }

    @Override
    protected String handleResponse(String url, Message msg) throws ApiException {

        return super.parseResponse(url, msg);

    }

    public static interface LabelListCallback {

        void onLabelsLoaded(int userId, int type, List<BaseResourceMapper> labels, String server);

    }

}
