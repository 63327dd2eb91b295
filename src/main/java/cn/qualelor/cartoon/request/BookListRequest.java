/*
 * Requests one page of the book list, filtered by tag, type and label type, and delivers the
 * parsed items through BookListCallback. Both constructors pass through setParams; the first one
 * fixes the label type to LABEL_ALL. buildRequest sends the query URL, and the base class routes
 * the reply to onSuccess, onError or onResponse. onSuccess reads the nested data.data array and
 * the server-given end offset. A non-empty page goes to onSuccess; an empty page, a JSON failure,
 * onError or onResponse all reach the listener as onError. finishLoading sends onFinish.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取漫画书列表
 */
public class BookListRequest extends RequestTask {

    /**
     * TYPE_* values are meant for the type parameter and LABEL_* values for labelType; each is
     * sent to the server unchanged.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_SERIAL = 1;
    public static final int TYPE_FINISHED = 2;
    public static final int LABEL_ALL = 0;
    public static final int LABEL_CUSTOM = 1;
    private BookListCallback listener;
    private int tag;
    private int type;
    private int start;
    private int labelType;
    /**
     * loadMore is not used in the request; it is handed back unchanged to the listener's
     * onSuccess.
     */
    protected boolean loadMore;


    public BookListRequest(Context context, int tag, int type, int start,
                           boolean mLoadMore, BookListCallback listener) {
        super(context);
        setParams(context, tag, type, start,
                mLoadMore, listener, LABEL_ALL);
    }

    public BookListRequest(Context context, int tag, int type, int start,
                           boolean mLoadMore, BookListCallback listener, int labelType) {
        super(context);

        setParams(context, tag, type, start,
                mLoadMore, listener, labelType);
    }

    /**
     * Shared by both constructors; the context argument is not stored here.
     */
    protected void setParams(Context context, int tag, int type, int start,
                             boolean mLoadMore, BookListCallback listener, int labelType) {
        this.tag = tag;
        this.type = type;
        this.start = start;
        this.listener = listener;
        this.loadMore = mLoadMore;
        this.labelType = labelType;
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();

        if (listener != null) {

            listener.onFinish();

        }
    }

    @Override
    protected void onResponse(Message msg) {
        super.onResponse(msg);

        if (listener != null) {

            listener.onError();

        }
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
        if (listener != null) {

            listener.onError();

        }
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            // Without a top-level data key the listener receives no callback at all.
            if (json.has("data")) {
                json = json.getJSONObject("data");
                // A missing inner array throws JSONException, which is reported as onError.
                JSONArray array = json.getJSONArray("data");
                List<CartoonBookDetailInfo> list;
                CartoonBookDetailInfo info;
                int length = 0;
                int end = 0;
                list = new ArrayList<CartoonBookDetailInfo>();
                length = array.length();

                // end comes from the server, not from start plus the count; org.json's isNull is
                // true for a missing key as well as for JSON null, so either case gives 0.
                end = json.isNull("end") ? 0 : json.getInt("end");
                for (int i = 0; i < length; i++) {
                    JSONObject jsonobject = array.getJSONObject(i);
                    info = new CartoonBookDetailInfo();
                    info.parseFromJson(jsonobject);

                    list.add(info);
                }

                // An empty page is reported as onError, so the listener cannot tell it apart from
                // a failed request.
                if (length > 0) {

                    if (listener != null) {

                        listener.onSuccess(list, tag, type, start, end, loadMore);

                    }

                } else {

                    if (listener != null) {

                        listener.onError();

                    }

                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }

        holder.reset();
    }


    /**
     * onStart is declared, but no method shown here calls it.
     */
    public static interface BookListCallback {

        void onStart();

        void onFinish();

        void onError();

        void onSuccess(List<CartoonBookDetailInfo> bookList, int tag, int type, int start, int end, boolean loadMore);
    }

    /* (non-Javadoc)
     * @see cn.qualelor.cartoon.common.RequestTask#buildRequest()
	 */
    @Override
    protected String buildRequest() throws ApiException {

        // Every parameter is joined with '&', so the URL is only well-formed if BOOK_LIST_URL
        // already carries a query part.
        String strurl = ApiUrls.BOOK_LIST_URL + "&tag=" + tag +
                "&type=" + type +
                "&start=" + start+
                "&label_type=" + labelType +
                "&ui=0&ui_id=0";
        // Writes the request URL and the raw response to standard output.
        System.out.println("-------strurl:" + strurl);
        String str = sendRequest(strurl);
        System.out.println("----str:" + str);
        return str;
    }

    @Override
    protected String handleResponse(String url, Message msg) throws ApiException {

        return super.parseResponse(url, msg);

    }

}
