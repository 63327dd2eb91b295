/*
 * Sends a follow request for a post through the base class's parameter-based execute. The user id,
 * id and type are set up in the constructor, and buildRequest only sets the URL. On success it
 * raises the LockType refresh flag and reads data. It shows a non-empty get_score through
 * ReactionHelper. When a callback is set, it records a tracking event and passes a map holding the
 * returned id, together with the base params and files.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LockType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子关注的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class ScoreTask extends RequestTask {

    public ScoreTask(Context context, int userId, int id, int type) {
        super(context);
        setUserId(userId);
        setMode(true);
        putParam("id", id);
        putParam("type", type);

    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        // This is set before parsing, so the flag is raised even when the response has no data
        // object or fails to parse.
        LockType.needRefresh = true;
        try {
            ResponseHolder holder = (ResponseHolder) msg.obj;
            JSONObject json = holder.getJson();
            Map<String, Object> codeMessage = new HashMap<String, Object>();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                int uid = data.isNull("userid") ? 0 : data.getInt("userid");
                int id = data.isNull("id") ? 0 : data.getInt("id");
                int type = data.isNull("type") ? 0 : data.getInt("type");
                String getScore = data.isNull("get_score") ? "" : data.getString("get_score");
                // Only id goes into the result map; a missing or null id is reported as 0.
                codeMessage.put("id", id);
                // A missing, null or empty get_score shows no message.
                if (!TextUtils.isEmpty(getScore)) {
                    ReactionHelper mHelper = new ReactionHelper();
                    mHelper.showMessage(getScore, context);
                }
                if (callback != null) {
                    EventTracker2 tracker = new EventTracker2(context);
                    tracker.track("帖子关注", 429);
                    callback.onResult(codeMessage, params, files);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        // The parameters were put in the constructor, so they are already in place when execute
        // runs with this URL.
        setUrl(ApiUrls.postFollowUrl);
        return execute();
    }

}
