/*
 * Loads the first page of works posted in a circle and keeps the list and total count in fields
 * the caller reads after LoadCallback.onSuccess. Connectivity is checked first; when offline it
 * fails at once without sending a request. Both fields are replaced on success. With the
 * one-argument constructor, results land only in the fields.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.LoadCallback;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Description:圈子帖子作品列表
 */
public class WorkListPresenter {

    /**
     * Null until a load succeeds, then whatever parseCircleDetailPostList returned, stored as-is.
     */
    private ArrayList<CircleDetailPostInfo> works = null;

    public ArrayList<CircleDetailPostInfo> getWorks() {
        return works;
    }

    public void setWorks(ArrayList<CircleDetailPostInfo> works) {
        this.works = works;
    }

    private Context context;
    private LoadCallback callback;
    private int workNum = 0;

    public int getWorkNum() {
        return workNum;
    }

    public void setWorkNum(int workNum) {
        this.workNum = workNum;
    }

    public WorkListPresenter(Context context) {
        this.context = context;
    }

    public WorkListPresenter(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    /**
     * favId is sent as "bid", and offset is always 0, so only the first page is fetched.
     */
    public void loadWorks(int favId) {
        AppContext ac = AppUtils.getAppContext(context);
        //当前没网时直接回调失败
        if (!ac.isNetworkConnected()) {
            if (callback != null) {
                callback.onFailure("");
            }
        } else {
            HttpClient.get().url(ApiUrls.CIRCLE_WORK_LIST)
                    .addParam("userid", String.valueOf(ac.getUserId()))
                    .addParam("start", "0")
                    .addParam("bid", favId + "")
                    .build().execute(new ResultCallback2() {

                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                }

                public void handleResponse(String response, int id) {

                    if (!TextUtils.isEmpty(response)) {
                        JsonUtils ju = new JsonUtils();
                        int code = ju.getJsonIntValue(response, "code");
                        if (code == 0) {
                            String content = ju.getJsonStringValue(response, "data");
                            if (!TextUtils.isEmpty(content)) {
                                // The count comes from the server's work_num field, not from the
                                // size of the parsed list.
                                int work_num = ju.getJsonIntValue(content, "work_num");
                                /*取数据列表*/
                                String data = ju.getJsonStringValue(content, "data");
                                ArrayList<CircleDetailPostInfo> works = ju.parseCircleDetailPostList(data);
                                setWorks(works);
                                setWorkNum(work_num);
                                if (callback != null) {
                                    callback.onSuccess("");
                                }
                                // The return skips the onFailure call below, which is reached only
                                // when code is non-zero or data is empty.
                                return;
                            }
                        }

                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }

                }
            });
        }
    }
}
