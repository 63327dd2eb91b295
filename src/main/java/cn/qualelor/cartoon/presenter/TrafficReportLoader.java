/*
 * Gives the listener six newly constructed report beans at once, then fires a GET to a fixed
 * traffic endpoint whose response body is only logged. The listener never sees server data, and
 * errors are ignored.
 */
package cn.qualelor.cartoon.presenter;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpToReportBead;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.ui.newsquare.ZpApplyListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

/**
 * 流量上报列表加载类
 */
public class TrafficReportLoader {

    private DataCallback reportListener = null;

    public TrafficReportLoader(DataCallback listener) {
        this.reportListener = listener;
    }

    /**
     * 加载流量上报列表
     */
    public void loadReportList() {
        List<ZpToReportBead> datas = new ArrayList<>();
        // The beans are delivered synchronously, before the request is built, so the listener is
        // called even with no network.
        for (int i = 0; i < 6; i++) {
            ZpToReportBead bead = new ZpToReportBead();
            datas.add(bead);
        }
        if (reportListener != null) {
            reportListener.onSuccess(datas);
        }

        Map<String, String> param = new HashMap<>();
        GetRequestBuilder requestBuilder = HttpClient.get()
                .params(param)
                .url("http://" + ApiUrls.HOST + "/TrafficTopUp/traffic/trafficAll?type=1&id=1");
        requestBuilder.build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object o, int id) {
                handleResponse((String) o, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            public void handleResponse(String s, int id) {

                // The body is logged under ZpApplyListActivity's simple name.
                Logger.log(ZpApplyListActivity.class.getSimpleName(), s);
            }
        });
    }
}
