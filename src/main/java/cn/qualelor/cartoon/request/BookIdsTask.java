/*
 * Posts a user id together with either a list of book ids or no ids to the book-ids endpoint as a
 * multipart request. buildRequest builds the parameters from the fields set in the constructor. On
 * success the response JSON is read and the holder reset, and no result is passed to the caller.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookIdsTask extends RequestTask {

    /**
     * TYPE_LIST sends the ids as a JSON array; any other type, TYPE_ONE included, sends bid as an
     * empty string.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_ONE = 1;
    private int[] bookIds;
    private int userId;
    private int type;

    public BookIdsTask(Context context, int userId, int[] bookIds, int type) {
        super(context);
        this.bookIds = bookIds;
        this.userId = userId;
        this.type = type;
    }

    /**
     * Overridden with an empty body and no call to super, so the base class's onResponse handling
     * does not run for this task.
     */
    @Override
    protected void onResponse(Message msg) {
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not the JSON could be read.
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.BOOK_IDS;
        Map<String, Object> params = new HashMap<>();
        String bids = "";
        if (type == BookIdsTask.TYPE_LIST) {
            JSONArray array = new JSONArray();
            // bookIds must be non-null for TYPE_LIST and is read only up to the first 0, which
            // ends the list; for example {5, 9, 0, 7} becomes [5,9].
            for (int i = 0; i < bookIds.length; i++) {
                if (bookIds[i] == 0) {
                    break;
                }
                array.put(bookIds[i]);
            }
            bids = array.toString();
        }
        params.put("userid", userId);
        params.put("bid", bids);
        params.put("type", type);

        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }
}
