/*
 * Pages through the groups a user has joined, keeping the server's cursor between calls. A start
 * of 0 begins from the first page. Any other start continues from the cursor returned by the last
 * response, and if that cursor is zero no request is sent. Results and failures go to the
 * JoinedCircleListener together with the new cursor.
 */
package cn.qualelor.cartoon.presenter;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.common.JsonUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

/**
 * 已加入群组列表加载类
 */
public class JoinedCirclesLoader {

    /**
     * Cursor for the next page, taken from data.end of the last successful response; it is 0
     * before any load.
     */
    private int nextCursor = 0;
    private JoinedCircleListener listener;

    public JoinedCirclesLoader(JoinedCircleListener listener) {
        this.listener = listener;
    }

    /**
     * 加载已加入的群组列表
     */
    public void loadJoinedCircles(int userId, int start) {
        // Only zero versus non-zero matters, since a non-zero start's own value is never sent. For
        // example, a first call with 0 sends start=0; if the response has end=20, the next call
        // with any non-zero start sends 20. Once end comes back as 0, further non-zero calls fail
        // at once.
        if (start == 0) {
            nextCursor = start;
        } else {
            if (nextCursor == 0) {
                listener.onFailed("", 0);
                return;
            }
        }
        Map<String, String> param = new HashMap();
        param.put("userid", userId + "");
        param.put("start", nextCursor + "");
        GetRequestBuilder getRequestBuilder = HttpClient.get()
                .url(ApiUrls.JOINED_CIRCLES)
                .params(param)
                .sign(true, null)
                .tag(this);
        getRequestBuilder.build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((String) o, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        listener.onFailed("", 0);
                    }

                    public void handleResponse(String o, int id) {
                        JsonUtils jsonUtils = new JsonUtils();
                        int jsonIntValue = jsonUtils.getJsonIntValue(o, "code");
                        switch (jsonIntValue) {
                            case 0:
                                String data = jsonUtils.getJsonStringValue(o, "data");
                                // The cursor is updated before the list check, so even an empty
                                // page moves it.
                                nextCursor = jsonUtils.getJsonIntValue(data, "end");
                                LinkedList<ZpJoinedCircleBean> list = jsonUtils.parseJoinedCircleList(jsonUtils.getJsonStringValue(data, "data"));
                                if (list != null && list.size() > 0) {
                                    listener.onLoaded(list, nextCursor);
                                } else {
                                    // An empty page reports failure with the new cursor; codes
                                    // other than 0 give no callback.
                                    listener.onFailed("", nextCursor);
                                }
                                break;
                        }
                    }
                });
    }
}
