/*
 * Loads pages of the circles a user has joined and feeds them to a CircleListView. loadMyCircles
 * sends the request only when the network is available. bindCircles then chooses between showing a
 * tip, showing a first page or appending a later page.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyCircleBean;
import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.views.CircleListView;

import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class MyCirclePresenter {

    private CircleListView view;

    public MyCirclePresenter(CircleListView view) {
        this.view = view;
    }

    /**
     * start is the paging offset, where 0 means the first page. When the network is unavailable,
     * nothing is sent and the view is not told.
     */
    public void loadMyCircles(final Context context, final int start, int userId) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("is_all", "1");
            // 我的社区列表
            HttpClient.get()
                    .url(ApiUrls.MY_CIRCLES)
                    .addParam("userid", userId + "")
                    .addParam("start", start + "")
                    .headers(true, params)
                    .sign(true, null)
                    .build().execute(new JsonResponseCallback(context, MyCircleBean.class) {
                @Override
                public void onResponse(Object obj, int id) {
                    MyCircleBean responseBean = (MyCircleBean) obj;
                    handleResponse(responseBean, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    super.onError(call, e, id);
                }

                public void handleResponse(MyCircleBean responseBean, int id) {
                    super.onResponse(responseBean, id);
                    if (responseBean != null && !responseBean.equals("")) {
                        bindCircles(start, responseBean);
                    } else {
                        // A null bean ends loading as complete without touching the list.
                        view.onLoadComplete(true);
                    }
                }
            });
        }
    }

    private void bindCircles(int journeyId, MyCircleBean bindCircles) {
        boolean isLoadNext;

        List<MyJoinCircleBean> data = bindCircles.getData();
        int end = bindCircles.getEnd();

        // An end value of 0 is reported as complete. This call comes before the data check, so
        // empty pages also end loading.
        view.onLoadComplete(end == 0);

        // An empty first page (start 0) shows the tip layout; an empty later page changes nothing
        // more.
        if (data == null || data.size() == 0) {
            if (journeyId != 0) {
            } else {
                view.showTipLayout();
            }
            return;
        }
        // Pages after the first are marked for appending. Example: start 20 gives isLoadNext true,
        // and start 0 gives false.
        isLoadNext = journeyId == 0 ? false : true;
        view.showCircles(bindCircles.getCdn(), data, isLoadNext, end);
    }
}
