/*
 * Posts the book id to the score-info URL and, on success, reads the total score, the grader count
 * and the average from data. The callback only hears about success. A reply without data, a parse
 * error, a rejected reply or a failed request gives no call.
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
 * 作品评分统计：总分、评分人数、平均分
 */
public class BookScoreLoader extends RequestTask {

    private int bookId;
    private BookScoreCallback listener;

    public interface BookScoreCallback {
        /**
         * bookId is echoed back so one callback can tell loaders apart.
         */
        void success(int userId, int bookId, int totalScore, int gradeNum, double averscore);
    }

    public BookScoreLoader(Context context, int userId, int bookId, BookScoreCallback callback) {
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
                // Missing numbers read as 0, and the average as 0.0.
                int totalScore = json.optInt("total_score");
                int gradeNum = json.optInt("grade_num");
                double averscore = json.optDouble("average_score", 0);
                if (listener != null) {
                    listener.success(userId, bookId, totalScore, gradeNum, averscore);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The holder is reset after the try, so this runs whether or not parsing succeeded.
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.BOOK_SCORE_INFO);
        putParam("book_id", bookId);
        return execute();
    }
}
