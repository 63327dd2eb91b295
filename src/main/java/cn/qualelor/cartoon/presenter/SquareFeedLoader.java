/*
 * Pages through a circle's report list for an ApplyListListener and keeps the paging offset in
 * start between calls. loadPage sends the request with the current offset. applyResult delivers
 * the items, reports whether more exist, and moves start to the reply's end value, or back to 0
 * when the list is finished.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpReportDataBead;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.callback.ApplyListListener;

import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class SquareFeedLoader {

    private Context context;
    private ApplyListListener callback = null;

    private int circleId = 0;

    /**
     * 0 selects REPORT_LIST and 1 selects REPORT_DELETED_LIST. Any other value leaves the URL
     * empty.
     */
    private int feedType = 0;
    private int start = 0;

    /**
     * Instantiates a new Square feed loader.
     *
     * @param callback the callback
     */
    public SquareFeedLoader(ApplyListListener callback, int circleId, int feedType) {
        this.callback = callback;
        this.circleId = circleId;
        this.feedType = feedType;
    }

    /**
     * 分页请求
     *
     * @param context     the context
     * @param requestType the request type
     */
    public void loadPage(Context context, final int requestType) {
        // With no callback nothing happens. requestType 0 restarts from the first page; any other
        // value continues from the stored start.
        if (callback != null) {
            if (requestType == 0) {
                start = 0;
            }
            this.context = context;
            AppContext appContext = ((AppContext) context.getApplicationContext());
            Map<String, String> map = new HashMap<>();
            map.put("userid", "" + appContext.getUserId());
            map.put("start", "" + start);
            map.put("circleid", "" + circleId);
            String url = "";
            if (feedType == 0) {
                url = ApiUrls.REPORT_LIST;
            } else if (feedType == 1) {
                url = ApiUrls.REPORT_DELETED_LIST;
            }
            // When offline, only a first-page load reports an error; a later page returns without
            // telling the callback.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (start == 0){
                    callback.onLoadError("");
                }
                return;
            }
            HttpClient.get().params(map).url(url)
                    .sign(true, null).build()
                    .execute(new JsonResponseCallback(context, ZpReportDataBead.class){

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            callback.onLoadError("");
                        }

                        @Override
                        public void onResponse(Object obj, int id) {
                            ZpReportDataBead bead = (ZpReportDataBead) obj;
                            super.onResponse(bead, id);
                            // A null bean sends no callback, not even onLoadFinish.
                            if (bead!= null){
                                applyResult(bead);
                            }
                        }
                    });
        }
    }

    /**
     * 处理返回结果
     *
     * @param bead the bead
     */
    public void applyResult(ZpReportDataBead bead) {
        // There are no more pages when the list is null or empty or end is 0, and start is then
        // reset so the next load begins at 0. Example: a reply with items and end 30 gives
        // onHasMore, and the next page starts at 30.
        boolean noMore = bead.getData() == null || bead.getData().size() == 0 || bead.getEnd() == 0;
        if (noMore) {
            start = 0;
        }

        if (bead.getData() != null && bead.getData().size() > 0) {
            callback.onDataLoaded(bead.getData());
        }

        if (noMore) {
            callback.onNoMore();
        } else {
            callback.onHasMore();
            start = bead.getEnd();
        }
        callback.onLoadFinish(true);
    }
}
