/*
 * Runs the search screen: search history read from, saved to and cleared through the app's API
 * client, a circle search, hit totals for the works, member and circle sections, and a paged works
 * list. The works list is an inner WorksListLoader subclass built only by the four-argument
 * constructor, and setType, load and release delegate to it. loadViewTotals resets the three
 * totals and fills them from the response; callers read them through the getters after onSuccess.
 */
package cn.qualelor.cartoon.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.adapter.SquareNewestAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.listener.LoadCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class SearchPresenter {


    public int getWorksViewTotal() {
        return worksViewTotal;
    }

    public int getCircleViewTotal() {
        return circleViewTotal;
    }

    public int getMemberViewTotal() {
        return memberViewTotal;
    }

    /**
     * A total stays 0 for any section the response leaves out.
     */
    private int worksViewTotal = 0;
    private int memberViewTotal = 0;
    private int circleViewTotal = 0;
    private Context context;

    public SearchPresenter(Context context) {
        this.context = context;
    }

    /** Told of each page of the weiman works lists (see WorksListLoader). */
    public interface SearchListener {
        void onLoadResult(int type, int margin, int count, int pagesize, int currentPage, List<SquareWork> list,
                boolean isFullScreen, JSONObject result);

        void onListLoaded(int type, int margin, int count, int pagesize, int currentPage, List<SquareWork> list,
                boolean isFullScreen);
    }

    /** The weiman works list of this search screen. */
    private WorksList worksList;
    /**
     * Read when the works request is built, so setKeyword must come before load. It is separate
     * from the keyword arguments of searchCircle and loadViewTotals.
     */
    private String keyword;

    /**
     * A works list: source 0 = the square's works, sorted by the type (1 most praised, else newest
     * first); 2 = the works found for setKeyword. margin is handed back with each page.
     */
    public SearchPresenter(Activity activity, int source, int margin, SearchListener listener) {
        // The one-argument constructor leaves worksList null, so setType, getType, load and
        // release need this constructor.
        this(activity);
        worksList = new WorksList(activity, listener);
        worksList.source = source;
        worksList.margin = margin;
    }

    public void setType(int type) {
        worksList.setType(type);
    }

    public int getType() {
        return worksList.getType();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void load(int start, boolean clear) {
        worksList.load(start, clear);
    }

    public void release() {
        worksList.release();
    }

    /**
     * Supplies the endpoint and extra parameters for the inherited loader. Its adapter is built
     * over the inherited works list and attached to the inherited listView.
     */
    private class WorksList extends WorksListLoader {

        WorksList(Activity activity, SearchListener listener) {
            super(activity, listener);
            adapter = new SquareNewestAdapter(activity, works, ApiUrls.SQUARE_SOURCE);
            listView.setAdapter(adapter);
        }

        @Override
        protected String url() {
            // Example: source 2 always searches, whatever the type. With source 0, type 1 gives
            // the hot list and any other type, such as 3, gives the newest list.
            if (source == 2) {
                return ApiUrls.SEARCH_WORKS_URL;
            }
            return type == 1 ? ApiUrls.SQUARE_HOT_WORKS : ApiUrls.SQUARE_NEWEST_WORKS;
        }

        @Override
        protected void putParams(Map<String, String> params) {
            if (source == 2) {
                // A null keyword is sent as an empty content value.
                params.put("content", keyword == null ? "" : keyword);
            }
        }
    }

    /**
     * 清除历史记录
     */
    public void clearHistory() {
        if (context != null) {
            AppUtils.getAppContext(context).getApiClient().clearSearchHistory();
        }
    }

    /**
     * 获取历史记录
     */
    public void loadHistory(DataCallback callback) {
        if (context != null) {
            // The raw list is sorted in place with ItemComparator, so every element must be a
            // StatusMessage or the sort throws ClassCastException.
            List sl = AppUtils.getAppContext(context).getApiClient().getSearchHistory();
            if (sl != null) {
                Collections.sort(sl, new ItemComparator());
                if (callback != null) {
                    callback.onSuccess(sl);
                }
            } else if (callback != null) {
                callback.onFailure("");
            }

        }

    }

    /**
     * 保存历史搜索记录
     */
    public void saveHistory(String word) {
        if (!TextUtils.isEmpty(word) && context != null) {
            AppUtils.getAppContext(context).getApiClient().saveSearchKeyword(word);
        }
    }

    /**
     * Sends a signed POST and delivers the parsed list of circle strings. Any other outcome,
     * including a transport error, ends in onFailure("").
     */
    public void searchCircle(int userid, String keyword, DataCallback callback) {
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("userid", "" + userid);
        parameter.put("str", "" + keyword);
        HttpClient.post()
                .url(ApiUrls.SEARCH_CIRCLE)
                .params(parameter)
                .sign(true, "sct")
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call exception, Exception ex, int id) {
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }

                    public void handleResponse(String content, int id) {

                        JsonUtils ju = new JsonUtils();
                        int code = ju.getJsonIntValue(content, "code");
                        // Success needs code 0, non-empty data and a non-null parsed list;
                        // otherwise both paths report failure.
                        if (code == 0) {
                            String circle = ju.getJsonStringValue(content, "data");
                            if (!TextUtils.isEmpty(circle)) {
                                LinkedList<String> slist = ju.parseStringList(circle);

                                if (callback != null && slist != null) {
                                    callback.onSuccess(slist);
                                    return;
                                }
                            }
                            if (callback != null) {
                                callback.onFailure("");
                            }
                        } else if (callback != null) {
                            callback.onFailure("");
                        }


                    }
                });
    }
    /**
     * 加载3个模块(作品,成员,圈子)的搜索数量
     */
    public void loadViewTotals(int userid, String keyword, final int lastId, final LoadCallback callback) {

        // The totals are reset before the request, so a failed or partial response leaves zeros
        // and no stale counts.
        worksViewTotal = 0;
        memberViewTotal = 0;
        circleViewTotal = 0;


        Map<String, String> parameter = new HashMap<>();
        parameter.put("userid", "" + userid);
        parameter.put("str", keyword);
        parameter.put("click", lastId + "");

        HttpClient.post()
                .params(parameter)
                .url(ApiUrls.SEARCH_VIEW_TOTAL)
                .sign(true, "sc")
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call statusCode, Exception error, int id) {
                        callback.onFailure("");
                    }

                    public void handleResponse(String content, int id) {

                        JsonUtils ju = new JsonUtils();
                        int code = JsonUtils.getJsonInt(content, "code");
                        if (code != 0) {
                            callback.onFailure("");
                        } else {
                            String msg = ju.getJsonStringValue(content, "data");
                            if (!TextUtils.isEmpty(msg)) {
                                // Each section is a nested object whose "viewtotal" field holds
                                // that section's count.
                                String works = ju.getJsonStringValue(msg, "works");
                                String member = ju.getJsonStringValue(msg, "member");
                                String circle = ju.getJsonStringValue(msg, "circle");
                                if (!TextUtils.isEmpty(works)) {
                                    worksViewTotal = ju.getJsonIntValue(works, "viewtotal");
                                }
                                if (!TextUtils.isEmpty(member)) {
                                    memberViewTotal = ju.getJsonIntValue(member, "viewtotal");
                                }
                                if (!TextUtils.isEmpty(circle)) {
                                    circleViewTotal = ju.getJsonIntValue(circle, "viewtotal");
                                }
                                callback.onSuccess("");
                            } else {
                                callback.onFailure("");
                            }
                        }
                    }
                });


    }

    /**
     * Orders by code, highest first. Example: codes 2, 7 and 4 sort to 7, 4, 2, since compare(2,
     * 7) returns 5, which places 7 first.
     */
    public class ItemComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            StatusMessage first = (StatusMessage) o1;
            StatusMessage second = (StatusMessage) o2;
            // 按 code 降序排列
            return second.getCode() - first.getCode();
        }

    }
}
