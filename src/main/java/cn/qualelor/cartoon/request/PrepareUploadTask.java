/*
 * Registers a work before upload. The constructor builds one POST HttpRequest2 carrying user, page
 * count, text, theme and category, and start executes it. HttpRequest2 is given
 * PrepareUploadInfo.class, and its success value is cast to that type; an error reports null
 * through the same onPrepared.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.PrepareUploadInfo;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.netlib.http.core.HttpResponse;

/**
 * 上传作品前向服务器登记: 页数、文字、主题, 拿到作品编号和每页的上传地址;
 * 失败时回调 null
 */
public class PrepareUploadTask {

    public interface PrepareUploadCallback {
        void onPrepared(PrepareUploadInfo result);
    }

    private final HttpRequest2 request;

    /**
     * callback is invoked without a null check on both the success and the error path, so it must
     * not be null.
     */
    public PrepareUploadTask(Context context, int userId, int pageCount, String content, String themeId,
                             int category, final PrepareUploadCallback callback) {
        request = new HttpRequest2(context, PrepareUploadInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onPrepared((PrepareUploadInfo) data);
            }
        });
        request.setUrl(ApiUrls.PREPARE_UPLOAD);
        request.setPost(true);
        request.addParam("userid", userId);
        request.addParam("page_count", pageCount);
        request.addParam("content", content);
        request.addParam("theme_id", themeId);
        request.addParam("category", category);
        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                callback.onPrepared(null);
            }
        });
    }

    /**
     * Each call executes the same request object built in the constructor.
     */
    public void start() {
        request.execute();
    }
}
