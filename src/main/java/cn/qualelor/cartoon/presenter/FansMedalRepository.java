/*
 * Loads and caches a user's fan medals and changes which one is worn. Each constructor fills a
 * different subset of context, single-medal callback and list callback; every method checks the
 * callback it uses for null, and caching is skipped without a context. requestMedalList fetches
 * the list and passes the body to parseMedalList, which also records the server time.
 * requestFansMedal and refreshFansMedal fetch the worn medal and write its data string to the
 * cache, and the first of these also reports the medal name. getCachedFansMedal reads that cache
 * back, and requestWearMedal posts a signed change that reports to its own callback.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

/**
 * 粉丝勋章数据仓库类
 * 用于加载我的粉丝勋章列表和个人粉丝勋章信息
 */
public class FansMedalRepository {

    private Context context;
    private LoadCallback medalCallback;
    private DataCallback listCallback;
    /**
     * Server time taken from the last parsed list's cur_time. It is 0 until set and goes back to 0
     * after a parse failure.
     */
    private long serverTime = 0;

    /**
     * Leaves every field null, so results reach no callback and nothing is cached.
     */
    public FansMedalRepository() {
    }

    public FansMedalRepository(Context context) {
        this.context = context;
    }

    public FansMedalRepository(Context context, LoadCallback callback) {
        this.context = context;
        this.medalCallback = callback;
    }

    /**
     * List-only constructor. It sets no context, so nothing is cached through this instance.
     */
    public FansMedalRepository(DataCallback callback) {
        this.listCallback = callback;
    }

    /**
     * 加载我的粉丝勋章列表
     */
    public void requestMedalList(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        GetRequestBuilder getRequestBuilder = HttpClient.get()
                .url(ApiUrls.FANS_MEDAL_LIST);
        getRequestBuilder.params(params).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object o, int id) {
                handleResponse((String) o, id);
            }

            public void handleResponse(String json, int id) {
                // An empty body is reported as a failure without being parsed.
                if (!TextUtils.isEmpty(json)) {
                    parseMedalList(json);
                } else {
                    if (listCallback != null) {
                        listCallback.onFailure("");
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Network errors reach the list callback as a failure.
                if (listCallback != null) {
                    listCallback.onFailure("");
                }
            }
        });
    }

    /**
     * 加载用户当前的粉粉粉丝勋章信息
     */
    public void requestFansMedal(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        GetRequestBuilder getRequestBuilder = HttpClient.get()
                .url(ApiUrls.FANS_MEDAL_INFO);
        getRequestBuilder.params(params).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object o, int id) {
                handleResponse((String) o, id);
            }

            // Success needs a non-empty body, code 0, non-empty data and a parsed bean with a fan
            // name. Only then is the raw data cached and the name passed to onSuccess.
            public void handleResponse(String json, int id) {
                ZpFansMedalBead bead;
                if (!TextUtils.isEmpty(json)) {
                    JsonUtils jsonUtils = new JsonUtils();
                    int code = jsonUtils.getJsonIntValue(json, "code");
                    if (code == 0) {
                        String data = jsonUtils.getJsonStringValue(json, "data");
                        if (!TextUtils.isEmpty(data)) {
                            // 有粉丝勋章数据
                            bead = jsonUtils.parseFansMedalBead(data);
                            if (bead != null && !TextUtils.isEmpty(bead.getFans_name())) {
                                cacheFansMedal(data);
                                if (medalCallback != null) {
                                    medalCallback.onSuccess(bead.getFans_name());
                                }
                                return;
                            }
                        }
                    }
                }
                // 没有粉丝勋章数据
                cacheFansMedal("");
                if (medalCallback != null) {
                    medalCallback.onSuccess("");
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Network errors leave the cache untouched.
                if (medalCallback != null) {
                    medalCallback.onFailure("");
                }
            }
        });
    }

    /**
     * 刷新粉丝勋章缓存数据（不回调）
     */
    public void refreshFansMedal(int userId) {
        // Same request and checks as requestFansMedal, but it only updates the cache and calls no
        // callback.
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        GetRequestBuilder getRequestBuilder = HttpClient.get()
                .url(ApiUrls.FANS_MEDAL_INFO);
        getRequestBuilder.params(params).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object o, int id) {
                handleResponse((String) o, id);
            }

            public void handleResponse(String json, int id) {
                ZpFansMedalBead bead;
                if (!TextUtils.isEmpty(json)) {
                    JsonUtils jsonUtils = new JsonUtils();
                    int code = jsonUtils.getJsonIntValue(json, "code");
                    if (code == 0) {
                        String data = jsonUtils.getJsonStringValue(json, "data");
                        if (!TextUtils.isEmpty(data)) {
                            bead = jsonUtils.parseFansMedalBead(data);
                            if (bead != null && !TextUtils.isEmpty(bead.getFans_name())) {
                                cacheFansMedal(data);
                                return;
                            }
                        }
                    }
                    // The cache is cleared only when a body arrived; an empty body leaves the
                    // previously cached medal in place.
                    cacheFansMedal("");
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // 刷新失败不回调
            }
        });
    }

    /**
     * 解析粉丝勋章列表
     */
    public void parseMedalList(String result) {
        // Needs code 0 and non-empty data. cur_time is read before the list, so getServerTime is
        // already current when the list callback fires.
        JsonUtils jsonUtils = new JsonUtils();
        int code = jsonUtils.getJsonIntValue(result, "code");
        if (code == 0) {
            String data = jsonUtils.getJsonStringValue(result, "data");
            if (!TextUtils.isEmpty(data)) {
                try {
                    String stringValue = jsonUtils.getJsonStringValue(data, "cur_time");
                    if (!TextUtils.isEmpty(stringValue)) {
                        setServerTime(Long.parseLong(stringValue));
                    }
                } catch (Exception e) {
                    // A non-numeric cur_time throws in parseLong and resets the server time to 0;
                    // a missing cur_time leaves the old value.
                    e.printStackTrace();
                    setServerTime(0);
                }
                // A non-empty list is parsed and passed on. Otherwise, and for any code other than
                // 0, the list callback gets a failure.
                String list = jsonUtils.getJsonStringValue(data, "list");
                if (!TextUtils.isEmpty(list)) {
                    if (listCallback != null) {
                        listCallback.onSuccess(jsonUtils.parseFansMedalList(list));
                    }
                    return;
                }
            }
        }
        if (listCallback != null) {
            listCallback.onFailure("");
        }
    }

    /**
     * 佩戴/取消佩戴粉丝勋章
     *
     * @param userId   用户ID
     * @param fid      粉丝勋章ID
     * @param isWear   是否佩戴
     * @param callback 结果回调
     */
    public void requestWearMedal(int userId, int fid, int isWear, LoadCallback callback) {
        // isWear is sent unchanged as is_wear. The callback passed in, not medalCallback, receives
        // the result.
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        params.put("fid", fid + "");
        params.put("is_wear", isWear + "");

        PostFormBuilder requestBuilder = HttpClient.post()
                .url(ApiUrls.WEAR_FANS_MEDAL);
        requestBuilder.params(params)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((String) o, id);
                    }

                    public void handleResponse(String s, int id) {
                        JsonUtils jsonUtils = new JsonUtils();
                        int status = jsonUtils.getJsonIntValue(s, "code");
                        // Code 0 is success; any other code, or a network error, is a failure.
                        if (status == 0) {
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure("");
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                });
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * 从缓存获取粉丝勋章数据
     */
    public ZpFansMedalBead getCachedFansMedal() {
        // Returns null without a context, when no user is logged in, or when nothing is cached for
        // that user.
        if (context == null) {
            return null;
        }
        AppContext appContext = AppUtils.getAppContext(context);
        if (appContext.isUserLogged()) {
            // The key is per user, so a medal cached under one login is not read under another.
            // For example, user 42 uses the key "fendata42".
            String key = "fendata" + appContext.getUserId();
            String cache = CacheManager.getInstance(context).get(key);
            if (!TextUtils.isEmpty(cache)) {
                return new JsonUtils().parseFansMedalBead(cache);
            }
        }
        return null;
    }

    private void cacheFansMedal(String data) {
        // Writes nothing without a context or a logged-in user. An empty string is how the
        // no-medal state is stored, and getCachedFansMedal treats it as no cache.
        if (context == null) {
            return;
        }
        AppContext appContext = AppUtils.getAppContext(context);
        if (appContext.isUserLogged()) {
            String key = "fendata" + appContext.getUserId();
            CacheManager.getInstance(context).put(key, data);
        }
    }
}
