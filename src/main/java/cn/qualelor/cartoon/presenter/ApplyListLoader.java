/*
 * Pages through the applications for one circle. loadApplyList resets the cursor on page 0, checks
 * connectivity and sends the circle id, user id and cursor. parseApplyList then turns the reply
 * into listener callbacks. When a non-empty page carries a non-zero end value, that value becomes
 * the cursor for the next request. A non-empty page reports onDataLoaded and then onNoMore or
 * onHasMore without onLoadFinish; the other outcomes call onLoadFinish(true). The page argument
 * never reaches the server and only decides whether the cursor is reset.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpApplyListBean;
import cn.qualelor.cartoon.callback.ApplyListListener;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * 获取申请列表
 */
public class ApplyListLoader {
    private ApplyListListener listener = null;
    private Context context = null;
    /**
     * Holds the end value of the last page received and is sent as the start parameter of the next
     * request.
     */
    private int cursor = 0;  //分页标识
    private int circleId = 0;  //圈子ID
    private int userId = 0;

    public ApplyListLoader(Context context, ApplyListListener listener, int circleId, int userId) {
        this.listener = listener;
        this.context = context;
        this.circleId = circleId;
        this.userId = userId;
    }

    /**
     * 获取申请列表
     */
    public void loadApplyList(int page) {
        if (listener != null) {
            // Only page 0 resets the cursor to 0. Any other page value, such as 1 or 5, continues
            // from the stored cursor.
            if (page == 0) {
                cursor = page; //重置列表
            }

            // With no connection, onLoadError gets an empty string and no request is sent.
            if (!NetworkUtils.isConnected(context)) { //无网络情况处理
                listener.onLoadError("");
            } else {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cid", String.valueOf(circleId));
                params.put("userid", "" + userId);
                params.put("start", String.valueOf(cursor));

                HttpClient.get().params(params).url(ApiUrls.SQUARE_APPLY_LIST)
                        .sign(true, null)
                        .build()
                        .execute(new ResultCallback2() {
                            @Override
                            public void onResponse(Object result, int statusCode) {
                                handleApplyList((String) result, statusCode);
                            }

                            @Override
                            public void onError(Call call, Exception e, int statusCode) {
                                // Request errors report a fixed failure text, unlike the offline
                                // case above, which passes an empty string.
                                listener.onLoadError("获取数据失败");
                            }

                            public void handleApplyList(String result, int statusCode) {

                                Logger.log(ApplyListLoader.class.getSimpleName(), result);
                                parseApplyList(result);
                            }
                        });
            }
        }

    }

    /**
     * Public, so a reply string can be parsed without going through loadApplyList; it still needs
     * a non-null listener to do anything.
     */
    public void parseApplyList(String result) {
        if (listener != null) {
            BaseBean<ZpApplyListBean> baseBean = JsonUtils.parseBaseBean(result, new TypeToken<BaseBean<ZpApplyListBean>>() {
            }.getType());
            // A null parse result ends loading and marks the list as having no more pages.
            if (baseBean == null) { //没有数据，或者Json解析异常
                listener.onLoadFinish(true);
                listener.onNoMore();
            } else {
                // A non-zero code calls onNoMore only when the server sent a message.
                // onLoadFinish(true) is called in either case.
                if (baseBean.getCode() != 0) { //网络异常,服务器异常
                    if (!TextUtils.isEmpty(baseBean.getMsg())) {
                        listener.onNoMore();
                    }
                    listener.onLoadFinish(true);
                } else { //返回数据成功
                    ZpApplyListBean data = baseBean.getData();
                    if (data == null) {
                        listener.onLoadFinish(true);
                        listener.onNoMore();
                    } else {
                        List<ZpApplyListBean.DataList> applyList = data.getData();
                        // A missing or empty list is treated like the end of the data.
                        if (applyList != null && applyList.size() != 0) {
                            listener.onDataLoaded(applyList);
                            // If end is 40, the cursor becomes 40 and the next non-zero page
                            // request sends start=40. If end is 0, onNoMore fires and the cursor
                            // keeps its previous value.
                            if (data.getEnd() == 0) {
                                listener.onNoMore();
                            } else {
                                cursor = data.getEnd();

                                listener.onHasMore();
                            }
                        } else {
                            listener.onLoadFinish(true);
                            listener.onNoMore();
                        }
                    }
                }
            }
        }
    }
}
