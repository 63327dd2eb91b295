/*
 * Pages through the muted users of one plaza, using the end time of each reply as the cursor for
 * the next request. loadBannedList resets the cursor on page 0 and sends the current user id,
 * plaza id and start time. It does this without checking connectivity first. parseBannedList shows
 * a server message as a toast on a non-zero code. For a non-empty page it calls onNoMore or
 * onHasMore, then onDataLoaded, then onLoadFinish(true). parseBannedList calls the listener
 * without a null check, so it needs a non-null listener.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpBannedListBean;
import cn.qualelor.cartoon.callback.ApplyListListener;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 获取被禁言列表
 */
public class BannedListLoader {
    private ApplyListListener listener = null;
    private Context context = null;
    /**
     * Holds the end time from the last non-empty page and is sent as starttime.
     */
    private int startTime = 0;  //分页标识
    private int plazaId = 0;  //圈子ID

    public BannedListLoader(ApplyListListener listener, Context context, int plazaId) {
        this.listener = listener;
        this.context = context;
        this.plazaId = plazaId;
    }

    /**
     * 获取被禁言列表
     */
    public void loadBannedList(int page) {
        if (listener != null) {
            if (page == 0) {
                // Only page 0 resets the cursor. Any other page value continues from the stored
                // end time.
                startTime = page; //重置列表
            }
            HashMap<String, String> params = new HashMap<String, String>();
            // The cast needs the application object to be an AppContext.
            params.put("userid", "" + ((AppContext) context.getApplicationContext()).getUserId()); //用户id
            params.put("plazaid", "" + plazaId);
            params.put("starttime", "" + startTime);

            HttpClient.get().params(params).url(ApiUrls.SQUARE_BANNED_LIST)
                    .sign(true, null)
                    .build()
                    .execute(new ResultCallback2() {
                        @Override
                        public void onResponse(Object result, int statusCode) {
                            handleBannedList((String) result, statusCode);
                        }

                        @Override
                        public void onError(Call call, Exception e, int statusCode) {
                            // The connectivity result is discarded, so the listener always gets
                            // onLoadError with an empty string.
                            NetworkUtils.isConnected(context);
                            listener.onLoadError("");
                        }

                        public void handleBannedList(String result, int statusCode) {
                            // The log line uses SquareFeedLoader's simple name as its tag.
                            Logger.log(SquareFeedLoader.class.getSimpleName(), result);
                            parseBannedList(result);
                        }
                    });
        }
    }

    public void parseBannedList(String result) {
        BaseBean<ZpBannedListBean> baseBean = JsonUtils.parseBaseBean(result, new TypeToken<BaseBean<ZpBannedListBean>>() {
        }.getType());

        // A null parse result also resets startTime to 0, so the next non-zero page request starts
        // from the beginning.
        if (baseBean == null) { //没有数据，或者Json解析异常
            listener.onLoadFinish(true);
            listener.onNoMore();
            startTime = 0;
        } else {
            // The server msg is shown as a toast only when it is non-empty. The list is then
            // closed with onNoMore and onLoadFinish.
            if (baseBean.getCode() != 0) { //网络异常,服务器异常
                if (!TextUtils.isEmpty(baseBean.getMsg())) {
                    AppUtils.showTextToast(context, baseBean.getMsg());
                }
                listener.onNoMore();
                listener.onLoadFinish(true);
            } else { //返回数据成功
                ZpBannedListBean data = baseBean.getData();
                // A null body or an empty list calls onNoMore and then onLoadFinish.
                if (data == null) {
                    listener.onNoMore();
                    listener.onLoadFinish(true);
                } else {
                    if (data.getData() != null && data.getData().size() != 0) {
                        // Unlike ApplyListLoader, the paging callback fires before onDataLoaded
                        // here. An end time of 1234 becomes the starttime of the next request,
                        // while 0 marks the last page and leaves the cursor unchanged.
                        if (data.getEndtime() == 0) {
                            listener.onNoMore();
                        } else {
                            listener.onHasMore();
                            startTime = data.getEndtime();
                        }
                        listener.onDataLoaded(data.getData());
                        listener.onLoadFinish(true);
                    } else {
                        listener.onNoMore();
                        listener.onLoadFinish(true);
                    }
                }
            }
        }
    }
}
