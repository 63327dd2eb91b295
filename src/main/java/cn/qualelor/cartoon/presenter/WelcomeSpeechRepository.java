/*
 * Saves and loads a user's welcome message. loadWelcomeSpeech stores the fetched text and type in
 * fields and then signals success, so the getters reflect the server only after that callback.
 * saveWelcomeSpeech posts a signed form and can resend the loaded text instead of a new one. Both
 * methods report only success or failure, with an empty payload.
 */
package cn.qualelor.cartoon.presenter;

import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

/**
 * 欢迎语数据仓库
 * 负责保存和加载欢迎语
 */
public class WelcomeSpeechRepository {

    /**
     * Last loaded text and type. They start as an empty string and 0, and change only on a
     * successful load.
     */
    private String welcomeSpeech = "";
    private int welcomeType = 0;

    /**
     * 保存欢迎语
     *
     * @param type          1=使用传入的欢迎语，其他值=使用已加载的欢迎语
     * @param userId        用户ID
     * @param welcomeSpeech 欢迎语（type=1时使用）
     * @param speechType    欢迎语类型
     * @param callback      回调
     */
    public void saveWelcomeSpeech(int type, int userId, String welcomeSpeech,
                                   int speechType, LoadCallback callback) {
        // type only chooses the text source and is not sent. speechType is what goes out as the
        // "type" parameter.
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        // With type 1 the argument is sent; otherwise the loaded text is sent, or an empty string
        // if none has loaded.
        params.put("welcome_speech", type == 1 ? (welcomeSpeech + "") : (TextUtils.isEmpty(this.welcomeSpeech) ? "" : this.welcomeSpeech));
        params.put("type", speechType + "");

        PostFormBuilder requestBuilder = HttpClient.post()
                .url(ApiUrls.SET_WELCOME_SPEECH);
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
                        int code = jsonUtils.getJsonIntValue(s, "code");
                        // Code 0 is success; any other code, or a network error, is a failure.
                        if (code != 0) {
                            if (callback != null) {
                                callback.onFailure("");
                            }
                        } else {
                            if (callback != null) {
                                callback.onSuccess("");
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

    /**
     * 加载欢迎语
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    public void loadWelcomeSpeech(int userId, LoadCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");

        GetRequestBuilder requestBuilder = HttpClient.get()
                .url(ApiUrls.GET_WELCOME_SPEECH);
        requestBuilder.params(params).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object o, int id) {
                handleResponse((String) o, id);
            }

            public void handleResponse(String s, int id) {
                JsonUtils jsonUtils = new JsonUtils();
                int code = jsonUtils.getJsonIntValue(s, "code");
                // On failure the stored text and type stay as they were.
                if (code != 0) {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                } else {
                    String data = jsonUtils.getJsonStringValue(s, "data");
                    // Both fields are set before onSuccess, so a callback can read them through
                    // the getters.
                    welcomeType = jsonUtils.getJsonIntValue(data, "type");
                    welcomeSpeech = jsonUtils.getJsonStringValue(data, "welcome_speech");
                    if (callback != null) {
                        callback.onSuccess("");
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

    public String getWelcomeSpeech() {
        return welcomeSpeech;
    }

    public int getWelcomeType() {
        return welcomeType;
    }
}
