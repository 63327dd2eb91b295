/*
 * Pages through the posts of one tag. loadPosts with type 0 starts again from offset 0; any other
 * type continues from the offset saved from the last response. Each response is parsed by
 * CircleDetailPostInfo.parse into a map with "end" and "list": the list goes to the view, and
 * "end" decides whether more pages exist and becomes the next start. Nothing is requested when the
 * view is null.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.callback.ApplyListListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Description: 加载标签帖子
 */
public class TagPostLoader {

    private ApplyListListener view = null;
    private Context context;
    /**
     * The next offset to request, advanced to each response's "end" value.
     */
    private int start = 0;
    private String tagId = "0";

    public TagPostLoader(Context context, ApplyListListener view, String tagId) {
        this.view = view;
        this.context = context;
        this.tagId = tagId;
    }

    public void loadPosts(final int type) {
        if (view != null) {
            if (type == 0)
                start = 0;
            AppContext app = AppUtils.getAppContext(context);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("userid", app.getUserId() + "");
            parameters.put("start", String.valueOf(start));
            parameters.put("tag_id", String.valueOf(tagId));

            HttpClient.get()
                    .url(ApiUrls.TAG_POST_LIST)
                    .params(parameters)
                    .tag(this)
                    .build()
                    .execute(new ResultCallback2() {

                        @Override
                        public void onResponse(Object response, int id) {
                            handleResponse((String) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A failed request shows a toast only; the view gets no callback.
                            AppUtils.showMessage(context, "请求失败");
                        }

                        public void handleResponse(String response, int id) {
                            Logger.log(TagPostLoader.class.getSimpleName(), response);
                            Map<String, Object> item = CircleDetailPostInfo
                                    .parse(response);

                            // 0 means there is no further page. Any other value is the offset for
                            // the next request.
                            int end = (int) item.get("end");

                            ArrayList<CircleDetailPostInfo> list = (ArrayList<CircleDetailPostInfo>) item
                                    .get("list");
                            // An empty list reports onNoMore, and the end check below still runs
                            // afterward.
                            if (list == null || list.size() == 0) {
                                view.onNoMore();
                            } else {
                                view.onDataLoaded(list);
                            }
                            if (end == 0) {
                                view.onNoMore();
                            } else {
                                start = end;
                                view.onHasMore();
                            }
                        }
                    });
        }
    }
}
