/*
 * Sends an action on one post for the current user to the thread action endpoint. On success it
 * tells the view which list position the action applied to, then shows any score reward in the
 * response. Requests are tagged with the presenter. A transport error shows a request_failed
 * toast; a non-zero code gives the view no callback.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.util2.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class ThreadActionPresenter {

    private PositionCallback view = null;
    private Context context;

    public ThreadActionPresenter(Context context, PositionCallback view) {
        this.view = view;
        this.context = context;
    }

    /**
     * comics must be non-null, since its id is read. position is only passed back so the view can
     * update that row.
     */
    public void sendThreadAction(CircleDetailPostInfo comics, int position) {

        if (view != null) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("userid", AppUtils.getAppContext(context).getUserId() + "");
            parameters.put("tid", comics.getId() + "");

            HttpClient.get()
                    .url(ApiUrls.THREAD_ACTION)
                    .params(parameters)
                    .sign(true, null)
                    .tag(this)
                    .build()
                    .execute(new ResultCallback2() {

                        @Override
                        public void onResponse(Object response, int id) {
                            handleResponse((String) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            AppUtils.showToast(context, R.string.request_failed);
                        }

                        public void handleResponse(String response, int id) {
                            Logger.log(ThreadActionPresenter.class.getSimpleName(), response);
                            int code = ResponseParser.getResultCode(response, context);
                            if (code == 0) {
                                // The view is told before the reward is shown.
                                view.onPositionClick(position);
                                new JsonUtils().showScoreReward(response, context);

                            }
                        }
                    });
        }

    }
}
