/*
 * Loads one page of likes received on the user's comments. buildRequest appends type, start and
 * userid to the endpoint URL as a query string rather than using putParam, and handleResponse
 * hands the body to parseResponse. onSuccess turns data.data into PraiseListItem objects with Gson
 * and calls onResult with them and the "end" value.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.bean.PraiseListItem;
import cn.qualelor.cartoon.common.RequestTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的评论收到的赞, 分页。结果交给 onResult: {"end": 下一页起点(Integer), "list": ArrayList<PraiseListItem>}
 */
public class PraiseListRequest extends RequestTask {

    private final int userId;
    private final int start;
    /** 1 漫画收到的赞, 2 小说收到的赞 */
    private int commentType;

    public PraiseListRequest(Context context, int userId, int start) {
        super(context);
        this.userId = userId;
        this.start = start;
    }

    /**
     * Must be called before the request runs; otherwise commentType stays 0 and the query carries
     * type=0.
     */
    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }

    @Override
    protected String buildRequest() throws ApiException {
        // Values are concatenated as they are, e.g. commentType 2, start 20 and userId 7 end the
        // URL with &type=2&start=20&userid=7.
        return sendRequest(ApiEndpoints.commentPraiseListUrl + "&ui=0&ui_id=0&type=" + commentType + "&start=" + start
                + "&userid=" + userId);
    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

    @Override
    protected void onSuccess(Message msg) {
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject data = holder.getJson().getJSONObject("data");
            JSONArray array = data.optJSONArray("data");
            // A missing array gives an empty list rather than null.
            ArrayList<PraiseListItem> list = array == null ? new ArrayList<PraiseListItem>()
                    : new Gson().<ArrayList<PraiseListItem>>fromJson(array.toString(),
                    new TypeToken<ArrayList<PraiseListItem>>() {
                    }.getType());
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("end", data.optInt("end"));
            result.put("list", list);
            if (callback != null) {
                callback.onResult(result, params, files);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // reset runs after the try block, so it happens on both the success path and the
        // JSONException path.
        holder.reset();
    }
}
