/*
 * Submits a user's star rating for a book as a multipart request carrying the user id, book id,
 * device id and star. onSuccess reads the book's new total score, rating count and average from
 * the data object. It hands these to ScoreCallback together with the submitted values. The
 * callback has no failure method, so errors and replies without data are silent to the caller.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打分
 */
public class ScoreRequest extends RequestTask {

    /**
     * 用户编号
     */
    private int userId;

    /**
     * 书籍编号
     */
    private int bookId;

    /**
     * 用户打分
     */
    private int star;

    /**
     * 设备编号
     */
    private String device;

    /**
     * 打分返回
     */
    private ScoreCallback listener;

    /**
     * 回调接口
     */
    public interface ScoreCallback {

        /**
         * 成功
         * 
         * @param userId
         * @param bookId
         * @param star
         * @param totalScore
         * @param gradeNum
         * @param averscore
         */
        public void success(int userId,
                            int bookId,
                            int star,
                            int totalScore,
                            int gradeNum,
                            double averscore);
    }

    /**
     * 初始化参数
     * 
     * @param context
     * @param userId
     * @param bookId
     * @param star
     */
    public ScoreRequest(Context context,
                        int userId,
                        int bookId,
                        int star,
                        ScoreCallback callback) {

        super(context, true);

        this.userId = userId;
        this.bookId = bookId;
        this.star = star;
        // The device id is read once from the AppContext when the request is built, not when it is
        // sent.
        AppContext context2 = AppUtils.getAppContext(context);
        this.device = new String(context2.getAppDeviceId());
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

                int totalScore = 0;
                int gradeNum = 0;
                double averscore = 0.0;

                // A missing or null field gives 0, so a partial reply still reaches the listener.
                totalScore = json.isNull("total_score") ? 0 : json
                        .getInt("total_score");
                gradeNum = json.isNull("grade_num") ? 0 : json
                        .getInt("grade_num");
                averscore = json.isNull("average_score") ? 0 : json
                        .getDouble("average_score");

                if (listener != null) {

                    // The user id, book id and star passed back are the values this request sent,
                    // not values from the reply.
                    listener.success(
                            userId,
                            bookId,
                            star,
                            totalScore,
                            gradeNum,
                            averscore);
                }
            }

        } catch (JSONException e) {
            // A parse error only prints the stack trace; no callback is made.
            e.printStackTrace();
        }

        holder.reset();

    }

    @Override
    protected String buildRequest() throws ApiException {

        String url = ApiUrls.SCORE_URL;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userId);
        params.put("bid", bookId);
        params.put("device", device);
        params.put("star", star);

        // The four fields go as form parts; the third argument, null, is left to sendMultipart.
        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String url, Message msg)
            throws ApiException {

        return super.parseResponse(url, msg);
    }

}
