/*
 * Builds a square-work call that either collects a work or cancels a collection, choosing the URL
 * and the id key from collect.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

import org.json.JSONObject;

/**
 * 收藏作品(collect 为 true, id 为作品编号)或取消收藏(id 为收藏编号);
 * 收藏成功时参数里带 cid
 */
public class CollectWorkRequest extends SquareWorkCall {

    public CollectWorkRequest(Context context, boolean collect, int userId, int id) {
        super(context, collect ? ApiUrls.COLLECT_URL : ApiUrls.CANCEL_COLLECT_URL, userId);
        params.put(collect ? "works_id" : "id", id);
        params.put("type", 0);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        // Any returned cid is copied into params, so code that holds this request can read it
        // after a successful collect.
        if (data.has("cid")) {
            params.put("cid", data.optInt("cid"));
        }
        return data;
    }
}
