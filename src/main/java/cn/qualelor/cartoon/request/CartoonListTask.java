/*
 * Loads one page of comics for a keyword and sort type and hands the parsed items to a Callback.
 * buildRequest appends the query fields to the list URL and sends the request through sendRequest.
 * onSuccess turns each object in data.data into a CartoonBookDetailInfo. finishLoading is
 * overridden to also call onEnd, and onResponse and onError both call onBegin. setUrlUserId and
 * setHotId take effect only if called before the request is built.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.util.SearchBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画列表
 */
public class CartoonListTask extends RequestTask {

    /**
     * Sent as start, and echoed back in onPageIndexed and onLoaded.
     */
    private int page;
    /**
     * Sent only when the sort type is SearchBar.MODE_CHAPTER; defaults to 0.
     */
    private int hotId;
    private int sortType;
    private String keyword;
    private int userId;
    private Callback listener;
    private boolean clickFlag;

    /**
     * str must be non-null, because new String(str) throws on null; on is sent as click, 1 when
     * true and 0 when false.
     */
    public CartoonListTask(Context context, int pageIndex, int type, String str, Callback cb, boolean on) {
        super(context, true);
        this.page = pageIndex;
        this.keyword = new String(str);
        this.listener = cb;
        this.sortType = type;
        this.clickFlag = on;
    }

    public void setUrlUserId(int id) {
        userId = id;
    }

    public void setHotId(int hotId) {
        this.hotId = hotId;
    }

    /**
     * Calls finishLoading, which fires onEnd, and then onBegin, without calling super.onResponse.
     */
    @Override
    protected void onResponse(Message msg) {
        finishLoading();
        if (listener != null) {
            listener.onBegin();
        }
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
        if (listener != null) {
            listener.onBegin();
        }
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            // Nothing reaches the callback when the response has no data object.
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (listener != null) {
                    listener.onPageIndexed(page);
                }
                // end stays 0 when the key is missing or null, and is passed on as the hasMore
                // argument of onLoaded.
                int end = 0;
                if (!data.isNull("end")) {
                    end = data.getInt("end");
                }
                JSONArray array = data.getJSONArray("data");
                int length = array.length();
                List<CartoonBookDetailInfo> items = new ArrayList<>();
                // A JSONException on any item aborts the whole page: onPageIndexed has already
                // fired, but onLoaded is not called.
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    CartoonBookDetailInfo info = new CartoonBookDetailInfo();
                    info.parseFromJson(obj);
                    items.add(info);
                }
                if (listener != null) {
                    listener.onLoaded(page, items, end);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url;
        // Chapter mode is sent to the server as MODE_DEFAULT plus a hot_id. Because the field
        // itself is overwritten, building the request again on the same task takes the else branch
        // and drops hot_id.
        if (sortType == SearchBar.MODE_CHAPTER) {
            sortType = SearchBar.MODE_DEFAULT;
            url = ApiUrls.CARTOON_LIST + "&hot_id=" + hotId;
        } else {
            url = ApiUrls.CARTOON_LIST;
        }
        try {
            // Example: page 2, type 3, keyword "a b", click true and user 0 append
            // &type=3&str=a+b&start=2&click=1&userid=0&ui=0&ui_id=0.
            String str = URLEncoder.encode(keyword, "UTF-8");
            url = new StringBuilder().append(url)
                    .append("&type=").append(sortType)
                    .append("&str=").append(str)
                    .append("&start=").append(page)
                    .append("&click=").append(clickFlag ? 1 : 0)
                    .append("&userid=").append(userId)
                    .append("&ui=0")
                    .append("&ui_id=0")
                    .toString();
            return sendRequest(url);
        } catch (Exception e) {
            // ApiExceptions from sendRequest pass through unchanged; any other exception, such as
            // an unsupported encoding, is wrapped.
            if (e instanceof ApiException) {
                throw (ApiException) e;
            }
            throw ApiException.wrap(e);
        }
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();
        if (listener != null) {
            listener.onEnd();
        }
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }

    /**
     * For a parsed page, onPageIndexed fires before onLoaded; onBegin comes from onResponse and
     * onError, and onEnd from finishLoading.
     */
    public interface Callback {
        public void onBegin();

        public void onPageIndexed(int page);

        public void onLoaded(int page, List<CartoonBookDetailInfo> items, int hasMore);

        public void onEnd();
    }
}
