/*
 * Fetches the current user's score for one book and reports it through SelfScoreCallback. The
 * constructor fixes user and book, buildRequest supplies the URL and book_id, and onSuccess turns
 * the reply into a single int.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户给作品打的分，未评分时为 -1
 */
public class SelfScoreLoader extends RequestTask {

    private int bookId;
    private SelfScoreCallback listener;

    public interface SelfScoreCallback {
        void success(int userId, int bookId, int score);
    }

    public SelfScoreLoader(Context context, int userId, int bookId, SelfScoreCallback callback) {
        super(context);
        setUserId(userId);
        this.bookId = bookId;
        this.listener = callback;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                json = json.getJSONObject("data");
                // is_grade decides whether score counts: {"is_grade":1,"score":8} gives 8, while
                // is_grade 0 or missing gives -1 whatever score holds.
                int score = json.optInt("is_grade") == 1 ? json.optInt("score") : -1;
                if (listener != null) {
                    listener.success(userId, bookId, score);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the callback and also after a caught JSONException; a reply without "data"
        // never reaches the listener.
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.BOOK_USER_SCORE);
        putParam("book_id", bookId);
        return execute();
    }
}
