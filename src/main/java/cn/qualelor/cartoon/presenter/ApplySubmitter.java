/*
 * Submits a user's application text for a circle and reports every outcome as a message through
 * the listener. It also reports the current length of that text. submitApply reads the content
 * from the listener and refuses empty text. Otherwise it sends the user id, circle id and content.
 * Code 0 shows a success text and calls onApplySuccess; any other code shows the server's msg, or
 * a generic failure when msg is empty.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.callback.ApplyContentListener;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 处理申请入驻提交内容
 *
 */
public class ApplySubmitter {
    private ApplyContentListener listener = null;
    private Context context;

    /**
     * The context is left unset here. It is only needed by submitApply, which stores the one it
     * receives.
     */
    public ApplySubmitter(ApplyContentListener listener) {
        this.listener = listener;
    }

    /**
     * 提交申请内容
     */
    public void submitApply(Context context, int cid) {
        // The context is replaced on every submit.
        this.context = context;
        if (listener != null) {
            // The cast needs the application object to be an AppContext, and it runs even when the
            // content then turns out to be empty.
            AppContext appContext = (AppContext) context.getApplicationContext();
            HashMap<String, String> params = new HashMap<String, String>();
            // Empty or null content stops the submit with a message, so no request is made.
            if (TextUtils.isEmpty(listener.getContent())) {
                listener.showMessage("申请内容不能为空");
            } else {

                params.put("userid", "" + appContext.getUserId());
                params.put("cid", "" + cid);

                params.put("content", "" + listener.getContent());
                Logger.log(ApplySubmitter.class.getSimpleName(),appContext.getUserId() + "cid:" + cid + ":" + listener.getContent());

                HttpClient.get().params(params).url(ApiUrls.SQUARE_APPLY_SUBMIT)
                        .sign(true, null)
                        .build()
                        .execute(new ResultCallback2() {
                            @Override
                            public void onResponse(Object result, int statusCode) {
                                handleSubmit((String) result, statusCode);
                            }

                            @Override
                            public void onError(Call call, Exception e, int statusCode) {
                                listener.showMessage("申请失败");
                            }

                            public void handleSubmit(String result, int statusCode) {

                                Logger.log(ApplySubmitter.class.getSimpleName(),result);
                                int code = JsonUtils.getJsonInt(result, "code");
                                if (code == 0) {
                                    listener.showMessage("申请成功");//显示成功文案
                                    listener.onApplySuccess(); //执行申请成功后的回调处理
                                } else {
                                    // A non-empty server msg wins over the generic failure text.
                                    // The msg field is read twice, once to test it and once to
                                    // show it.
                                    if (!TextUtils.isEmpty(JsonUtils.getJsonString(result, "msg"))) {
                                        listener.showMessage(JsonUtils.getJsonString(result, "msg"));
                                    } else {
                                        listener.showMessage("申请失败");
                                    }
                                }

                            }
                        });
            }
        }
    }


    /**
     * 更新申请内容字数
     */
    public void updateContentCount() {
        // Null and empty content both report 0. Otherwise the value is String.length, which counts
        // UTF-16 code units.
        if (listener != null) {
            String content = listener.getContent();
            if (!TextUtils.isEmpty(content)) {
                listener.onContentLength(content.length());
            } else {
                listener.onContentLength(0);
            }
        }
    }
}
